/*
 * Writes the tables built by the inherited leading-code mapping logic into a
 * CharacterConverterLCFixed. The constructor optionally loads a stock converter's code-point pairs
 * through set. setArray, setArray2, setDuplicateMapping and setLCTable then fill the converter's
 * level tables, extra mappings and leading-code table.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverterLCFixed;

public class LCFixedMapSetter extends LCMapSetter {
    CharacterConverterLCFixed m_charConv;

    LCFixedMapSetter(CharacterConverter stockConv, CharacterConverterLCFixed m_charConv, 
                    int mappingType, int ucsCharReplacement)
                    throws IOException {
        super(mappingType, ucsCharReplacement);
        this.m_charConv = m_charConv;
        /* if pre-built converter passed, move contents to local structure */
        if (!(stockConv == null)) {
            // Stock pairs are fed to set one by one before the caller starts parsing the data
            // file.
            Vector tempStore = new Vector(0x0ffff, 28671);
            stockConv.extractCodepoints(tempStore);
            int vectorElements = tempStore.size();
            for (int i=0; i<vectorElements; i++) {
                int toConv[] = (int[]) tempStore.elementAt(i);
                set(toConv[0], toConv[1]);
            }
        }
    }

    /**
     * A new array is allocated and filled element by element, so the converter holds its own copy.
     */
    void setArray(char[] mainArray) {
        int arraySize = mainArray.length;
        m_charConv.m_ucsCharLevel1 = new char[ arraySize ];
        for (int i=0; i<arraySize; i++)
        { m_charConv.m_ucsCharLevel1[i] = mainArray[i]; }
    }

    void setArray2(int[] mainArray) {
        int arraySize = mainArray.length;
        m_charConv.m_ucsCharLevel2 = new int[ arraySize ];
        for (int i=0; i<arraySize; i++)
        { m_charConv.m_ucsCharLevel2[i] = mainArray[i]; }
    }

    /**
     * Each row is [Unicode, Oracle code], ordered as the Hashtable enumerates its keys; no
     * duplicates gives a zero-length array.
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

    /**
     * Each leading code gets the offset of its level-1 block, i*m_l1BlockSize truncated to char.
     * With a block size of 94, code index 3 starts at 282.
     */
    void setLCTable() {
    /* fill in leading code table */
        m_charConv.m_ucsCharLeadingCode 
            = new char[ m_lcCount ]
                      [ 2         ];
        for (int i=0; i<m_lcCount; i++) {
                m_charConv.m_ucsCharLeadingCode[i][0] = m_leadingCode[i];
                m_charConv.m_ucsCharLeadingCode[i][1] = 
                    (char) (i*m_l1BlockSize);
        }
    }
}
