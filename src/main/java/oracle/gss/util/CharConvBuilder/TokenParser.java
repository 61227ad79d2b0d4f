package oracle.gss.util.CharConvBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

/**
 * TokenParser
 * 
 * Reads character data files: every token is a word, # starts a comment.
 */
public class TokenParser {

    public static StreamTokenizer getTokenizer(InputStream is) {
        StreamTokenizer st 
            = new StreamTokenizer(new BufferedReader(new InputStreamReader(is)));
        st.resetSyntax();
        // After resetSyntax every printable byte is a word character, so numbers come back as
        // words in sval, never as TT_NUMBER.
        st.wordChars(0x21, 0xff);
        st.whitespaceChars(0, 0x20);
        // A # also ends a word, so "abc#x" yields "abc".
        st.commentChar('#');
        return st;
    }

    /* a value of up to four bytes, hex (0x...) or decimal; -1 when it is no number */
    static long parseValue(String token) {
        try {
            long value;
            if (token.startsWith("0x") || token.startsWith("0X")) {
                value = Long.parseLong(token.substring(2), 16);
            } else {
                value = Long.parseLong(token);
            }
            // A negative decimal passes through as negative; callers treat any value below 0 as no
            // number.
            if (value <= 0xffffffffL) {return value;}
        }
        catch (Exception e) {
        }
        return -1;
    }
}
