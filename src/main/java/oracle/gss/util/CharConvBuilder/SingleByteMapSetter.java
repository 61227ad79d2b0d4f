/*
 * Builds the 256-entry Oracle-byte-to-Unicode table of a CharacterConverter1Byte directly inside
 * the converter. The constructor resets the table and can load a stock converter's pairs through
 * set. finish then scans the table once and records Unicode values reached from more than one byte
 * as extra mappings.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.sql.CharacterSet;
import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverter1Byte;

public class SingleByteMapSetter extends MappingSetter {

    CharacterConverter1Byte m_charConv = null;

    SingleByteMapSetter(CharacterConverter stockConv, CharacterConverter1Byte m_charConv, int mappingType)
                    throws IOException {
        super(mappingType);
        this.m_charConv = m_charConv;
        // Every slot starts at -1, which finish treats as unmapped.
        this.m_charConv.m_ucsChar = new int[256];
        for (int i=0; i<=255; i++)
        {
            this.m_charConv.m_ucsChar[i] = -1;
        }

        /* if pre-built converter passed, move contents to local structure */
        if (!(stockConv == null)) {
            Vector tempStore = new Vector(0x0ffff, 28671);
            stockConv.extractCodepoints(tempStore);
            int vectorElements = tempStore.size();
            for (int i=0; i<vectorElements; i++) {
                int toConv[] = (int[]) tempStore.elementAt(i);
                set(toConv[0], toConv[1]);
            }
        }
    }

    void finish() {
        Hashtable hashtable = new Hashtable();
        Hashtable dup_hashtable = new Hashtable();
        // The ascending scan makes the lowest byte for each Unicode value its primary. For
        // example, if 0x41 and 0xC1 both map to U+0041, the extra mapping records U+0041 with
        // 0x41.
        for (int oracleChar=0x0; oracleChar<=255; oracleChar++) {
            int unicodeChar = m_charConv.m_ucsChar[oracleChar];
            if (unicodeChar != -1) {
                if (hashtable.get(new Integer(unicodeChar)) == null) { 
                    hashtable.put(new Integer(unicodeChar), new Integer(oracleChar));
                } else {
                    dup_hashtable.put(new Integer(unicodeChar),
                                hashtable.get(new Integer(unicodeChar)));
                }
            }
        }
        setDuplicateMapping(dup_hashtable);
    }

    boolean set(int oraChar, int ucsChar) throws IOException {
        // Only codes 0-255 fit, and larger ones are reported and refused. A later set on the same
        // byte replaces the earlier value.
        if (oraChar >= 256) {
           printErrorMsg("***** Error: source code point "+intToHex8(oraChar)
                             +" is too big for 1 byte converter");
            return false;
        }
        int unicodeReduced = (int) CharacterSet.convertUTF32toUTF16(ucsChar & 0xffffffffL);
        m_charConv.m_ucsChar[oraChar] = unicodeReduced;
        return true;
    }

    /**
     * Rows are [Unicode, Oracle byte] in unsorted Hashtable key order; with no duplicates the
     * array has zero rows.
     */
    void setDuplicateMapping(Hashtable duplicates) {
        Enumeration mappings = duplicates.keys();
        m_charConv.extraUnicodeToOracleMapping = new int[duplicates.size()][2];
        int extraIndex=0;
        while (mappings.hasMoreElements()) {
            Object key =  mappings.nextElement();
            m_charConv.extraUnicodeToOracleMapping[extraIndex][0] = ((Integer) key).intValue();
            m_charConv.extraUnicodeToOracleMapping[extraIndex++][1] = 
                ((Integer) duplicates.get(key)).intValue();
        }
    }
}
