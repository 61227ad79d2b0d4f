/*
 * Stand-in for oracle.sql.converter.CharacterConverterSJIS of Oracle's JDBC driver,
 * which is not included: laid out as CharacterConverter12Byte.
 */
package oracle.sql.converter;

public class CharacterConverterSJIS extends CharacterConverter12Byte {
}
