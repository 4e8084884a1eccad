/*
 * Opens the Settings dialog the way the viewer does and works its controls on the event thread,
 * then checks the settings file, the saved gallery and the viewer. Actions that raise a modal
 * dialog are posted with invokeLater, which leaves the test thread free to find that window and
 * answer it. window polls Window.getWindows until a showing window of the wanted kind appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Settings dialog as the viewer opens it, and the viewer taking its changes. */
public class SettingsTest {

	static File home, dir, p1, p2;
	static Display d;

	@BeforeClass
	public static void start() throws Exception {
		home = Viewer.home("#port 0");
		dir = Files.createTempDirectory("set").toFile();
		p1 = Viewer.image(new File(dir, "pics/p1.png"), 30, 20);
		p2 = Viewer.image(new File(dir, "pics/p2.png"), 30, 20);
		d = Viewer.start(p1.getPath());
	}

	static Window window(String what, Predicate<Window> kind) throws Exception {
		// until only checks that a matching window exists; the window itself is then fetched in a
		// second pass on the event thread.
		Viewer.until(what, () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && kind.test(w)));
		return Viewer.edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && kind.test(w))
				.findFirst().get());
	}

	static Settings open() throws Exception {
		// Posted rather than waited for, because a modal dialog blocks its caller until it closes.
		EventQueue.invokeLater(() -> Display.runSettings(d));
		return (Settings) window("the Settings dialog", w -> w instanceof Settings);
	}

	@Test
	public void okWritesTheGlobalSettingsAndTheViewerAppliesThem() throws Exception {
		Settings s = open();
		Color windowed = Viewer.edt(() -> s.btnColor.getBackground());
		Viewer.edt(() -> {
			// Selecting index 2 twice and then 0 must still leave the colour button with the
			// colour it had for index 0.
			s.cboMode.setSelectedIndex(2);
			s.cboMode.setSelectedIndex(2);
			s.cboMode.setSelectedIndex(0);
		});
		assertEquals(windowed, Viewer.edt(() -> s.btnColor.getBackground()));
		Viewer.edt(() -> {
			s.chkBord.setSelected(false);
			s.btnColor.setBackground(Color.RED);
			s.btnOk.doClick();
		});
		// OK makes the viewer drop the border and take red as its background; the file stores red
		// as 16711680, the decimal form of 0xFF0000.
		Viewer.until("the viewer to apply the settings", () -> !d.im.hasBorder() && d.win.getBackground().equals(Color.RED));
		List<String> saved = Files.readAllLines(new File(home, ".settings.glr").toPath());
		assertTrue(saved.toString(), saved.containsAll(Arrays.asList("#noborder", "#color 16711680", "#port 0")));
	}

	/** Waits for the dialog whose content is of the given kind and returns that content. */
	static <T> T dialog(String what, Class<T> kind) throws Exception {
		// Matches a showing JDialog whose first content component is of the wanted class, such as
		// a JFileChooser or a JOptionPane.
		return kind.cast(((JDialog) window(what, w -> w instanceof JDialog
				&& kind.isInstance(((JDialog) w).getContentPane().getComponent(0)))).getContentPane().getComponent(0));
	}

	static void choose(File f) throws Exception {
		JFileChooser chooser = dialog("the file dialog", JFileChooser.class);
		Viewer.edt(() -> {
			chooser.setSelectedFile(f);
			// approveSelection closes the chooser as if the user had confirmed f.
			chooser.approveSelection();
		});
	}

	@Test
	public void savingTheCurrentGalleryWritesItFromItsNewPlaceAndOpensIt() throws Exception {
		Settings s = open();
		// Tab 1 is the current gallery.
		assertEquals("Current Gallery", Viewer.edt(() -> s.tabs.getTitleAt(1)));
		EventQueue.invokeLater(() -> s.btnSave.doClick());
		File saved = new File(dir, "lists/saved.glr");
		saved.getParentFile().mkdirs();
		choose(saved);
		// Saving rewrites the entries relative to the new file, so the text no longer starts with
		// the bare name p1.
		Viewer.until("the saved gallery", () -> saved.exists() && !s.txtCur.getText().startsWith("p1"));
		Viewer.edt(() -> s.btnOk.doClick());
		// With blank lines dropped, the file holds #fit and then each image relative to lists/,
		// one folder up.
		assertEquals(Arrays.asList("#fit", "../pics/p1.png", "../pics/p2.png"),
				Files.readAllLines(saved.toPath()).stream().filter(l -> !l.isEmpty()).collect(Collectors.toList()));
		// Waits until the viewer has taken the saved file as its gallery seed and finished
		// loading.
		Viewer.until("the viewer to open it", () -> saved.equals(Display.glry.seed) && d.loader == null && !d.busy);
		// Paths are normalized because they come from ../pics entries.
		assertEquals(Arrays.asList(p1.toPath(), p2.toPath()), Viewer.edt(() -> d.files.stream()
				.map(f -> f.toPath().normalize()).collect(Collectors.toList())));
		assertFalse(Viewer.edt(() -> s.isVisible()));
	}

	@Test
	public void aNewEntryFollowsTheSavedGalleryAndAFailedSaveKeepsTheDialog() throws Exception {
		Settings s = open();
		File other = new File(dir, "lists/deep/other.glr");
		other.getParentFile().mkdirs();
		EventQueue.invokeLater(() -> s.btnSave.doClick());
		choose(other);
		Viewer.until("the saved gallery", () -> other.exists());
		EventQueue.invokeLater(() -> s.btnAdd.doClick());
		choose(p2);
		// An entry added after saving to lists/deep is written relative to that folder, two levels
		// up.
		Viewer.until("the entry from the new place", () -> s.txtCur.getText().endsWith("\n../../pics/p2.png\n"));
		AtomicBoolean answered = new AtomicBoolean();
		// answered is set only once doClick returns, which happens after the prompts it raises are
		// closed.
		EventQueue.invokeLater(() -> {
			s.btnOk.doClick();
			answered.set(true);
		});
		JOptionPane ask = dialog("the save prompt", JOptionPane.class);
		Viewer.edt(() -> ask.setValue(JOptionPane.YES_OPTION));
		// Yes leads to a file dialog; a file in a folder that does not exist makes the save fail,
		// and the Settings dialog stays open.
		choose(new File(dir, "missing/x.glr"));
		Viewer.until("OK to end", answered::get);
		assertTrue(Viewer.edt(() -> s.isVisible()));
		Viewer.edt(() -> s.btnCancel.doClick());
	}
}
