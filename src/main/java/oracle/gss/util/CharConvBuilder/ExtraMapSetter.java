package oracle.gss.util.CharConvBuilder;

import java.util.Hashtable;
import java.util.Vector;

import oracle.sql.CharacterSet;
import oracle.sql.converter.CharacterConverter;

/**
 * ExtraMapSetter
 * 
 * Collects one way Unicode to Oracle mappings and adds them, after the
 * stock converter's extra mappings, to the extra mappings of a converter.
 */
public class ExtraMapSetter extends MappingSetter {

    CharacterConverter m_stockConv;
    CharacterConverter m_charConv;
    Vector mapStore; /* rows of {unicode, oracle code} in file order */

    ExtraMapSetter(CharacterConverter stockConv, CharacterConverter conv, int mappingType) {
        super(mappingType);
        m_stockConv = stockConv;
        m_charConv = conv;
        mapStore = new Vector();
    }

    /**
     * Rows are {unicode, oracle code}, with Unicode in its convertUTF32toUTF16 form. No mapping is
     * ever refused.
     */
    boolean set(int oraChar, int ucsChar) {
        int unicodeReduced = (int) CharacterSet.convertUTF32toUTF16(ucsChar & 0xffffffffL);
        mapStore.addElement(new int[] {unicodeReduced, oraChar});
        return true;
    }

    /**
     * The order sets precedence: the converter's own rows, then the stock rows, then the file
     * rows. A Unicode value seen again takes the later oracle code but keeps its first position.
     */
    void finish() {
        Vector rows = new Vector();
        Hashtable rowOf = new Hashtable();
        addRows(rows, rowOf, m_charConv.extraUnicodeToOracleMapping);
        if ((m_stockConv != null) && m_stockConv.hasExtraMappings()) {
            addRows(rows, rowOf, m_stockConv.extraUnicodeToOracleMapping);
        }
        int[][] collected = new int[ mapStore.size() ][];
        mapStore.copyInto(collected);
        addRows(rows, rowOf, collected);
        // The array is replaced, but its rows are the same int[] objects as in the sources.
        m_charConv.extraUnicodeToOracleMapping = new int[ rows.size() ][];
        rows.copyInto(m_charConv.extraUnicodeToOracleMapping);
    }

    /* one row per Unicode value, a later row replacing an earlier one */
    static void addRows(Vector rows, Hashtable rowOf, int[][] mapping) {
        if (mapping == null) {return;}
        for (int i=0; i<mapping.length; i++) {
            Integer ucsChar = new Integer(mapping[i][0]);
            Integer row = (Integer) rowOf.get(ucsChar);
            if (row == null) {
                rowOf.put(ucsChar, new Integer(rows.size()));
                rows.addElement(mapping[i]);
            } else {
                rows.setElementAt(mapping[i], row.intValue());
            }
        }
    }
}
