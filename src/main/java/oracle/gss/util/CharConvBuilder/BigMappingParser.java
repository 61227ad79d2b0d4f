package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.io.StreamTokenizer;

/**
 * BigMappingParser
 * 
 * Hands the pairs "oracle-code unicode" (up to four bytes each) of a section
 * of a character data file to a MappingSetter.
 */
public class BigMappingParser {
    String m_section;
    StreamTokenizer m_st;
    MappingSetter m_ms;

    BigMappingParser(String section, StreamTokenizer st, MappingSetter ms) {
        m_section = section;
        m_st = st;
        m_ms = ms;
    }

    /**
     * Skips tokens up to the section name, then reads pairs until "end" or end of file. The first
     * bad or refused pair returns false without calling finish.
     */
    boolean parseMapping() throws IOException {
        /* find the section */
        while (!m_section.equals(m_st.sval)) {
            if (m_st.nextToken() == StreamTokenizer.TT_EOF) {
                System.err.println("***** Error: section "+m_section
                                   +" not found, line "+m_st.lineno());
                return false;
            }
        }
        /* pairs up to the end of the section */
        while ((m_st.nextToken() != StreamTokenizer.TT_EOF) 
               && !m_st.sval.equals("end")) {
            // parseValue gives -1 for anything that is not a number, so one check covers both
            // values.
            long oraChar = TokenParser.parseValue(m_st.sval);
            m_st.nextToken();
            long ucsChar = TokenParser.parseValue(m_st.sval);
            if ((oraChar < 0) || (ucsChar < 0)) {
                System.err.println("***** Error: no number in "+m_section
                                   +" at line "+m_st.lineno());
                return false;
            }
            // The casts keep the low 32 bits, so values above 0x7fffffff arrive as negative ints.
            if (!m_ms.set((int) oraChar, (int) ucsChar)) {
                System.err.println("***** Error: mapping refused in "+m_section
                                   +" at line "+m_st.lineno());
                return false;
            }
        }
        // Also reached when the file ends before "end".
        m_ms.finish();
        return true;
    }
}
