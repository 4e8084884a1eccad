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
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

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
		Viewer.until(what, () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && kind.test(w)));
		return Viewer.edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && kind.test(w))
				.findFirst().get());
	}

	static Settings open() throws Exception {
		EventQueue.invokeLater(() -> Display.runSettings(d));
		return (Settings) window("the Settings dialog", w -> w instanceof Settings);
	}

	@Test
	public void okWritesTheGlobalSettingsAndTheViewerAppliesThem() throws Exception {
		Settings s = open();
		Viewer.edt(() -> {
			s.chkBord.setSelected(false);
			s.btnColor.setBackground(Color.RED);
			s.btnOk.doClick();
		});
		Viewer.until("the viewer to apply the settings", () -> !d.im.hasBorder() && d.win.getBackground().equals(Color.RED));
		List<String> saved = Files.readAllLines(new File(home, ".settings.glr").toPath());
		assertTrue(saved.toString(), saved.containsAll(Arrays.asList("#noborder", "#color 16711680", "#port 0")));
	}

	@Test
	public void savingTheCurrentGalleryWritesItFromItsNewPlaceAndOpensIt() throws Exception {
		Settings s = open();
		assertEquals("Current Gallery", Viewer.edt(() -> s.tabs.getTitleAt(1)));
		EventQueue.invokeLater(() -> s.btnSave.doClick());
		JFileChooser chooser = (JFileChooser) ((JDialog) window("the save dialog", w -> w instanceof JDialog
				&& ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser)).getContentPane().getComponent(0);
		File saved = new File(dir, "lists/saved.glr");
		saved.getParentFile().mkdirs();
		Viewer.edt(() -> {
			chooser.setSelectedFile(saved);
			chooser.approveSelection();
		});
		Viewer.until("the saved gallery", () -> saved.exists() && !s.txtCur.getText().startsWith("p1"));
		Viewer.edt(() -> s.btnOk.doClick());
		assertEquals(Arrays.asList("#fit", "../pics/p1.png", "../pics/p2.png"),
				Files.readAllLines(saved.toPath()).stream().filter(l -> !l.isEmpty()).collect(Collectors.toList()));
		Viewer.until("the viewer to open it", () -> saved.equals(Display.glry.seed) && d.loader == null && !d.busy);
		assertEquals(Arrays.asList(p1.toPath(), p2.toPath()), Viewer.edt(() -> d.files.stream()
				.map(f -> f.toPath().normalize()).collect(Collectors.toList())));
		assertFalse(Viewer.edt(() -> s.isVisible()));
	}
}
