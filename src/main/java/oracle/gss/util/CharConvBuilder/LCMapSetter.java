package oracle.gss.util.CharConvBuilder;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.sql.CharacterSet;

/**
 * LCMapSetter
 * 
 * Base of the setters of leading code converters. A code's leading code is
 * its bits above the low two bytes; each leading code has a block of
 * m_l1BlockSize level 1 entries, indexed by the code's second byte from the
 * bottom, each giving the level 2 row in which the code's lowest byte
 * indexes the Unicode value.
 */
public abstract class LCMapSetter extends MappingSetter {

    Vector mapStore; /* Get source file entries and store in this order */
    static final int MAXCHARVALUE = 0xffff;
    static final int ROWSIZE = 256;
    int m_ucsReplacement;
    int m_lcCount;
    char[] m_leadingCode;
    int m_l1BlockSize;

    LCMapSetter(int mappingType, int ucsCharReplacement) {
        super(mappingType);
        m_ucsReplacement = ucsCharReplacement;
        mapStore = new Vector();
    }

    /**
     * Stored as {oracle code, unicode}, the reverse of ExtraMapSetter's rows.
     */
    boolean set(int oraChar, int ucsChar) throws IOException {
        int unicodeReduced = (int) CharacterSet.convertUTF32toUTF16(ucsChar & 0xffffffffL);
        mapStore.addElement(new int[] {oraChar, unicodeReduced});
        return true;
    }

    void finish() {
        int mapSize = mapStore.size();

/* leading codes in use, ascending */
        boolean lcUsed[] = new boolean[ MAXCHARVALUE+1 ];
        for (int entryNum=0; entryNum<mapSize; entryNum++) {
            // The unsigned shift gives a leading code from 0 to 0xffff, so it always fits lcUsed.
            lcUsed[((int[]) mapStore.elementAt(entryNum))[0] >>> 16] = true;
        }
        int lcIndex[] = new int[ MAXCHARVALUE+1 ];
        m_lcCount = 0;
        for (int lc=0; lc<=MAXCHARVALUE; lc++) {
            // The index is dense and ascends with the leading code. For example, codes 0x0000A1A1
            // and 0x8EA2A1A1 give leading codes 0 and 0x8EA2, at indices 0 and 1.
            if (lcUsed[lc]) {lcIndex[lc] = m_lcCount++;}
        }
        m_leadingCode = new char[ m_lcCount ];
        for (int lc=0; lc<=MAXCHARVALUE; lc++) {
            if (lcUsed[lc]) {m_leadingCode[lcIndex[lc]] = (char) lc;}
        }

/* a level 2 row for each level 1 entry in use */
        m_l1BlockSize = 256;
        char level1Array[] = new char[ m_lcCount*m_l1BlockSize ];
        for (int i=0; i<level1Array.length; i++) {
            // 0xffff marks an unused level 1 entry, so a real row number must stay below 0xffff.
            level1Array[i] = (char) MAXCHARVALUE;
        }
        int rows = 0;
        for (int entryNum=0; entryNum<mapSize; entryNum++) {
            int oraChar = ((int[]) mapStore.elementAt(entryNum))[0];
            // For example, 0x8EA2C4A1 with leading code index 1 gives 1*256 + 0xC4 = 452.
            int l1Index = lcIndex[oraChar >>> 16]*m_l1BlockSize + ((oraChar>>8) & 0xff);
            if (level1Array[l1Index] == (char) MAXCHARVALUE) {
                // Rows are numbered in the order their first code appears in the file.
                level1Array[l1Index] = (char) rows++;
            }
        }

/* put entries in array, a later one replacing an earlier one */
        int buildArray[] = new int[ rows*ROWSIZE ];
        for (int i=0; i<buildArray.length; i++) {
            // -1 marks a code with no Unicode value.
            buildArray[i] = -1;
        }
        Hashtable hashtable = new Hashtable();
        Hashtable dup_hashtable = new Hashtable();
        for (int entryNum=0; entryNum<mapSize; entryNum++) {
            int[] mapEntry = (int[]) mapStore.elementAt(entryNum);
            int oraChar = mapEntry[0];
            Integer ucsChar = new Integer(mapEntry[1]);
            int l1Index = lcIndex[oraChar >>> 16]*m_l1BlockSize + ((oraChar>>8) & 0xff);
            // A repeated oracle code overwrites its cell, so the last file entry wins here.
            buildArray[level1Array[l1Index]*ROWSIZE + (oraChar & 0xff)] = mapEntry[1];
/* fill in unicode -> oracle table */
            Integer first = (Integer) hashtable.get(ucsChar);
            // For Unicode to oracle, the first code is kept. A later, different code records the
            // Unicode value with that first code in dup_hashtable; the same code twice is not a
            // duplicate.
            if (first == null) {
                hashtable.put(ucsChar, new Integer(oraChar));
            } else if (first.intValue() != oraChar) {
                dup_hashtable.put(ucsChar, first);
            }
        }

        // m_leadingCode, m_lcCount and m_l1BlockSize are all set before these calls.
        setArray(level1Array);

        setArray2(buildArray);

        setDuplicateMapping(dup_hashtable);

        setLCTable();
    }

    abstract void setArray(char[] mainArray);

    abstract void setArray2(int[] mainArray);

    abstract void setDuplicateMapping(Hashtable duplicates);

    abstract void setLCTable();
}
