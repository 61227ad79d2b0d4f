package oracle.gss.util.CharConvBuilder;

import java.io.IOException;

/**
 * MappingSetter
 * 
 * Base of the setters that take the mappings of a character data file
 * and fill a converter.
 */
public abstract class MappingSetter {
    int m_buildType;

    MappingSetter(int buildType) {
        m_buildType = buildType;
    }

    /* takes one mapping; false when it is refused */
    abstract boolean set(int oraChar, int ucsChar) throws IOException;

    /* called at the end of the mappings */
    abstract void finish();

    void printErrorMsg(String msg) {
        System.err.println(msg);
    }

    /**
     * Pads with zeros to eight digits, and negatives show as 32-bit two's complement. For example,
     * 0x1f gives "0000001f" and -1 gives "ffffffff".
     */
    static String intToHex8(int value) {
        String hex = "0000000" + Integer.toHexString(value);
        return hex.substring(hex.length() - 8);
    }
}
