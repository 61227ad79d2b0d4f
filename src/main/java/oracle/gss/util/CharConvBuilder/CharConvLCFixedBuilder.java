/*
 * Builds a CharacterConverterLCFixed from a character data file and saves it as a .glb converter.
 * buildGLB first reads the header for the charset name, id and replacement characters. It then
 * reopens the file to parse the character_data section through an LCFixedMapSetter. When the
 * header reports extra Unicode mappings, it reads the file a third time for the replacement_chars
 * section through an ExtraMapSetter. An optional stock converter supplies fallback replacements
 * and preloaded code points, and the result is written either to a standalone file or into an
 * archive with its id registered for bootup.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;

import oracle.sql.ConverterArchive;
import oracle.sql.converter.CharacterConverter;
import oracle.sql.converter.CharacterConverterLCFixed;

/**
 * CharConvLCFixedBuilder
 * 
 * Builder class for building Big Character Set converter
 * classes belonging to the oracle.sql.converter.CharacterConverterLCFixed
 * hierarchy.  This builder does not build a
 * java programming language source file, but instead fills in and 
 * serializes an instance of the converter object to a .glb file
 * using oracle.sql.ConverterArchive.
 */
public class CharConvLCFixedBuilder extends CharConvBuilder {
    static final boolean DEBUG = false;
    static final String CHARCONVSUPERSUPERCLASS = "CharacterConverter";
    static final String CHARCONVSUPERCLASS = "CharacterConverterLCFixed";

    CharacterConverterLCFixed charConvLCFixedObj;

    public CharConvLCFixedBuilder () {
        charConvLCFixedObj = new CharacterConverterLCFixed();
    }

    /**
     * stockConv may be null, in which case there are no fallback replacements or preloaded code
     * points. custom picks between a file in sourceDir and an entry in the archive pathName. A
     * missing header or a failed mapping parse returns quietly with nothing written.
     */
    public void buildGLB(CharacterConverter stockConv, String sourceDir, 
        String pathName, String fileName, boolean custom)
        throws IOException {

        FileInputStream 
            fis = new FileInputStream(fileName);
            CharDataParser cdp = new BigCharDataParser(fis);

        String charSetName; int ora_char_set_id; 
        char ucsCharReplacement; char oraCharReplacement; 
        int l4OracleChar2ByteReplacement;
        boolean quick2_1; 

        charSetName  = cdp.getCharSetName();
        ora_char_set_id = cdp.getCharSetId();
        // A null name or an id of 0 counts as missing header data; the method reports it and
        // returns without throwing.
        if ((charSetName == null) || (ora_char_set_id == 0)) {
            System.err.println("Missing data in file "+fileName);
            System.err.println("No output file created");
            fis.close();
            return;
        }
        ucsCharReplacement = (char) cdp.getUcsReplacement();
        oraCharReplacement = (char) cdp.getOraCharReplacement();
        l4OracleChar2ByteReplacement = cdp.get2ByteOraCharReplacement();
        quick2_1 = cdp.haveExtraUnicodeMapping(); /* may be no dup map */
        String outputConverterName;

        outputConverterName = CharConvBuilder.formatCharConvClassName(ora_char_set_id);

        charConvLCFixedObj.m_oracleId = ora_char_set_id;

        charConvLCFixedObj.m_ucsCharReplacement 
            = ucsCharReplacement;
        // The three Oracle replacement fields all take the file's 2-byte replacement. The char
        // casts keep only the low 16 bits, so 0x12345 would become 0x2345, while the 4-byte field
        // keeps the full int.
        charConvLCFixedObj.m_1ByteOraCharReplacement 
            = (char) l4OracleChar2ByteReplacement;
        charConvLCFixedObj.m_2ByteOraCharReplacement 
            = (char) l4OracleChar2ByteReplacement;
        charConvLCFixedObj.m_4ByteOraCharReplacement 											= l4OracleChar2ByteReplacement;


        /* fall back to the pre-built converter's replacement characters */
        if (!(stockConv == null)) {
            if (ucsCharReplacement == 0) {
                charConvLCFixedObj.m_ucsCharReplacement 
                     = (char) stockConv.getUCS2CharRep();
            }
            // A zero from the file means no replacement was given, so all three Oracle fields take
            // the stock converter's 2-byte replacement instead.
            if (l4OracleChar2ByteReplacement == 0) {
                charConvLCFixedObj.m_1ByteOraCharReplacement 
                        =(char) stockConv.getOraChar2ByteRep();
                charConvLCFixedObj.m_2ByteOraCharReplacement 
                    = (char) stockConv.getOraChar2ByteRep();
                charConvLCFixedObj.m_4ByteOraCharReplacement 
                                = stockConv.getOraChar2ByteRep();
            }
        }

        /* Create input stream */
        fis.close();
        // Reopened so the tokenizer starts at the beginning of the file, not at whatever position
        // the header parser left.
        fis = new FileInputStream(fileName);
        StreamTokenizer st = TokenParser.getTokenizer(fis);
    /* Get object that stores stream in desired structure. */

        BigMappingParser bmp;
            // Mapping type 3, with the UCS replacement exactly as read from the file, even when
            // the field above was filled from the stock converter.
            LCFixedMapSetter ms 
                = new LCFixedMapSetter(stockConv, charConvLCFixedObj, 
                                    3, ucsCharReplacement);
            bmp = new BigMappingParser("character_data", st, ms);
            if (!bmp.parseMapping()) {fis.close(); return;}

        // Without declared extra mappings, any extra mappings of the stock converter are copied by
        // calling finish directly, with no parsing.
        if (quick2_1) {
            fis.close();
            fis = new FileInputStream(fileName);
            st = TokenParser.getTokenizer(fis);
            ExtraMapSetter ems 
                = new ExtraMapSetter(stockConv, charConvLCFixedObj, 
                            3);
            bmp = new BigMappingParser("replacement_chars", st, ems);
            if (!bmp.parseMapping()) {fis.close(); return;}
        } else if (!(stockConv == null)) {
            /* Check for extra map in a pre-built converter */
            if (stockConv.hasExtraMappings()) {
                ExtraMapSetter ems
                    = new ExtraMapSetter(stockConv, charConvLCFixedObj,
                            3);
                ems.finish();
            }
        }
        fis.close();

        if (charConvLCFixedObj != null) {
            ConverterArchive ar = new ConverterArchive();
            try {
                // Custom converters go to sourceDir as <name>.glb. Otherwise the object is stored
                // in pathName under CONVERTERDIR, and its name and id are added to the bootup
                // list.
                if (custom) {
                    ar.insertObjtoFile(sourceDir, outputConverterName+".glb", 
                                   charConvLCFixedObj);
                } else {
                    /* Write converter object into the archive */
                    ar.insertSingleObj(pathName, charConvLCFixedObj, 
                        CharConvBuilder.CONVERTERDIR+outputConverterName+".glb");
                    /* Add id to bootup process */
                    BootBuilder.addCharIDtoCustomZip(charSetName, ora_char_set_id);
                }
            }
            catch (IOException e) {
                // Printed and then rethrown so the caller still sees the failure.
                System.err.println(e.getMessage());
                throw e;
            }
        }
    }
}
