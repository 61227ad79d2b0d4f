package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.io.InputStream;

/**
 * BigCharDataParser
 * 
 * CharDataParser for values of up to four bytes.
 */
public class BigCharDataParser extends CharDataParser {

    /**
     * Header values may go up to 0xffffffff, not the 0xffff limit of the base class.
     */
    public BigCharDataParser(InputStream is) throws IOException {
        super(is, 0xffffffffL);
    }
}
