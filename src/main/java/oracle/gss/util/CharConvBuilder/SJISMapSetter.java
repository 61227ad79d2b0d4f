/*
 * Specialises MultiByte12MapSetter so its packed level tables are written into a
 * CharacterConverterSJIS.
 */
package oracle.gss.util.CharConvBuilder;

import oracle.sql.converter.CharacterConverterSJIS;

public class SJISMapSetter extends MultiByte12MapSetter {

    /**
     * Hides the superclass field of the same name; the overrides below write through this one.
     */
    CharacterConverterSJIS m_charConv;

    SJISMapSetter(CharacterConverterSJIS m_charConv, 
                    int buildType, int charSetID, int ucsCharReplacement) {
        super(buildType, charSetID, ucsCharReplacement);
        this.m_charConv = m_charConv;
        // The inherited field is set too because the superclass constructor used here leaves it
        // unset, and the inherited setDuplicateMapping writes through it.
        super.m_charConv = m_charConv;
    }

    void setArray(char[] mainArray) {
        int arraySize = mainArray.length;
        m_charConv.m_ucsCharLevel1 
                    = new char[ arraySize ];
        for (int i=0; i<arraySize; i++)
        { m_charConv.m_ucsCharLevel1[i] = mainArray[i]; }
    }

    void setArray2(int[] mainArray) {
        int arraySize = mainArray.length;
        m_charConv.m_ucsCharLevel2 
            = new int[ arraySize ];
        for (int i=0; i<arraySize; i++)
        { m_charConv.m_ucsCharLevel2[i] = mainArray[i]; }
    }
}
