import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** Test helpers: a temporary home and files, the event thread, and polling with a time limit. */
class Viewer {

	/** Makes a temporary user.home whose .settings.glr holds the given lines. */
	static File home(String... settings) throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		write(new File(home, ".settings.glr"), settings);
		return home;
	}

	static File write(File f, String... lines) throws Exception {
		f.getAbsoluteFile().getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			for (String line : lines) w.write(line + "\n");
		}
		return f;
	}

	static File image(File f, int width, int height) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		f.getAbsoluteFile().getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
		return f;
	}

	static <T> T edt(Callable<T> code) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(code.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) throw error.get();
		return result.get();
	}

	static void edt(Runnable code) throws Exception {
		SwingUtilities.invokeAndWait(code);
	}

	static void until(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!edt(condition)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** Starts the viewer as its command line does and waits until its first image is shown. */
	static Display start(String... args) throws Exception {
		Display.main(args);
		until("the viewer to start", () -> Display.instance != null && Display.instance.init);
		if (args.length > 0 && !Gallery.isGallery(new File(args[0]))) shown(new File(args[0]).getName());
		return Display.instance;
	}

	/** Waits until the named image is loaded and its scale is in the title. */
	static void shown(String name) throws Exception {
		Display d = Display.instance;
		until(name + " to show", () -> !d.busy && d.win.getTitle().startsWith(name + " ("));
	}

	/** Clicks the menu item with the given text, as the menu bar or its accelerator does. */
	static void menu(String text) throws Exception {
		edt(() -> {
			for (int m = 0; m < Display.instance.menu.getMenuCount(); m++) {
				JMenu menu = Display.instance.menu.getMenu(m);
				for (int i = 0; i < menu.getItemCount(); i++) {
					JMenuItem item = menu.getItem(i);
					if (item != null && item.getText().equals(text)) {
						item.doClick(0);
						return;
					}
				}
			}
			throw new AssertionError("no menu item " + text);
		});
	}
}
