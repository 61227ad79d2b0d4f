/*
 * Stand-in for oracle.sql.converter.CharacterConverterZHTEUC of Oracle's JDBC driver,
 * which is not included: laid out as CharacterConverterLCFixed.
 */
package oracle.sql.converter;

public class CharacterConverterZHTEUC extends CharacterConverterLCFixed {
}
