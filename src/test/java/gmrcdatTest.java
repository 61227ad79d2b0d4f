import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/* GET from SQL against the MariaDB that .ci/run sets up (database, user and password gmrcuex) */
class gmrcdatTest {
	/**
	 * Field 3 names no table column. With mode F, the test expects the name itself to come back as
	 * data for 772, and field 1 to fill id 212 as well through ID2.
	 */
	static final String[] SQL = {"SERVER_DATA=sql", "SQL_TYPE=mysql", "SQL_SERVER=127.0.0.1", "SQL_PORT=3306",
			"SQL_USER=gmrcuex", "SQL_PASS=gmrcuex", "SQL_DB=gmrcuex", "SQL_TABLE=lectores",
			"SQL_F_CODE=codigo", "SQL_F_PASS=clave", "SQL_F_PASS_MODE=C",
			"SQL_F_1=nombre", "SQL_F_1_ID=211", "SQL_F_1_MODE=R", "SQL_F_1_ID2=212",
			"SQL_F_2=dni", "SQL_F_2_ID=213", "SQL_F_2_MODE=O",
			"SQL_F_3=BIBLIOTECA", "SQL_F_3_ID=772", "SQL_F_3_MODE=F"};

	static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/gmrcuex", "gmrcuex", "gmrcuex");
	}

	@BeforeAll
	static void table() throws Exception {
		try (Connection c = db();
				Statement s = c.createStatement()) {
			// Dropping and recreating the table gives every run the same single row.
			s.execute("DROP TABLE IF EXISTS lectores");
			s.execute("CREATE TABLE lectores (codigo VARCHAR(20), clave VARCHAR(20), nombre VARCHAR(40), dni VARCHAR(12))");
			s.execute("INSERT INTO lectores VALUES ('L001', 'pw1', 'Ana Ruiz', '12345678Z')");
		}
	}

	/**
	 * Appends extra ini lines after SQL. The closed-port test relies on a later SQL_PORT taking
	 * effect over the earlier one.
	 */
	static String[] with(String... more) {
		String[] lines = java.util.Arrays.copyOf(SQL, SQL.length + more.length);
		System.arraycopy(more, 0, lines, SQL.length, more.length);
		return lines;
	}

	@Test
	void knownUserWrongPasswordAndUnknownUser() throws Exception {
		gmrctest t = new gmrctest(SQL).serve();
		gmrcpck reply = t.get("L001", "pw1");
		assertEquals(0x11010, reply.getResult());
		assertEquals("Ana Ruiz", reply.getDataString(211));
		assertEquals("Ana Ruiz", reply.getDataString(212));
		assertEquals("12345678Z", reply.getDataString(213));
		assertEquals("BIBLIOTECA", reply.getDataString(772));

		assertEquals(0x11020, t.get("L001", "otra").getResult());
		// A missing password is expected to get the same result code as a wrong one.
		assertEquals(0x11020, t.get("L001", null).getResult());
		assertEquals(0x2000, t.get("L999", "pw1").getResult());
	}

	@Test
	void aDroppedConnectionIsOpenedAgain() throws Exception {
		gmrctest t = new gmrctest(SQL).serve();
		assertEquals(0x11010, t.get("L001", "pw1").getResult());
		try (Connection c = db(); Statement s = c.createStatement()) {
			List<Long> ids = new ArrayList<>();
			// Kills every gmrcuex session except this test's own, which cuts the server's open
			// database connection.
			ResultSet r = s.executeQuery("SELECT ID FROM information_schema.PROCESSLIST WHERE USER='gmrcuex' AND ID<>CONNECTION_ID()");
			while (r.next()) ids.add(r.getLong(1));
			for (long id : ids) s.execute("KILL " + id);
		}
		// The first GET after the kill is expected to return 0 and the next one to succeed, so the
		// server must reconnect between them.
		assertEquals(0, t.get("L001", "pw1").getResult());
		assertEquals(0x11010, t.get("L001", "pw1").getResult());
	}

	@Test
	void requiredColumnMissingSendsNoData() throws Exception {
		// Field 4 is required but names a column the table lacks, so the test expects a different
		// result code and no error text in data 41.
		gmrcpck reply = new gmrctest(with("SQL_F_4=centro", "SQL_F_4_ID=772", "SQL_F_4_MODE=R")).serve().get("L001", "pw1");
		assertEquals(0x1010, reply.getResult());
		assertNull(reply.getDataString(41));
	}

	@Test
	void closedPortGivesTheErrorInData41() throws Exception {
		// freePort returns a port nothing listens on, so the database connect fails and its error
		// text is expected to come back in data 41.
		gmrcpck reply = new gmrctest(with("SQL_PORT=" + gmrctest.freePort())).serve().get("L001", "pw1");
		assertEquals(0, reply.getResult());
		assertTrue(reply.getDataString(41).startsWith("Error S0.0 - SQL (mysql): ERROR"), reply.getDataString(41));
	}
}
