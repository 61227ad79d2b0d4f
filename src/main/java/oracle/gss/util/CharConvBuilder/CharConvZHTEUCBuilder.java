package oracle.gss.util.CharConvBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

import oracle.sql.ConverterArchive;
import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverterZHTEUC;

/**
 * CharConvZHTEUCBuilder
 * 
 * Builder class for building Big Character Set converter
 * classes belonging to the oracle.sql.converter.CharacterConverterZHTEUC
 * hierarchy.  This builder does not build a
 * java programming language source file, but instead fills in and 
 * serializes an instance of the converter object to a .glb file
 * using oracle.sql.ConverterArchive.
 */
public class CharConvZHTEUCBuilder extends CharConvBuilder {
    static final boolean DEBUG = false;
    static final String CHARCONVSUPERSUPERCLASS = "CharacterConverter";
    static final String CHARCONVSUPERCLASS = "CharacterConverterZHTEUC";

    CharacterConverterZHTEUC charConvZHTEUCObj;

    public CharConvZHTEUCBuilder () {
        charConvZHTEUCObj = new CharacterConverterZHTEUC();
    }

    
    
    /**
     * 
     * @param stockConv Pre-compiled built converter (maybe null)
     * @param sourceDir Output directory used when custom is true
     * @param pathName  Name of the archive used when custom is false
     * @param fileName  Name of the dat file
     * @param custom    Whether to write a standalone custom converter file
     * @throws IOException If there is an IO problem
     */
    public void buildGLB(CharacterConverter stockConv, String sourceDir, 
        String pathName, String fileName, boolean custom)
        throws IOException {

        FileInputStream 
            fis = new FileInputStream(fileName);
            CharDataParser cdp = new CharDataParser(fis);

        String charSetName; int ora_char_set_id; 
        int ucsCharReplacement; int l1oracleCharReplacement; 
        boolean quick2_1; 

        charSetName  = cdp.getCharSetName();
        ora_char_set_id = cdp.getCharSetId();
        // A charset id of 0 counts as missing, like a null name; nothing is written and no
        // exception reaches the caller.
        if ((charSetName == null) || (ora_char_set_id == 0)) {
            System.err.println("Missing data in file "+fileName);
            System.err.println("No output file created");
            fis.close();
            return;
        }
        ucsCharReplacement = cdp.getUcsReplacement();
        l1oracleCharReplacement = cdp.getOraCharReplacement();
        int l2OracleChar2ByteReplacement = cdp.get2ByteOraCharReplacement();
        quick2_1 = cdp.haveExtraUnicodeMapping(); /* may be no dup map */
        String outputConverterName;

        outputConverterName = CharConvBuilder.formatCharConvClassName(ora_char_set_id);

        charConvZHTEUCObj.m_oracleId = ora_char_set_id;

        charConvZHTEUCObj.m_ucsCharReplacement 
            = (char) ucsCharReplacement;
        // Unlike the fixed-width builder, the 1-byte and 2-byte Oracle replacements come from
        // separate header values.
        charConvZHTEUCObj.m_1ByteOraCharReplacement
            = (char) l1oracleCharReplacement;
        charConvZHTEUCObj.m_2ByteOraCharReplacement 
            = (char) l2OracleChar2ByteReplacement;

        /* fall back to the pre-built converter's replacement characters */
        if (!(stockConv == null)) {
            // Each replacement falls back independently: a zero from the file takes the stock
            // converter's matching value, and with no stock converter the zero is kept.
            if (ucsCharReplacement == 0) {
                charConvZHTEUCObj.m_ucsCharReplacement 
                     = (char) stockConv.getUCS2CharRep();
            }
            if (l1oracleCharReplacement == 0) {
                charConvZHTEUCObj.m_1ByteOraCharReplacement 
                        = (char) stockConv.getOraChar1ByteRep();
            }
            if (l2OracleChar2ByteReplacement == 0) {
                charConvZHTEUCObj.m_2ByteOraCharReplacement 
                        = (char) stockConv.getOraChar2ByteRep();
            }
        }

        /* Create input stream */
        fis.close();
        // Reopen so the tokenizer reads from the start of the file, not from where the header
        // parser left off.
        fis = new FileInputStream(fileName);
        StreamTokenizer st = TokenParser.getTokenizer(fis);
    /* Get object that stores stream in desired structure. */

        BigMappingParser bmp;
            ZHTEUCMapSetter ms 
                = new ZHTEUCMapSetter(stockConv, charConvZHTEUCObj, 
                                    5, ucsCharReplacement);
            bmp = new BigMappingParser("character_data", st, ms);
            // A failed parse leaves no output file and returns normally.
            if (!bmp.parseMapping()) {fis.close(); return;}

        // A replacement_chars section in the file wins over the stock converter's extra mappings,
        // which are used only when the header declares none.
        if (quick2_1) {
            fis.close();
            fis = new FileInputStream(fileName);
            st = TokenParser.getTokenizer(fis);
            ExtraMapSetter ems 
                = new ExtraMapSetter(stockConv, charConvZHTEUCObj, 
                            5);
            bmp = new BigMappingParser("replacement_chars", st, ems);
            if (!bmp.parseMapping()) {fis.close(); return;}
        } else if (!(stockConv == null)) {
            /* Check for extra map in a pre-built converter */
            if (stockConv.hasExtraMappings()) {
                ExtraMapSetter ems
                    = new ExtraMapSetter(stockConv, charConvZHTEUCObj,
                            5);
                // Nothing is parsed on this path; the setter is finished from the stock
                // converter's contents alone.
                ems.finish();
            }
        }
        fis.close();
        if (charConvZHTEUCObj != null) {
            ConverterArchive ar = new ConverterArchive();
            try {
                // Custom output is a standalone .glb in sourceDir and skips boot registration.
                // Otherwise the object is inserted into the pathName archive under CONVERTERDIR,
                // and the id is added to the boot list.
                if (custom) {
                    ar.insertObjtoFile(sourceDir, outputConverterName+".glb", 
                                   charConvZHTEUCObj);
                } else {
                    /* Write converter object into the archive */
                    ar.insertSingleObj(pathName, charConvZHTEUCObj, 
                        CharConvBuilder.CONVERTERDIR+outputConverterName+".glb");
                    /* Add id to bootup process */
                    BootBuilder.addCharIDtoCustomZip(charSetName, ora_char_set_id );
                }
            }
            catch (IOException e) {
                // Printed and then rethrown, so the caller still sees the failure.
                System.err.println(e.getMessage());
                throw e;
            }
        }
    }
}
