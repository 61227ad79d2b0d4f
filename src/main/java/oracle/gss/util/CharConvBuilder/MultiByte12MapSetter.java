/*
 * Collects Oracle-to-Unicode pairs for a converter with Oracle codes of at most two bytes, then
 * packs them into a two-level table in a CharacterConverter12Byte. set checks each pair and
 * appends it to mapStore. finish runs buildMapping, which indexes first by high byte and then by
 * low byte, overlapping the unused ends of neighbouring blocks. It also gathers Unicode values
 * reached from more than one Oracle code, and the results are stored through setArray, setArray2
 * and setDuplicateMapping.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.sql.CharacterSet;
import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverter12Byte;

public class MultiByte12MapSetter extends MappingSetter {

    /**
     * Each element is int[2] holding the Oracle code and then the reduced Unicode value, kept in
     * insertion order.
     */
    Vector mapStore; /* Get source file entries and store in this order */
    static final int ENTRYWIDTH = 18;
    static final int MAXCHARVALUE = 0xffff;
    CharacterConverter12Byte m_charConv;
    int m_ucsReplacement;

    /**
     * This constructor leaves m_charConv and m_ucsReplacement unset, so a subclass must assign the
     * converter before finish runs.
     */
    MultiByte12MapSetter(int buildType, int charSetID, int ucsCharReplacement) {
        super(buildType);
        mapStore = new Vector();
    }

    MultiByte12MapSetter(CharacterConverter stockConv, CharacterConverter12Byte m_charConv, 
                    int mappingType, int ucsCharReplacement)
                    throws IOException {
        super(mappingType);
        m_ucsReplacement = ucsCharReplacement;
        mapStore = new Vector();
        this.m_charConv = m_charConv;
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

    void buildMapping() {
        int numLevel1Bits = 8;
        int numLevel2Bits = 8;
        int bitMask1 = (1<<numLevel1Bits)-1;
        int bitMask2 = (1<<numLevel2Bits)-1;
        int level1entries = 1 << numLevel1Bits;
        char level1Array[] = new char[ level1entries ];
        char level2min_maxArray[][] 
            = new char[ level1entries ]
                      [ 2             ];

/* initialize array */
        for (int i=0; i<level1entries; i++) {
            // 0xFFFF marks a high byte with no mappings. The min starts at 255 and the max at 0,
            // so the first low byte seen sets both.
            level1Array[i] = (char) MAXCHARVALUE;
            level2min_maxArray[i][0] = (char) bitMask2;
            level2min_maxArray[i][1] = 0;
        }

        int mapSize = mapStore.size();
        Hashtable hashtable = new Hashtable();
        Hashtable dup_hashtable = new Hashtable();
/* Get min/max values for each level 1 entry */
        for (int entryNum=0; entryNum<mapSize; entryNum++) {
            int[] mapEntry = (int[]) mapStore.elementAt(entryNum);
            int ucsChar = mapEntry[1];
            if (ucsChar != -1) {
                int ucsLocation = mapEntry[0];
/* fill in unicode -> oracle table */
                if (hashtable.get(new Integer(ucsChar)) == null) { 
                    // The first Oracle code seen for a Unicode value becomes its primary. Any
                    // repeat records the Unicode value with that first code in dup_hashtable.
                    hashtable.put(new Integer(ucsChar), new Integer(ucsLocation));
                } else {
                    dup_hashtable.put(new Integer(ucsChar),
                                hashtable.get(new Integer(ucsChar)));
                }
/* get min and max values */
                int l1Value = (ucsLocation>>numLevel2Bits) & bitMask1;
                // Setting 1 only marks the high byte as used; the real block offset replaces it in
                // the packing loop.
                level1Array[l1Value] = 1;
                int l2Value = ucsLocation & bitMask2;
                if (l2Value < level2min_maxArray[l1Value][0])
                {
                    level2min_maxArray[l1Value][0] = (char) l2Value;
                }
                if (l2Value > level2min_maxArray[l1Value][1])
                {
                    level2min_maxArray[l1Value][1] = (char) l2Value;
                }
            }
        }

        int blockOffset = bitMask2+1; 
        int nextBlock = blockOffset;
        int prevEnd = 0;
        int nextStart;
        // Each used block starts at nextBlock, shifted back by the smaller of its lowest low byte
        // and the previous block's unused tail, so unused ends overlap. For example, high byte
        // 0x81 with 0x40-0xFE gets offset 256, nextBlock 512 and a tail of 1. Then 0x82 with
        // 0x40-0x7E gets 511, so 0x8240 lands at 575.
        for (int entryNum=0; entryNum<level1entries; entryNum++) {
            if (level1Array[entryNum] != (char) MAXCHARVALUE)
            {
                nextStart = level2min_maxArray[entryNum][0];
                if (prevEnd < nextStart) {nextStart = prevEnd;}
                level1Array[entryNum] = (char)
                    (nextBlock - nextStart);
                nextBlock = level1Array[entryNum] + blockOffset;
                prevEnd = (bitMask2+1) 
                              - level2min_maxArray[entryNum][1] - 1;
            }
        }

/* put entries in array */
        int buildArray[] = new int[nextBlock];
        for (int entryNum=0; entryNum<nextBlock; entryNum++)
        {
            // Slots that no pair lands on keep -1.
            buildArray[entryNum] = -1;
        }
        mapSize = mapStore.size();
        for (int entryNum=0; entryNum<mapSize; entryNum++) {
            int[] mapEntry = (int[]) mapStore.elementAt(entryNum);
            int ucsChar = mapEntry[1];
            if (ucsChar != -1) {
                int ucsLocation = mapEntry[0];
                int l1offset = level1Array[((ucsLocation>>numLevel2Bits) & bitMask1)];
                // A later pair with the same Oracle code overwrites an earlier one here, so the
                // last one added wins.
                int l1l2Index = l1offset + (ucsLocation & bitMask2);
                buildArray[l1l2Index] = ucsChar;
            }
        }

        setArray2(buildArray);

        setArray(level1Array);

        setDuplicateMapping(dup_hashtable);

    }

    void finish() {
        buildMapping();
    }

    boolean set(int oraChar, int ucsChar) throws IOException {
        // Codes above 0xFFFF cannot index the two-byte table, so the pair is reported and dropped
        // with false.
        if (oraChar > 0xffff) {
           printErrorMsg("***** Error: source code point "+intToHex8(oraChar)
                             +" is too big for 1-2 byte converter");
            return false;
        }
        // The mask reads ucsChar as an unsigned 32-bit value before it is converted to the UTF-16
        // form stored in the table.
        int unicodeReduced = (int) CharacterSet.convertUTF32toUTF16(ucsChar & 0xffffffffL);
        int[] mapEntry = new int[2];
        mapEntry[0] = oraChar;
        mapEntry[1] = unicodeReduced;
        mapStore.addElement(mapEntry);
        return true;
    }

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
