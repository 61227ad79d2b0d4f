/*
 * Checks how gmrccfg handles gmrcuex.ini in the working folder: the defaults it writes when there
 * is no file, the SQL_TYPE names it turns into numbers, and how it builds the SQL_F field list.
 * The last two tests get their ini from gmrctest.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class gmrccfgTest {

	@Test
	void defaultsWrittenWhenThereIsNoIni() throws Exception {
		// Deleting the file first forces the constructor down the no-file path, where it writes
		// the defaults.
		Files.deleteIfExists(Path.of("gmrcuex.ini"));
		gmrccfg config = new gmrccfg(mock(gmrcuex.class));
		String ini = Files.readString(Path.of("gmrcuex.ini"));
		assertTrue(ini.contains("SERVER_PORT=21844") && ini.contains("SERVER_SECRET="), ini);
		assertEquals(21844, config.getPort());
		assertEquals(4112, config.getConvMode());
		assertEquals(100, config.getConvTimeoutSecs());
		assertEquals(gmrccfg.iDataMode_SQL, config.getDataMode());
	}

	@Test
	void sqlTypeNames() throws Exception {
		assertEquals(421, new gmrctest("SQL_TYPE=Oracle2").config.getSQL_Type());
		assertEquals(2000, new gmrctest("SQL_TYPE=db2").config.getSQL_Type());
	}

	@Test
	void fieldListSkipsIncompleteFields() throws Exception {
		// Field 2 has no MODE line, so the test expects it to be dropped and CENTRO to become
		// field 2. Field 1's mode X is expected to read as required, and its absent ID2 as 0.
		gmrccfg config = new gmrctest(
				"SQL_F_1=nombre", "SQL_F_1_ID=211", "SQL_F_1_MODE=X",
				"SQL_F_2=dni", "SQL_F_2_ID=213",
				"SQL_F_3=CENTRO", "SQL_F_3_ID=772", "SQL_F_3_MODE=F", "SQL_F_3_ID2=881", "SQL_F_3_ID3=882").config;
		assertEquals(2, config.getSQL_F_Campos());
		assertEquals("nombre", config.getSQL_F(1));
		assertEquals(gmrccfg.iSQL_F_Mode_Required, config.getSQL_F_Mode(1));
		assertEquals(0, config.getSQL_F_ID(1, 2));
		assertEquals("CENTRO", config.getSQL_F(2));
		assertEquals(gmrccfg.iSQL_F_Mode_Fixed, config.getSQL_F_Mode(2));
		assertEquals(772, config.getSQL_F_ID(2, 1));
		assertEquals(881, config.getSQL_F_ID(2, 2));
		assertEquals(882, config.getSQL_F_ID(2, 3));
		// There are only two kept fields, so field 3 is past the end and is expected to read 0.
		assertEquals(0, config.getSQL_F_ID(3, 1));
	}
}
