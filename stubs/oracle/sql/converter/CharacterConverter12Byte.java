/*
 * Stand-in for oracle.sql.converter.CharacterConverter12Byte of Oracle's JDBC driver,
 * which is not included: the tables that MultiByte12MapSetter fills (the high byte's
 * level-1 entry is the offset in level 2 of its block, 0xFFFF when unused).
 */
package oracle.sql.converter;

import java.util.Vector;

public class CharacterConverter12Byte extends CharacterConverter {
    public char[] m_ucsCharLevel1;
    public int[] m_ucsCharLevel2;

    public void extractCodepoints(Vector store) {
        for (int high = 0; high < m_ucsCharLevel1.length; high++) {
            for (int low = 0; m_ucsCharLevel1[high] != 0xffff && low < 256; low++) {
                int index = m_ucsCharLevel1[high] + low;
                if (index < m_ucsCharLevel2.length && m_ucsCharLevel2[index] != -1) {
                    store.addElement(new int[] {high << 8 | low, toUTF32(m_ucsCharLevel2[index])});
                }
            }
        }
    }
}
