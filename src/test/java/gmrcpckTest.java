/*
 * Checks three things in gmrcpck. First, that MD5_encode and MD5_decode round-trip data of sizes
 * on both sides of multiples of 16. Second, that a handshake carrying a negative field size still
 * gets the server's reply. Third, that mode 16 still refuses a wrong secret.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.DataInputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class gmrcpckTest {

	@Test
	void md5EncodeAndDecodeAcrossBlockSizes() {
		gmrcpck pck = new gmrcpck(null, null);
		byte[] secret = "secreto".getBytes();
		byte[] handshake = new byte[16];
		new Random(7).nextBytes(handshake);
		// These sizes cover less than 16 bytes, exactly 16 and 32, one byte past 16, and larger
		// odd lengths.
		for (int size : new int[] {5, 16, 17, 32, 45, 300}) {
			byte[] data = new byte[size];
			new Random(size).nextBytes(data);
			byte[] enc = new byte[4096];
			pck.MD5_encode(data, 0, size, secret, 0, secret.length, handshake, 0, 16, enc, 0);
			// The encoded bytes must differ from the input, so an encoder that copies its input
			// would fail here.
			assertFalse(Arrays.equals(data, Arrays.copyOf(enc, size)), "size " + size);
			byte[] dec = new byte[4096];
			// MD5_decode returns the decoded length, which is expected to equal the input size.
			assertEquals(size, pck.MD5_decode(enc, 0, size, secret, 0, secret.length, handshake, 0, 16, dec, 0));
			assertArrayEquals(data, Arrays.copyOf(dec, size), "size " + size);
		}
	}

	@Test
	void aFieldThatDoesNotFitThePacketIsNotFollowed() throws Exception {
		gmrctest t = new gmrctest().serve();
		gmrcpck pck = new gmrcpck(null, null);
		// The 78-byte packet puts one field after the first 66 bytes, with id 1 and size -12. That
		// size cannot fit the packet.
		byte[] handshake = new byte[78];
		handshake[0] = gmrcpck.ELZ_UEX_PACKET_TAG1;
		handshake[1] = gmrcpck.ELZ_UEX_STRUCT_BASIC_SIZE;
		pck.setDWORD(handshake, gmrcpck.dSIZE_OFFSET, 78);
		pck.setDWORD(handshake, 66 + gmrcpck.dID_DATA_OFFSET, 1);
		pck.setDWORD(handshake, 66 + gmrcpck.dSIZE_DATA_OFFSET, -12);
		try (Socket s = new Socket("127.0.0.1", t.config.getPort())) {
			s.setSoTimeout(5000);
			s.getOutputStream().write(handshake);
			// Reading the full 66-byte reply shows the server answered instead of following the
			// bad size.
			new DataInputStream(s.getInputStream()).readFully(new byte[66]);
		}
	}

	@Test
	void signOnlySessionRefusesABadSignature() throws Exception {
		// The test name treats mode 16 as sign-only. A correct secret is still expected to get 1,
		// and a wrong one null.
		gmrctest t = new gmrctest("SERVER_MODE=16").serve();
		assertEquals(1, t.connect(gmrctest.SECRET).command(69));
		assertNull(t.connect("otro"));
	}
}
