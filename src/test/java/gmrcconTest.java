/*
 * Exercises gmrccon sessions against a gmrctcp server started through gmrctest. It checks the
 * answer codes for several commands, the refusal of a wrong secret, and the closing of the client
 * socket when the handshake fails.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class gmrcconTest {

	@Test
	void echoInTheDefaultModeAndAWrongSecretRefused() throws Exception {
		gmrctest t = new gmrctest().serve();
		assertEquals(4112, t.config.getConvMode());
		assertEquals(1, t.connect(gmrctest.SECRET).command(69));
		// The verify calls wait up to 5 s because the server runs on the thread that serve()
		// started.
		verify(t.ui, timeout(5000)).addCommand();
		verify(t.ui, atLeastOnce()).addCon();
		verify(t.ui, atLeastOnce()).addCounters(anyInt(), anyInt());

		// With a wrong secret, connect returns null.
		assertNull(t.connect("otro"));
	}

	@Test
	void aClientRefusedAtTheHandshakeClosesItsSocket() throws Exception {
		gmrctest t = new gmrctest();
		try (ServerSocket peer = new ServerSocket(0)) {
			// connect runs in its own thread so that this thread can act as the server end on the
			// peer socket.
			new Thread(() -> t.server.connect("127.0.0.1", peer.getLocalPort(), gmrctest.SECRET)).start();
			try (Socket s = peer.accept()) {
				s.setSoTimeout(5000);
				// 66 zero bytes are not an accepted handshake. readAllBytes returns only once the
				// client closes its socket, and the 5 s timeout fails the test if it never does.
				s.getOutputStream().write(new byte[66]);
				s.getInputStream().readAllBytes();
			}
		}
	}

	@Test
	void useStartAndStopAnswerAck1() throws Exception {
		gmrccon con = new gmrctest().serve().connect(gmrctest.SECRET);
		assertEquals(1, con.command(73));
		assertEquals(1, con.command(70));
	}

	@Test
	void otherCommandsAndGetUnderWsAnswerAck2() throws Exception {
		assertEquals(2, new gmrctest().serve().connect(gmrctest.SECRET).command(99));
		assertEquals(2, new gmrctest("SERVER_DATA=ws").serve().connect(gmrctest.SECRET).command(71));
	}
}
