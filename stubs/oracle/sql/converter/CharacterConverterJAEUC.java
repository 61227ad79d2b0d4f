/*
 * Stand-in for oracle.sql.converter.CharacterConverterJAEUC of Oracle's JDBC driver,
 * which is not included: laid out as CharacterConverterLCFixed.
 */
package oracle.sql.converter;

public class CharacterConverterJAEUC extends CharacterConverterLCFixed {
}
