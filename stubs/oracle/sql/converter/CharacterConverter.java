/*
 * Stand-in for oracle.sql.converter.CharacterConverter of Oracle's JDBC driver,
 * which is not included: the members that CharConvBuilder fills and calls.
 */
package oracle.sql.converter;

import java.io.Serializable;
import java.util.Vector;

public abstract class CharacterConverter implements Serializable {
    public int m_oracleId;
    public char m_ucsCharReplacement;
    public char m_1ByteOraCharReplacement;
    public char m_2ByteOraCharReplacement;
    /* rows of {unicode, oracle code}, one way */
    public int[][] extraUnicodeToOracleMapping;

    public int getUCS2CharRep() {
        return m_ucsCharReplacement;
    }

    public int getOraChar1ByteRep() {
        return m_1ByteOraCharReplacement;
    }

    public int getOraChar2ByteRep() {
        return m_2ByteOraCharReplacement;
    }

    public boolean hasExtraMappings() {
        return extraUnicodeToOracleMapping != null && extraUnicodeToOracleMapping.length > 0;
    }

    /* adds an int[]{oracleCode, unicode} to store for each mapping of the converter's tables */
    public abstract void extractCodepoints(Vector store);

    /* a value of the tables (high surrogate << 16 | low surrogate above 0xFFFF) back in UTF-32 */
    protected static int toUTF32(int ucs) {
        if ((ucs >>> 16) == 0) {
            return ucs;
        }
        return Character.toCodePoint((char) (ucs >>> 16), (char) ucs);
    }
}
