/*
 * Drives gmrcuex end to end in two ways. In one, separate JVM processes run in a temporary folder:
 * a CONSOLE server is stopped by a CLOSE process. In the other, the Swing window runs in this JVM.
 * Helpers poll for a condition, start a child java with this classpath, read files as ISO-8859-1
 * and search a component tree for a button. The window test checks the title, the status counters
 * after a command, the menu item that clears the list, and that answering No to the close question
 * keeps the server answering.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class gmrcuexTest {

	/**
	 * Polls up to 300 times at 100 ms intervals, about 30 s in all. A null or Boolean.FALSE result
	 * keeps it waiting, and any other result is returned, so a callable can return either a found
	 * object or a boolean condition.
	 */
	static <T> T waitFor(Callable<T> found) throws Exception {
		for (int i = 0; i < 300; i++) {
			T t = found.call();
			if (t != null && !Boolean.FALSE.equals(t)) return t;
			Thread.sleep(100);
		}
		// fail always throws; returning its result only satisfies the generic return type.
		return fail("not within 30 s");
	}

	static Process start(Path dir, String sMode) throws Exception {
		// Uses the running JVM's java binary and classpath, so the child runs the same classes.
		// The child's output and errors are merged into <mode>.out inside dir.
		return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "gmrcuex", sMode)
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve(sMode + ".out").toFile()).start();
	}

	static String read(Path file) throws Exception {
		// A missing file reads as empty, so polling before the log exists simply keeps waiting.
		return Files.exists(file) ? Files.readString(file, StandardCharsets.ISO_8859_1) : "";
	}

	@Test
	void consoleServerStoppedByClose(@TempDir Path dir) throws Exception {
		// writeIni with no extra lines gives the child a free port and the secret in dir.
		int iPort = gmrctest.writeIni(dir);
		Path log = dir.resolve("gmrcuex.log");
		Process server = start(dir, "CONSOLE");
		waitFor(() -> read(log).contains("Servidor iniciado en puerto " + iPort));

		Process close = start(dir, "CLOSE");
		// Both processes must exit within 30 s. The log is then expected to show the exit command
		// and command 88 answered with 1.
		assertTrue(close.waitFor(30, TimeUnit.SECONDS));
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		assertTrue(read(log).contains(".CMD.EXIT") && read(log).contains("OK comando 88 retorna 1"), read(log));
		assertTrue(read(dir.resolve("CONSOLE.out")).contains(".CMD.EXIT"));
	}

	/**
	 * Searches nested containers depth first and returns the first JButton whose text matches, or
	 * null.
	 */
	static JButton button(Container c, String sText) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && sText.equals(((JButton) child).getText())) return (JButton) child;
			JButton found = child instanceof Container ? button((Container) child, sText) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	void windowCountsClearsItsListAndStaysOnNo() throws Exception {
		gmrctest client = new gmrctest();
		// The frame is built on a separate thread, which leaves this thread free to poll
		// Frame.getFrames for it once it is showing.
		new Thread(gmrcuex::new).start();
		gmrcuex frame = waitFor(() -> {
			for (Frame f : Frame.getFrames()) if (f instanceof gmrcuex && f.isShowing()) return (gmrcuex) f;
			return null;
		});
		assertEquals("GMRCUEX Eliza 16.Y6B", frame.getTitle());
		BorderLayout layout = (BorderLayout) frame.getContentPane().getLayout();
		JTextField status = (JTextField) layout.getLayoutComponent(BorderLayout.SOUTH);
		JList<?> list = (JList<?>) ((JScrollPane) layout.getLayoutComponent(BorderLayout.CENTER)).getViewport().getView();

		// connect is retried through waitFor because the window's server may not be listening yet
		// when the frame appears.
		assertEquals(1, waitFor(() -> client.connect(gmrctest.SECRET)).command(69));
		waitFor(() -> status.getText().contains("Conexiones:1 (1)     Comandos:1"));
		assertTrue(list.getModel().getSize() > 5);

		assertEquals("Opciones", frame.getJMenuBar().getMenu(0).getText());
		// The click runs on the event thread, and the first Opciones item is expected to clear the
		// list down to one line.
		SwingUtilities.invokeAndWait(frame.getJMenuBar().getMenu(0).getItem(0)::doClick);
		assertEquals(1, list.getModel().getSize());
		assertEquals("Clean Screen.", list.getModel().getElementAt(0));

		// The closing event is posted with invokeLater because the modal confirm dialog would
		// block an invokeAndWait call until it was answered.
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		JDialog dialog = waitFor(() -> {
			for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
			return null;
		});
		assertEquals("\u00bfCerrar servidor?", ((JOptionPane) dialog.getContentPane().getComponent(0)).getMessage());
		SwingUtilities.invokeAndWait(button(dialog, "No")::doClick);
		waitFor(() -> !dialog.isShowing());
		assertTrue(frame.isShowing());
		// The server still answering after No shows that the close was cancelled.
		assertEquals(1, client.connect(gmrctest.SECRET).command(69));
	}
}
