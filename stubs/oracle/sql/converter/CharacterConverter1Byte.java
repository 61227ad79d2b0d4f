/*
 * Stand-in for oracle.sql.converter.CharacterConverter1Byte of Oracle's JDBC driver,
 * which is not included: the table that SingleByteMapSetter fills, indexed by the code.
 */
package oracle.sql.converter;

import java.util.Vector;

public class CharacterConverter1Byte extends CharacterConverter {
    public int[] m_ucsChar;

    public void extractCodepoints(Vector store) {
        for (int code = 0; code < m_ucsChar.length; code++) {
            if (m_ucsChar[code] != -1) {
                store.addElement(new int[] {code, toUTF32(m_ucsChar[code])});
            }
        }
    }
}
