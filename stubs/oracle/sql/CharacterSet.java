/*
 * Stand-in for oracle.sql.CharacterSet of Oracle's JDBC driver, which is not
 * included: only the member that CharConvBuilder calls.
 */
package oracle.sql;

public class CharacterSet {

    /* a code point up to 0xFFFF unchanged, a supplementary one as high surrogate << 16 | low surrogate */
    public static long convertUTF32toUTF16(long ucsChar) {
        if (ucsChar <= 0xffff) {
            return ucsChar;
        }
        return ((long) Character.highSurrogate((int) ucsChar) << 16) | Character.lowSurrogate((int) ucsChar);
    }
}
