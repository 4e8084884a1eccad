/*
 * Runs one shared viewer, started on a temporary folder tree, and drives it through Display's own
 * methods and its menu items. After each action it waits until the title names the expected image.
 * The tests share the static Display and Display.glry, so tests that change noXP or maxPixels set
 * them again before they end. Covered here are browsing and return, folder order, zoom modes, key
 * panning, the mouse button strip, fullscreen and the menu bar, unreadable files and smooth
 * scaling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the viewer does, driven through Display's own methods on one viewer. */
public class DisplayTest {

	/**
	 * a, b and c share the browse folder, so browsing cycles through exactly three images. big and
	 * small each sit alone in a folder, and the tests treat them as larger and smaller than the
	 * window.
	 */
	static File dir, a, b, c, big, small;
	static Display d;

	@BeforeClass
	public static void start() throws Exception {
		// Home must be set before the viewer starts so that it finds this settings file.
		Viewer.home("#port 0");
		dir = Files.createTempDirectory("pics").toFile();
		a = Viewer.image(new File(dir, "browse/a.png"), 300, 200);
		b = Viewer.image(new File(dir, "browse/b.png"), 300, 200);
		c = Viewer.image(new File(dir, "browse/c.png"), 300, 200);
		big = Viewer.image(new File(dir, "big/big.png"), 2000, 1500);
		small = Viewer.image(new File(dir, "small/small.png"), 100, 80);
		d = Viewer.start(a.getPath());
	}

	/**
	 * Shows f on the event thread, then waits until the title names f with a scale, so the next
	 * step sees the image loaded.
	 */
	static void show(File f) throws Exception {
		Viewer.edt(() -> d.show(f));
		Viewer.shown(f.getName());
	}

	/**
	 * Like show, but runs any browse action and waits for the image it should lead to.
	 */
	static void step(Runnable action, File expected) throws Exception {
		Viewer.edt(action);
		Viewer.shown(expected.getName());
	}

	static double scale() throws Exception {
		return Viewer.edt(() -> d.im.show.scale);
	}

	static String percent() throws Exception {
		// Takes the number out of "(NN%)" at the end of the title; "big.png (38%)" gives "38". A
		// title without that part comes back whole.
		return Viewer.edt(() -> d.win.getTitle().replaceAll(".*\\((\\d+)%\\)", "$1"));
	}

	@Test
	public void browsingWrapsRandomSkipsCurrentAndLastAndReturnGoesBack() throws Exception {
		show(a);
		step(() -> d.loadNext(true), b);
		step(() -> d.loadNext(true), c);
		// Three files in one folder wrap around: next from c gives a, and previous from a gives c.
		step(() -> d.loadNext(true), a);
		step(() -> d.loadNext(false), c);
		// From c, the test expects b, because random skips c, the current image, and a, the one
		// shown just before.
		step(() -> d.loadRandom(), b);
		// Return goes back to the image shown before b, which is c.
		Viewer.menu("Return to last image");
		Viewer.shown("c.png");
	}

	@Test
	public void folderOrderIsNaturalAndPlainWithNoXp() throws Exception {
		File nine = Viewer.image(new File(dir, "order/img9.png"), 30, 20);
		File ten = Viewer.image(new File(dir, "order/img10.png"), 30, 20);
		show(ten);
		assertEquals(Arrays.asList(nine, ten), Viewer.edt(() -> d.files));
		Viewer.edt(() -> {
			// With noXP set, a fresh load gives plain string order, in which "img10" sorts before
			// "img9".
			Display.glry.noXP = true;
			d.loaded = false;
			d.load(ten, true);
		});
		// The reload ends later, so the test polls until the new order is in place and busy is
		// off.
		Viewer.until("the plain order", () -> d.files.equals(Arrays.asList(ten, nine)) && !d.busy);
		Display.glry.noXP = false;
	}

	@Test
	public void zoomStepsFullViewFitAndToggle() throws Exception {
		show(big);
		Viewer.menu("Fit in window");
		double fit = scale();
		assertTrue(fit < 1);
		// The title rounds the scale to a whole percent; a fit of 0.376 shows "38".
		assertEquals(Math.round(fit * 100) + "", percent());
		Viewer.menu("Zoom in");
		// Zoom in multiplies the scale by scaleBy and zoom out divides it back, so a small
		// tolerance is allowed.
		assertEquals(fit * d.im.scaleBy, scale(), 1e-9);
		Viewer.menu("Zoom out");
		assertEquals(fit, scale(), 1e-9);
		Viewer.menu("Full view");
		assertEquals("100", percent());
		Viewer.menu("Fit in window");
		assertEquals(fit, scale(), 1e-9);
		// Toggling switches between 1.0 and the scale shown before, here the fit scale.
		Viewer.menu("Toggle full view");
		assertEquals(1.0, scale(), 0);
		Viewer.menu("Toggle full view");
		assertEquals(fit, scale(), 1e-9);
		show(small);
		Viewer.menu("Fit in window");
		// Fit does not enlarge an image smaller than the window, so the scale stays 1.0.
		assertEquals(1.0, scale(), 0);
		assertEquals("100", percent());
	}

	/**
	 * Builds a key event on the window and hands it to Display's key handlers on the event thread;
	 * both press and release are sent, since a pan runs until the release.
	 */
	static void key(int id, int code) throws Exception {
		KeyEvent ke = new KeyEvent(d.win, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
		Viewer.edt(() -> {
			if (id == KeyEvent.KEY_PRESSED) d.keyPressed(ke);
			else d.keyReleased(ke);
		});
	}

	/**
	 * Holds the key until the edge is reached and then releases it. It waits for the move timer to
	 * stop and checks the edge once more, so a view that drifts after the release fails.
	 */
	static void panTo(int code, String edge, java.util.concurrent.Callable<Boolean> atEdge) throws Exception {
		key(KeyEvent.KEY_PRESSED, code);
		Viewer.until("the image at its " + edge + " edge", atEdge);
		key(KeyEvent.KEY_RELEASED, code);
		Viewer.until("the pan to stop", () -> !d.move.isRunning());
		assertTrue(edge, Viewer.edt(atEdge));
	}

	@Test
	public void arrowKeysPanALargeImageAndStopAtItsEdges() throws Exception {
		show(big);
		Viewer.menu("Full view");
		// At the right edge, the view's x is the pane width minus the image width, which is
		// negative for an image wider than the pane.
		panTo(KeyEvent.VK_RIGHT, "right", () -> d.im.show.getX() == d.w.getWidth() - d.im.show.getWidth());
		panTo(KeyEvent.VK_LEFT, "left", () -> d.im.show.getX() == 0);
		panTo(KeyEvent.VK_DOWN, "bottom", () -> d.im.show.getY() == d.w.getHeight() - d.im.show.getHeight());
	}

	/**
	 * The press carries the button's down mask plus any shift, and the release carries only shift;
	 * both are at (50, 50) with the same time, making one click.
	 */
	static void click(int button, int mask, int shift) throws Exception {
		long now = System.currentTimeMillis();
		Viewer.edt(() -> {
			d.mousePressed(new MouseEvent(d.w, MouseEvent.MOUSE_PRESSED, now, mask | shift, 50, 50, 1, false, button));
			d.mouseReleased(new MouseEvent(d.w, MouseEvent.MOUSE_RELEASED, now, shift, 50, 50, 1, false, button));
		});
	}

	@Test
	public void mouseButtonStripRunsTheButtonUnderTheCursor() throws Exception {
		int left = MouseEvent.BUTTON1, middle = MouseEvent.BUTTON2, right = MouseEvent.BUTTON3;
		int leftDn = InputEvent.BUTTON1_DOWN_MASK, middleDn = InputEvent.BUTTON2_DOWN_MASK;
		int rightDn = InputEvent.BUTTON3_DOWN_MASK, shift = InputEvent.SHIFT_DOWN_MASK;
		show(big);
		Viewer.menu("Fit in window");
		// A middle click on a fitted image gives 100%.
		click(middle, middleDn, 0);
		assertEquals(1.0, scale(), 0);
		show(a);
		click(left, leftDn, 0);
		Viewer.shown("b.png");
		click(right, rightDn, 0);
		Viewer.shown("a.png");
		// With shift held, right moves from a to b, left then moves from b to c, and middle
		// toggles fullscreen.
		click(right, rightDn, shift);
		Viewer.shown("b.png");
		click(left, leftDn, shift);
		Viewer.shown("c.png");
		click(middle, middleDn, shift);
		assertTrue(Viewer.edt(() -> d.fullscreen));
		click(middle, middleDn, shift);
		assertFalse(Viewer.edt(() -> d.fullscreen));
	}

	@Test
	public void fullscreenAndMenuBarTurnOnAndOff() throws Exception {
		Viewer.menu("Enter fullscreen mode");
		// The fullscreen frame shows and the normal window hides, and the image pane d.w moves
		// into the frame that is showing.
		Viewer.until("fullscreen", () -> d.full.isVisible() && !d.win.isVisible());
		assertSame(d.full, Viewer.edt(() -> SwingUtilities.getWindowAncestor(d.w)));
		// The shared settings record the mode in windowState: 2 in fullscreen, 0 after leaving it.
		assertEquals(2, Display.glry.windowState);
		Viewer.menu("Enter fullscreen mode");
		Viewer.until("the window", () -> d.win.isVisible() && !d.full.isVisible());
		assertSame(d.win, Viewer.edt(() -> SwingUtilities.getWindowAncestor(d.w)));
		assertEquals(0, Display.glry.windowState);
		Viewer.menu("Hide menu bar");
		// Hiding the menu bar clears both the bar's visibility and visMenu; the second click sets
		// both again.
		assertFalse(Viewer.edt(() -> d.menu.isVisible() || d.visMenu));
		Viewer.menu("Hide menu bar");
		assertTrue(Viewer.edt(() -> d.menu.isVisible() && d.visMenu));
	}

	@Test
	public void aFileThatIsNoImageShowsTheErrorPaneAndNextSkipsOn() throws Exception {
		// The file has a .png name but holds text, so it cannot be decoded as an image.
		File bad = Viewer.write(new File(dir, "broken/bad.png"), "no image");
		File good = Viewer.image(new File(dir, "broken/good.png"), 30, 20);
		Viewer.edt(() -> d.show(bad));
		// The error pane is Display itself set as the pane's content, and the title then has the
		// name only, with no scale.
		Viewer.until("the error pane", () -> d.w.getContent() == d && !d.busy);
		assertEquals("bad.png", Viewer.edt(() -> d.win.getTitle()));
		step(() -> d.loadNext(true), good);
		assertTrue(bad.delete());
		// After bad is deleted, next from good lands on good again, and the list holds only good.
		step(() -> d.loadNext(true), good);
		assertEquals(Arrays.asList(good), Viewer.edt(() -> d.files));
	}

	@Test
	public void smoothScalingReplacesAViewOnlyBelowTheThreshold() throws Exception {
		show(big);
		Viewer.menu("Fit in window");
		// The smoothed view arrives later, so the test waits for the flag before checking that the
		// shown image is no longer base.
		Viewer.until("the smoothed view", () -> d.im.show.smooth);
		assertNotSame(d.im.base, Viewer.edt(() -> d.im.show.img));
		// At scale 1 the 2000x1500 view has 3,000,000 pixels, far above a maxPixels of 1000, so
		// updateSettings must drop the scaler and clear smooth.
		Viewer.edt(() -> {
			d.im.zoom(1);
			Display.glry.maxPixels = 1000;
			Display.updateSettings(d.im, Display.glry);
		});
		assertNull(Viewer.edt(() -> d.im.show.scaler));
		assertFalse(Viewer.edt(() -> d.im.show.smooth));
		Viewer.edt(() -> {
			// Puts the limit back for the tests that follow.
			Display.glry.maxPixels = 8000000;
			Display.updateSettings(d.im, Display.glry);
		});
	}
}
