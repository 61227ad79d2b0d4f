import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* The server joined as the constructor of gmrcuex joins it, with a stand-in for the window,
   from a gmrcuex.ini (a free port, the secret and the given lines) in the working folder. */
class gmrctest {
	/**
	 * Every ini written here carries this secret, and the tests connect with it.
	 */
	static final String SECRET = "secreto";

	final gmrcuex ui = mock(gmrcuex.class);
	final gmrccfg config;
	final gmrctcp server;

	gmrctest(String... lines) throws IOException {
		// The ini goes in the working folder, so each new gmrctest overwrites the one before.
		writeIni(Path.of(""), lines);
		config = new gmrccfg(ui);
		// The server is built as the gmrcuex constructor builds it, with the window mocked.
		gmrcdat data = new gmrcdat(ui, config, new gmrcwsj1(ui, null, config), new gmrcwsj2(ui, null, config));
		server = new gmrctcp(ui, data, config);
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/* dir/gmrcuex.ini with a free port, the secret and the lines; returns the port */
	static int writeIni(Path dir, String... lines) throws IOException {
		// The port is free when checked, but another process could take it before the server
		// binds.
		int iPort = freePort();
		List<String> ini = new ArrayList<>(List.of("SERVER_SECRET=" + SECRET, "SERVER_PORT=" + iPort));
		ini.addAll(Arrays.asList(lines));
		Files.write(dir.resolve("gmrcuex.ini"), ini);
		return iPort;
	}

	gmrctest serve() {
		new Thread(server::start).start();
		// start runs on its own thread, so this waits up to 10 s for the log line saying it
		// listens.
		verify(ui, timeout(10000)).addlog("Servidor iniciado en puerto " + config.getPort());
		return this;
	}

	gmrccon connect(String sSecret) {
		return server.connect("127.0.0.1", config.getPort(), sSecret);
	}

	/* a GET (71) with the user (51) and the password (71), signed and encoded as the session says */
	gmrcpck get(String sUser, String sPass) {
		// Each GET opens a new connection.
		gmrccon con = connect(SECRET);
		gmrcpck out = new gmrcpck(con, config);
		out.bValid = true;
		out.cleanData();
		out.setCommand(71);
		out.addData(51, sUser);
		out.addData(71, sPass);
		// Sent and read with the configured conversion mode, so they must match the server's.
		assertTrue(out.send(SECRET.getBytes(), new byte[16], config.getConvMode()));
		gmrcpck in = new gmrcpck(con, config);
		assertTrue(in.recv(SECRET.getBytes(), new byte[16], config.getConvMode()));
		return in;
	}
}
