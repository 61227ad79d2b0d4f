/*
 * Tests gmrcdbg's logging: the rotation of gmrcuex.log into numbered files once it reaches 10 MB,
 * and the up time and line formatting while several threads call them at once.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class gmrcdbgTest {

	@Test
	void logLinesTurnIntoNumberedFilesPast10MB() throws Exception {
		// Six older numbered logs are planted to check that each one shifts up by one and that the
		// sixth is dropped instead of becoming a seventh.
		for (int i = 1; i <= 6; i++)
			Files.writeString(Path.of("gmrcuex-" + i + ".log"), "antiguo " + i);
		try (RandomAccessFile log = new RandomAccessFile("gmrcuex.log", "rw")) {
			// A log already at 10 MB makes the next addlog rotate it into gmrcuex-1.log.
			log.setLength(10 * 1024 * 1024);
		}
		for (int i = 0; i < 100; i++)
			gmrcdbg.addlog("linea " + i);

		assertTrue(Files.size(Path.of("gmrcuex-1.log")) >= 10 * 1024 * 1024);
		for (int i = 2; i <= 6; i++)
			assertEquals("antiguo " + (i - 1), Files.readString(Path.of("gmrcuex-" + i + ".log")));
		assertFalse(Files.exists(Path.of("gmrcuex-7.log")));
		String log = Files.readString(Path.of("gmrcuex.log"), StandardCharsets.ISO_8859_1);
		assertTrue(Pattern.compile("\\[\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\\.\\d\\d +[0-9a-f]+\\] linea 99\r\n").matcher(log).find(), log);
		// After rotation the new log holds only the 100 short lines, well under 10000 characters.
		assertTrue(log.length() < 10000);
	}

	@Test
	void timesStayRightWhenThreadsLogAtOnce() throws Exception {
		String sUp = gmrcdbg.getUpTime();
		// Sleeping past a second means anything that depends on the current time would now differ
		// from sUp. The test expects getUpTime to stay equal while two other threads format lines.
		Thread.sleep(1100);
		AtomicInteger wrong = new AtomicInteger();
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			boolean up = i % 2 == 0;
			threads[i] = new Thread(() -> {
				for (int n = 0; n < 20000; n++)
					if (up ? !gmrcdbg.getUpTime().equals(sUp) : !gmrcdbg.formatlinelog("x").endsWith("] x\r\n"))
						wrong.incrementAndGet();
			});
			threads[i].start();
		}
		for (Thread thread : threads) thread.join();
		assertEquals(0, wrong.get());
	}
}
