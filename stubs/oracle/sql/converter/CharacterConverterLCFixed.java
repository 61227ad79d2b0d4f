/*
 * Stand-in for oracle.sql.converter.CharacterConverterLCFixed of Oracle's JDBC driver,
 * which is not included: the tables that LCMapSetter lays out. Each row i of
 * m_ucsCharLeadingCode holds a leading code (the bits above the low two bytes) and the
 * start of its block in level 1; a level-1 entry, indexed by the second byte from the
 * bottom, is the level-2 row (0xFFFF when unused) in which the lowest byte indexes the
 * Unicode value (-1 when unused).
 */
package oracle.sql.converter;

import java.util.Vector;

public class CharacterConverterLCFixed extends CharacterConverter {
    public char[] m_ucsCharLevel1;
    public int[] m_ucsCharLevel2;
    public char[][] m_ucsCharLeadingCode;
    public int m_4ByteOraCharReplacement;

    public void extractCodepoints(Vector store) {
        for (int i = 0; i < m_ucsCharLeadingCode.length; i++) {
            int blockSize = m_ucsCharLevel1.length / m_ucsCharLeadingCode.length;
            for (int second = 0; second < blockSize; second++) {
                int row = m_ucsCharLevel1[m_ucsCharLeadingCode[i][1] + second];
                for (int low = 0; row != 0xffff && low < 256; low++) {
                    int ucs = m_ucsCharLevel2[row * 256 + low];
                    if (ucs != -1) {
                        store.addElement(new int[] {m_ucsCharLeadingCode[i][0] << 16 | second << 8 | low, toUTF32(ucs)});
                    }
                }
            }
        }
    }
}
