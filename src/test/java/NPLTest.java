/*
 * Tests NPL's window end to end. Once per class they start the lookup service as a child JVM on a
 * free port and point the `npl.url` system property at it. Before each test `NPL.main` opens the
 * window, and after each test every showing window is disposed. Tests reach widgets by walking the
 * component tree and use their position in that order. They press buttons on the event thread,
 * answer each dialog as it appears, and poll with `waitFor` until a condition holds or 30 seconds
 * pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Drives the window that NPL.main opens, as a user would, against the lookup stand-in in stubs/.
public class NPLTest {

	private static Process service;
	private NPL npl;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startService() throws Exception {
		int port;
		// Port 0 asks the OS for an unused port; the socket is closed right away so the child
		// process can bind that port itself.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Uses the running JVM's own launcher to run the single source file. The relative path
		// means tests must run from the project root.
		service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LookupService.java", "" + port).inheritIO().start();
		System.setProperty("npl.url", "http://localhost:" + port + "/npl");
		// Blocks until a connection succeeds, so no test queries the service before it is
		// listening.
		waitFor(() -> {
			try (Socket s = new Socket("localhost", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@AfterClass
	public static void stopService() {
		service.destroy();
	}

	@Before
	public void open() throws Exception {
		NPL.main(new String[0]);
		// The window may appear after `main` returns, so this polls for a showing `NPL` frame.
		npl = waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof NPL && f.isShowing()) return (NPL) f;
			}
			return null;
		});
	}

	@After
	public void close() {
		// Also disposes dialogs left open, so the next test's `dialog()` cannot pick up a stale
		// one.
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) w.dispose();
		}
	}

	@Test
	public void windowOpensWithFieldsAndButtons() {
		List<JTextField> fields = find(npl, JTextField.class);
		assertEquals(2, fields.size());
		// Tree order puts the username first and the password second.
		assertTrue(fields.get(1) instanceof JPasswordField);
		List<String> buttons = new ArrayList<>();
		for (JButton b : find(npl, JButton.class)) buttons.add(b.getText());
		assertEquals(List.of("Choose File", "Start Batch", "Abort Batch"), buttons);
		assertEquals("Please choose your CSV file to run", status());
	}

	@Test
	public void chooseFileShowsItsName() throws Exception {
		File in = tmp.newFile("numbers.csv");
		press("Choose File");
		// `answer` returns null only for a file chooser, so this shows the dialog was a chooser,
		// not an error message.
		assertNull(answer(in));
		assertEquals("File Selected: numbers.csv", status());
	}

	@Test
	public void batchWritesEachRowWithItsCode() throws Exception {
		File out = start("demo", "secret", "447700900001,Alice\n\"447700900123\",Bob\n447911123456\ntel: +44 7911 123456\nCarol\n");
		// Each input line is written back with a comma and its network code appended, quotes kept.
		// Rows the service cannot resolve end in ",null".
		assertEquals("File complete: 5 numbers processed.", waitForEnd());
		assertEquals(List.of("447700900001,Alice,23410", "\"447700900123\",Bob,23420", "447911123456,23415",
				"tel: +44 7911 123456,null", "Carol,null"), Files.readAllLines(out.toPath()));
	}

	@Test
	public void startChecksFileAndAccountFirst() throws Exception {
		press("Start Batch");
		assertEquals("Please choose a file to process", answer(null));
		press("Choose File");
		answer(tmp.newFile());
		press("Start Batch");
		assertEquals("Please enter your username and password", answer(null));
		find(npl, JTextField.class).get(0).setText("demo");
		press("Start Batch");
		assertEquals("Please enter your username and password", answer(null));
		// No save chooser opened, because the account check still failed with only a username.
		assertNull(dialog());
	}

	@Test
	public void abortStopsOnlyARunningBatch() throws Exception {
		press("Abort Batch");
		assertEquals("No batch currently running.", answer(null));
		start("demo", "secret", "447700900001\n447911123456\n");
		assertEquals("File complete: 2 numbers processed.", waitForEnd());
		// The third label returning to "Idle" shows the first batch has fully ended before the
		// next one starts.
		waitFor(() -> find(npl, JLabel.class).get(2).getText().equals("Idle"));

		// 20000 rows keep the batch running long enough to be aborted midway.
		File out = start("demo", "secret", "447700900001\n".repeat(20000));
		waitFor(() -> status().startsWith("Querying"));
		press("Start Batch");
		assertEquals("A batch is already running.", answer(null));
		press("Abort Batch");
		String end = waitForEnd();
		// Strips the non-digits, so "Batch aborted after 137 numbers" gives 137. That count must
		// match both the full message and the number of written lines.
		int done = Integer.parseInt(end.replaceAll("\\D", ""));
		assertEquals("Batch aborted after " + done + " numbers", end);
		assertEquals(done, Files.readAllLines(out.toPath()).size());
		assertTrue(done < 20000);
	}

	@Test
	public void wrongPasswordStopsBatchWithDialog() throws Exception {
		File out = start("demo", "wrong", "447700900001\n447911123456\n");
		assertEquals("Username / Password incorrect", answer(null));
		// The failed login stops the batch after its first row, which is still written with a null
		// code.
		assertEquals("Batch aborted after 1 numbers", waitForEnd());
		assertEquals(List.of("447700900001,null"), Files.readAllLines(out.toPath()));
	}

	// Fills in the account, chooses a new file holding the rows, starts the batch and saves to a new file.
	private File start(String user, String pass, String rows) throws Exception {
		File in = tmp.newFile();
		// Names an output file that does not exist yet, so it is chosen as a new file to save to.
		File out = new File(tmp.getRoot(), in.getName() + ".out");
		Files.writeString(in.toPath(), rows);
		List<JTextField> fields = find(npl, JTextField.class);
		SwingUtilities.invokeAndWait(() -> {
			fields.get(0).setText(user);
			fields.get(1).setText(pass);
		});
		press("Choose File");
		answer(in);
		press("Start Batch");
		// Starting the batch opens a save chooser, which takes the output file.
		assertNull(answer(out));
		return out;
	}

	private String waitForEnd() throws Exception {
		// Returns null until the status shows an end message, which keeps `waitFor` polling.
		return waitFor(() -> status().matches("File complete.*|Batch aborted.*") ? status() : null);
	}

	private String status() {
		return find(npl, JLabel.class).get(3).getText();
	}

	private void press(String text) {
		for (JButton b : find(npl, JButton.class)) {
			// `invokeLater` keeps the test thread free, since the click may open a modal dialog
			// that blocks the event thread until it is answered.
			if (b.getText().equals(text)) SwingUtilities.invokeLater(b::doClick);
		}
	}

	// Answers the next dialog: a file chooser takes the file and is approved; a message is closed and
	// returned.
	private String answer(File file) throws Exception {
		JDialog d = waitFor(NPLTest::dialog);
		List<JFileChooser> chooser = find(d, JFileChooser.class);
		// The message is read before the dialog is disposed; the cast expects a `String` message.
		String message = chooser.isEmpty() ? (String) find(d, JOptionPane.class).get(0).getMessage() : null;
		SwingUtilities.invokeAndWait(() -> {
			if (chooser.isEmpty()) {
				d.dispose();
			} else {
				chooser.get(0).setSelectedFile(file);
				chooser.get(0).approveSelection();
			}
		});
		// Lets the button's handler finish what it does after its dialog closes.
		SwingUtilities.invokeAndWait(() -> {});
		return message;
	}

	private static JDialog dialog() {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
		}
		return null;
	}

	/**
	 * Depth-first in component order; a matching component that is also a container is searched as
	 * well. The index-based lookups depend on this order.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) found.add(type.cast(child));
			if (child instanceof Container) found.addAll(find((Container) child, type));
		}
		return found;
	}

	// Polls until the value is there: neither null nor false.
	private static <T> T waitFor(Callable<T> value) throws Exception {
		// Tries every 50 ms for up to 30 s, sleeping only after a failed try.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T t = value.call();
			// Treating `Boolean.FALSE` as "not yet" lets boolean conditions use the same helper.
			if (t != null && !Boolean.FALSE.equals(t)) return t;
		}
		throw new AssertionError("timed out");
	}
}
