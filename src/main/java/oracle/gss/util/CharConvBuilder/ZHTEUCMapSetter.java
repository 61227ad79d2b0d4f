/*
 * Passes the stock converter, the ZHTEUC converter to fill, the mapping type and the Unicode
 * replacement unchanged to LCFixedMapSetter and adds no behavior, so all filling follows that
 * superclass.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.IOException;

import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverterZHTEUC;

/**
 * ZHTEUCMapSetter
 * 
 * LCFixedMapSetter for CharacterConverterZHTEUC, laid out the same way.
 */
public class ZHTEUCMapSetter extends LCFixedMapSetter {

    ZHTEUCMapSetter(CharacterConverter stockConv, CharacterConverterZHTEUC m_charConv, 
                    int mappingType, int ucsCharReplacement)
                    throws IOException {
        super(stockConv, m_charConv, mappingType, ucsCharReplacement);
    }
}
