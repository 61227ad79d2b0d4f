/*
 * Runs the gmrc server through gmrctest, set with SERVER_DATA wsj1 or wsj2 and a service URL,
 * against gmrcwsjstub on loopback, and checks the packets that get returns. The stub starts once
 * for the class and stops after all tests. The two services must give the same answers, which
 * knownUserAndWrongPassword checks for both, while the last test points the URL at a port where
 * nothing listens.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/* GET from the WSJ1 and WSJ2 web services, answered by the stand-in gmrcwsjstub on a free loopback port */
class gmrcwsjTest {
	static HttpServer ws;
	static String url;

	@BeforeAll
	static void stub() throws Exception {
		Path users = Files.write(Path.of("users.properties"), List.of("L001.password=pw1", "L001.lecol2=C2",
				"L001.lenlec=Ana Ruiz", "L001.lefcad=2030-01-31", "L001.lefsus=", "L001.lecocf=CF", "L001.lecolp=LP"));
		// Port 0 lets the system pick a free port, and the URL is built from the port actually
		// bound, so tests never depend on a fixed port.
		ws = gmrcwsjstub.start(0, users.toString());
		url = "http://127.0.0.1:" + ws.getAddress().getPort() + "/ws";
	}

	@AfterAll
	static void stop() {
		ws.stop(0);
	}

	static void knownUserAndWrongPassword(gmrctest t) {
		gmrcpck reply = t.get("L001", "pw1");
		assertEquals(0x11010, reply.getResult());
		// Each stored key of L001 comes back under a data number: lecol2 as 881, lenlec 213,
		// lefcad 222, lefsus 223 (empty stays empty), lecocf 882, and lecolp under both 321 and
		// 883.
		assertEquals("C2", reply.getDataString(881));
		assertEquals("Ana Ruiz", reply.getDataString(213));
		assertEquals("2030-01-31", reply.getDataString(222));
		assertEquals("", reply.getDataString(223));
		assertEquals("CF", reply.getDataString(882));
		assertEquals("LP", reply.getDataString(321));
		assertEquals("LP", reply.getDataString(883));

		reply = t.get("L001", "otra");
		assertEquals(0x20, reply.getResult());
		assertEquals("Password incorrecta", reply.getDataString(41));

		// The stub answers Falta la password only when the request has no password element, so a
		// null password must be sent without one.
		reply = t.get("L001", null);
		assertEquals(0x20, reply.getResult());
		assertEquals("Falta la password", reply.getDataString(41));
	}

	@Test
	void wsj1() throws Exception {
		knownUserAndWrongPassword(new gmrctest("SERVER_DATA=wsj1", "WSJ1_URL=" + url).serve());
	}

	@Test
	void wsj2AndItsUseStartAndStopNotAvailable() throws Exception {
		gmrctest t = new gmrctest("SERVER_DATA=wsj2", "WSJ2_URL=" + url).serve();
		knownUserAndWrongPassword(t);
		gmrccon con = t.connect(gmrctest.SECRET);
		assertEquals(2, con.command(73));
		assertEquals(2, con.command(70));
	}

	@Test
	void nothingListeningGivesTheErrorInData41() throws Exception {
		gmrcpck reply = new gmrctest("SERVER_DATA=wsj1", "WSJ1_URL=http://127.0.0.1:" + gmrctest.freePort() + "/ws")
				.serve().get("L001", "pw1");
		assertEquals(0, reply.getResult());
		// With nothing listening the call fails, giving result 0 and an error text in data 41; the
		// whole text is passed as the failure message.
		assertTrue(reply.getDataString(41).startsWith("Error W1.15 - "), reply.getDataString(41));
	}
}
