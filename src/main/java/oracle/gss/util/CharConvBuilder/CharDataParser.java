/*
 * Scans a whole character data file once, token by token, and keeps the charset name, the numeric
 * header values and whether a replacement_chars keyword appears. The getters then read only these
 * stored results. Numeric values are checked against a ceiling set by the constructor: 0xffff for
 * the public constructor, and 0xffffffff when BigCharDataParser passes it. Tokens that are not
 * known keywords are skipped, so mapping pairs elsewhere in the file pass through unread.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.util.Hashtable;

/**
 * CharDataParser
 * 
 * Reads the header of a character data file: the character set name and id,
 * the replacement characters (values of up to two bytes), and whether the
 * file has a replacement_chars section.
 */
public class CharDataParser {
    /**
     * Each keyword is padded with spaces so the indexOf test below matches whole words only; for
     * example " _id " is not found, while a bare "_id" would match inside charset_id.
     */
    static final String NUMBERKEYWORDS 
        = " charset_id ucs_replacement ora_replacement ora_2byte_replacement ";

    String charSetName;
    Hashtable values = new Hashtable();
    boolean extraUnicodeMapping = false;

    public CharDataParser(InputStream is) throws IOException {
        this(is, 0xffffL);
    }

    CharDataParser(InputStream is, long maxValue) throws IOException {
        StreamTokenizer st = TokenParser.getTokenizer(is);
        while (st.nextToken() != StreamTokenizer.TT_EOF) {
            String keyword = st.sval;
            if (keyword.equals("replacement_chars")) {
                extraUnicodeMapping = true;
            } else if (keyword.equals("charset_name")) {
                st.nextToken();
                charSetName = st.sval;
            } else if (NUMBERKEYWORDS.indexOf(" "+keyword+" ") >= 0) {
                st.nextToken();
                long value = TokenParser.parseValue(st.sval);
                // A token that does not parse (parseValue gives -1) or that exceeds maxValue is
                // reported and not stored, so its getter later returns 0.
                if ((value < 0) || (value > maxValue)) {
                    System.err.println("***** Error: bad value for "+keyword
                                       +" at line "+st.lineno());
                } else {
                    values.put(keyword, new Long(value));
                }
            }
        }
    }

    /**
     * A missing key gives 0, the same as an explicit zero. The int cast keeps the low 32 bits, so
     * a four-byte value such as 0xffffffff reads back as -1.
     */
    int getValue(String keyword) {
        Long value = (Long) values.get(keyword);
        if (value == null) {return 0;}
        return (int) value.longValue();
    }

    public String getCharSetName() { return charSetName; }
    public int getCharSetId() { return getValue("charset_id"); }
    public int getUcsReplacement() { return getValue("ucs_replacement"); }
    public int getOraCharReplacement() { return getValue("ora_replacement"); }
    public int get2ByteOraCharReplacement() { return getValue("ora_2byte_replacement"); }
    public boolean haveExtraUnicodeMapping() { return extraUnicodeMapping; }
}
