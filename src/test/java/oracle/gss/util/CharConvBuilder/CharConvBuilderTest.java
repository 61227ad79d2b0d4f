/*
 * Builds converters with the CharConv builders from text .dat files and reads the serialized
 * result back from a folder or a zip entry. It then checks the result through lookup, which walks
 * the converter's three tables. A .dat names a charset and its id, then has sections of code and
 * Unicode pairs that close with end. A build may start from an existing converter, whose mappings
 * stay unless overridden. Bad data must leave no output, and zip builds must also record name and
 * id in the boot list of BootBuilder.CUSTOMZIP.
 */
package oracle.gss.util.CharConvBuilder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.sql.converter.CharacterConverterLCFixed;
import oracle.sql.converter.CharacterConverterSJIS;
import oracle.sql.converter.CharacterConverterZHTEUC;

class CharConvBuilderTest {
    /**
     * Resolved against the basedir system property; without it the path starts with the text null.
     */
    static final String SAMPLE = System.getProperty("basedir") + "/examples/MYZHT32EUC.dat";

    /**
     * JUnit gives each test its own empty folder, so the file checks see only that test's output.
     */
    @TempDir
    Path dir;

    String data(String name, String... lines) throws Exception {
        return Files.write(dir.resolve(name), List.of(lines)).toString();
    }

    static Object read(InputStream in) throws Exception {
        try (ObjectInputStream ois = new ObjectInputStream(in)) {
            return ois.readObject();
        }
    }

    CharacterConverterLCFixed glb(String name) throws Exception {
        return (CharacterConverterLCFixed) read(Files.newInputStream(dir.resolve(name)));
    }

    /* the Unicode value of a code, through the tables */
    static int lookup(CharacterConverterLCFixed conv, int code) {
        // The bits above the low two bytes pick the leading-code row. Its level-1 start plus the
        // second byte gives the level-2 row, and the low byte indexes that row. For example,
        // 0x8ea2a1a1 looks for leading code 0x8ea2, reads level 1 at start + 0xa1, then entry
        // row*256 + 0xa1. No matching row, or a 0xFFFF row, gives -1, as does an unused level-2
        // entry.
        for (char[] lc : conv.m_ucsCharLeadingCode) {
            if (lc[0] == code >>> 16) {
                int row = conv.m_ucsCharLevel1[lc[1] + ((code >> 8) & 0xff)];
                return row == 0xffff ? -1 : conv.m_ucsCharLevel2[row * 256 + (code & 0xff)];
            }
        }
        return -1;
    }

    @Test
    void lcFixedBuiltIntoAFolder() throws Exception {
        // A null base builds from the sample alone; the output file is named by the charset id,
        // here 1001.
        new CharConvLCFixedBuilder().buildGLB(null, dir.toString(), null, SAMPLE, true);
        CharacterConverterLCFixed conv = glb("CharConv1001.glb");

        assertEquals(1001, conv.m_oracleId);
        assertEquals(0x41, lookup(conv, 0x41));
        assertEquals(0x3000, lookup(conv, 0xa1a1));
        assertEquals(0x3000, lookup(conv, 0xa1a3));
        assertEquals(-1, lookup(conv, 0xa1a2));
        assertEquals(0x4e42, lookup(conv, 0x8ea2a1a1));
        // Supplementary values are stored as high surrogate << 16 | low surrogate, so 0xd840dc00
        // stands for U+20000.
        assertEquals(0xd840dc00, lookup(conv, 0x8ea2a1a2));
        assertEquals(-1, lookup(conv, 0x8ea3a1a1));
        assertEquals(0xfffd, conv.m_ucsCharReplacement);
        assertEquals(0xa1a1, conv.m_2ByteOraCharReplacement);
        assertEquals(0xa1a1, conv.m_4ByteOraCharReplacement);
        assertArrayEquals(new int[][] {{0x3000, 0xa1a1}, {0x3001, 0xa1a1}}, conv.extraUnicodeToOracleMapping);
    }

    @Test
    void zhteucBuiltIntoAnArchiveWithItsBootRow() throws Exception {
        // Removing the custom zip first lets the boot list hold only the two charsets built here.
        new File(BootBuilder.CUSTOMZIP).delete();
        String zip = dir.resolve("conv.zip").toString();
        new CharConvZHTEUCBuilder().buildGLB(null, null, zip, SAMPLE, false);
        // The second build into the same zip must keep the first entry, since both are read below.
        new CharConvZHTEUCBuilder().buildGLB(null, null, zip,
            data("other.dat", "charset_name OTHER", "charset_id 1002", "character_data", "0x42 0x42", "end"), false);

        try (ZipFile archive = new ZipFile(zip)) {
            CharacterConverterZHTEUC conv = (CharacterConverterZHTEUC) read(archive.getInputStream(
                archive.getEntry(CharConvBuilder.CONVERTERDIR + "CharConv1001.glb")));
            assertEquals(0x4e42, lookup(conv, 0x8ea2a1a1));
            assertEquals(0x3f, conv.m_1ByteOraCharReplacement);
            assertEquals(0xa1a1, conv.m_2ByteOraCharReplacement);
            assertEquals(0x42, lookup((CharacterConverterZHTEUC) read(archive.getInputStream(
                archive.getEntry(CharConvBuilder.CONVERTERDIR + "CharConv1002.glb"))), 0x42));
        }
        try (ZipFile custom = new ZipFile(BootBuilder.CUSTOMZIP)) {
            assertEquals(new Hashtable<>(Map.of("MYZHT32EUC", 1001, "OTHER", 1002)),
                read(custom.getInputStream(custom.getEntry(BootBuilder.BOOTLIST))));
        }
    }

    @Test
    void buildOnAStockConverter() throws Exception {
        new CharConvLCFixedBuilder().buildGLB(null, dir.toString(), null, SAMPLE, true);
        // The converter just built is the base. Its 0x41 and surrogate mappings survive, and
        // 0xa1a1 becomes 0x3002. Replacement lines read code then Unicode, so 0x42 0x3001 turns
        // the base row {0x3001, 0xa1a1} into {0x3001, 0x42}.
        new CharConvLCFixedBuilder().buildGLB(glb("CharConv1001.glb"), dir.toString(), null,
            data("next.dat", "charset_name NEXT", "charset_id 1003",
                 "character_data", "0x42 0x42", "0xa1a1 0x3002", "end",
                 "replacement_chars", "0x42 0x3001", "0xa1a1 0x3003", "end"), true);
        CharacterConverterLCFixed conv = glb("CharConv1003.glb");

        assertEquals(0x41, lookup(conv, 0x41));
        assertEquals(0x42, lookup(conv, 0x42));
        assertEquals(0x3002, lookup(conv, 0xa1a1));
        assertEquals(0xd840dc00, lookup(conv, 0x8ea2a1a2));
        assertEquals(0xfffd, conv.m_ucsCharReplacement);
        assertEquals(0xa1a1, conv.m_2ByteOraCharReplacement);
        assertEquals(0xa1a1, conv.m_4ByteOraCharReplacement);
        assertArrayEquals(new int[][] {{0x3000, 0xa1a1}, {0x3001, 0x42}, {0x3003, 0xa1a1}},
            conv.extraUnicodeToOracleMapping);
    }

    @Test
    void sjisSetterKeepsAUnicodeValueReachedTwice() throws Exception {
        CharacterConverterSJIS conv = new CharacterConverterSJIS();
        SJISMapSetter ms = new SJISMapSetter(conv, 2, 832, 0xfffd);
        ms.set(0x5c, 0x5c);
        // 0x815f also decodes to 0x5c, yet the only one-way row maps Unicode 0x5c back to code
        // 0x5c.
        ms.set(0x815f, 0x5c);
        ms.finish();
        assertArrayEquals(new int[][] {{0x5c, 0x5c}}, conv.extraUnicodeToOracleMapping);
    }

    @Test
    void noFileWhenDataIsMissingOrWrong() throws Exception {
        String[][] files = {
            {"charset_id 1010", "character_data", "0x41 0x41", "end"},
            {"charset_name NOID", "character_data", "0x41 0x41", "end"},
            {"charset_name NONUMBER", "charset_id 1011", "character_data", "0x41 zz", "end"},
            {"charset_name NOSECTION", "charset_id 1012", "caracter_data", "0x41 0x41", "end"}};
        for (int i = 0; i < files.length; i++) {
            new CharConvLCFixedBuilder().buildGLB(null, dir.toString(), null, data(i + ".dat", files[i]), true);
        }
        // File.list has no fixed order, hence the sort; only the four inputs may remain, so no
        // .glb was written.
        assertEquals(List.of("0.dat", "1.dat", "2.dat", "3.dat"), List.of(dir.toFile().list()).stream().sorted().toList());
    }
}
