/*
 * Draws a content component, an optional overlay and an image cursor, and can capture the pointer
 * so a virtual cursor keeps moving while oversized content is dragged or scrolled under it. When
 * the pointer can be polled, start launches a daemon loop that checks it about every 16 ms; during
 * capture the loop re-parks the real pointer with Robot at the centre of the visible area and
 * feeds the offset to go, otherwise it copies the pointer through set. The geometry lives in
 * shared volatile fields written inside synchronized methods, and reset, setContent and nudge keep
 * the content offset within the slack. Mode changes reach listeners later, on the event thread,
 * through CustomEvent.
 */
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.JComponent;

public class CursorPane extends JComponent implements CustomHandler<Integer>, MouseMotionListener, Runnable {

	/**
	 * Mode bits: MOVE drags oversized content with the cursor, SCRL scrolls it under a captured
	 * cursor, SCRB is both, LOCK stops release at the edges, and ALL masks all three.
	 */
	public static final int MOVE = 1;
	public static final int SCRL = 2;
	public static final int SCRB = 3;
	public static final int LOCK = 4;
	public static final int ALL = 7;

	/**
	 * Called from handleEvent on the event thread; the mode argument is the value in effect before
	 * the change, so getMode gives the new one.
	 */
	public interface Listener {
		void modeChanged(CursorPane source, int mode);
	}

	/**
	 * Null when a Robot cannot be created or the pointer cannot be polled; capture is then
	 * unavailable.
	 */
	private Robot robot;
	/**
	 * Custom cursor image; while it is set, the system cursor is the blank one and paint draws
	 * this image instead.
	 */
	private Image cursor;
	private Cursor blank;
	/**
	 * Where the cursor was last drawn, in content coordinates, so repaintCursor can clear that
	 * spot; null when nothing was drawn.
	 */
	private Point cpnt;
	/**
	 * Hotspot in x and y, and the area repainted around the cursor in width and height.
	 */
	private Rectangle cpos;
	private SubComponent content;
	private SubComponent overlay;
	private Composite comp;
	private LinkedList<Listener> listeners;

	/**
	 * Pixels: f* is the component's screen origin and size, s* the screen size, i* the content
	 * offset and size, c* the cursor in content coordinates, b* the slack fw - iw and fh - ih
	 * (negative when content is larger), p* the offset from the component origin to the centre of
	 * its on-screen part, m* the overlay box.
	 */
	private volatile int bx, by, cx, cy, ix, iy, iw, ih, fx, fy, fw, fh, mx, my, mw, mh, px, py, sw, sh;
	/**
	 * Fractional content offset, so scrolling in go can build up below one pixel before ix or iy
	 * changes.
	 */
	private volatile double vx, vy;
	private volatile boolean moved;
	private volatile boolean running;
	private volatile boolean showCursor;

	private volatile int mode = 0;

	public CursorPane() {

		// Initialize member variables
		cursor = null;
		cpnt = null;
		cpos = null;
		// Robot creation can throw, for example in a headless environment; the robot then stays
		// null and capture is disabled.
		try {
			robot = new Robot();
		}
		catch (Exception e) {
			robot = null;
		}
		// A 1x1 ARGB image that nothing draws into serves as the system cursor while the custom
		// image is shown.
		blank = getToolkit().createCustomCursor(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(), "");
		overlay = null;
		content = null;
		comp = AlphaComposite.SrcOver;

		// Initialize positions and sizes
		ix = iy = iw = ih = fx = fy = fw = fh = mx = my = mw = mh = px = py = sw = sh = bx = by = 0;

		// Initialize fractional image offsets
		vx = vy = 0;

		// Initialize cursor position
		cx = cy = -1;

		// Initialize change flags
		running = moved = false;
		showCursor = true;

		// Initialize listeners
		listeners = new LinkedList<Listener>();

		// Set listeners
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// A new size changes the slack and the visible span, so the geometry is recomputed
				// before repainting.
				reset();
				repaint();
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseExited(MouseEvent e) {
				// Capture ends here only when the reported exit point still lies inside the
				// bounds.
				if (isCaptured() && contains(e.getPoint())) {
					release();
				}
			}
		});

	}

	public void addListener(Listener l) {

		listeners.add(l);

	}

	public boolean canCapture() {

		return robot != null;

	}

	public int getMode() {

		return mode;

	}

	public SubComponent getContent() {

		return content;

	}

	public SubComponent getOverlay() {

		return overlay;

	}

	public Composite getCursorComposite() {

		return comp;

	}

	public void setCursorComposite(Composite c) {

		// Null is ignored, so paint never sets a null composite.
		if (c != null) {
			comp = c;
		}

	}

	/**
	 * Returns component coordinates by default: uncaptured, the real pointer minus the screen
	 * origin; captured, the virtual cursor. Passing the content or overlay shifts the point into
	 * that component's own coordinates; any other component leaves it unchanged.
	 */
	public synchronized Point getCursorPosition(SubComponent c) {

		Point cursorPosition;
		if (!isCaptured()) {
			cursorPosition = MouseInfo.getPointerInfo().getLocation();
			cursorPosition.translate(-fx, -fy);
		}
		else {
			cursorPosition = new Point(cx + ix, cy + iy);
		}
		if (c != null) {
			if (c == content) {
				cursorPosition.translate(-ix, -iy);
			}
			else if (c == overlay) {
				cursorPosition.translate(-mx, -my);
			}
		}
		return cursorPosition;

	}

	public boolean inFocusedWindow() {

		Container parent = getTopLevelAncestor();
		if (parent == null) {
			return false;
		}
		// True only when the window holding this pane is the active one; run ends capture
		// otherwise.
		return (KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow() == parent);

	}

	public boolean isCaptured() {

		// Captured means any bit other than MOVE is set: masked values 2 to 7 count, while 0 and 1
		// do not.
		return (mode & ALL) > MOVE;

	}

	public boolean isCursorVisible() {

		return showCursor;

	}

	public boolean isRunning() {

		return running;

	}

	public boolean mouseMoved() {

		return moved;

	}

	public void release() {

		// Modes above SCRB have LOCK set and keep only their MOVE bit; SCRL and SCRB drop to 0; 0
		// and MOVE stay as they are. For example 5 becomes 1 and 3 becomes 0.
		if (mode > SCRB) {
			setMode(mode & MOVE);
		}
		else if (mode > MOVE) {
			setMode(0);
		}

	}

	public void removeListener(Listener l) {

		listeners.remove(l);

	}

	/**
	 * Recomputes the screen geometry and re-places the content: content that fits is centred, and
	 * oversized content keeps its offset clamped into [bx, 0].
	 */
	public synchronized void reset() {

		// Window size and position
		if (isShowing()) {
			// The screen location is only available while showing; otherwise the previous fx and
			// fy remain.
			Point p = getLocationOnScreen();
			fx = p.x;
			fy = p.y;
		}
		fw = getWidth();
		fh = getHeight();
		Dimension screen = getToolkit().getScreenSize();
		sw = screen.width;
		sh = screen.height;

		// How much slack to use for panning around the center of the image
		px = (Math.min(fw, sw - fx) - Math.min(0, fx)) / 2;
		py = (Math.min(fh, sh - fy) - Math.min(0, fy)) / 2;

		// How much slack the image has in each direction
		bx = fw - iw;
		by = fh - ih;

		// Initialize image drawing position
		if (bx < 0) {
			vx = ix = bound(bx, ix, 0);
		}
		else {
			vx = ix = bx / 2;
		}
		if (by < 0) {
			vy = iy = bound(by, iy, 0);
		}
		else {
			vy = iy = by / 2;
		}
		if (content != null) {
			content.setPosition(ix, iy);
		}

	}

	public void setContent(SubComponent c) {

		setContent(c, false);

	}

	/**
	 * Swaps the content while keeping the cursor steady: the content point under the cursor is
	 * scaled by the size ratio through mult, and the overlay moves by however far the cursor's
	 * component position changed.
	 */
	public synchronized void setContent(SubComponent c, boolean pivot) {

		int oldiw, oldih;
		int newcx, newcy, newix, newiy;
		oldiw = iw;
		oldih = ih;
		// Pivoting needs a capture and a cursor inside the old content bounds; otherwise the
		// non-pivot branches run.
		pivot &= isCaptured() && cx >= 0 && cx <= oldiw && cy >= 0 && cy <= oldih;
		if (c == null) {
			iw = ih = 0;
		}
		else {
			iw = c.getWidth();
			ih = c.getHeight();
		}

		// Resample cursor position
		bx = fw - iw;
		by = fh - ih;
		// Content that fits is centred; with pivot the scaled cursor is clamped to the component,
		// otherwise the cursor keeps its component position clamped to [-1, fw].
		if (bx >= 0) {
			newix = bx / 2;
			if (pivot) {
				newcx = bound(-1 - newix, mult(cx, iw, oldiw), fw - newix);
			}
			else {
				newcx = bound(-1, cx + ix, fw) - newix;
			}
		}
		else {
			// For oversized content, pivot scales the cursor first and then picks the offset that
			// keeps it at the same component x. Example: iw 1000 to 2000, cx 500, ix -200, fw 800
			// gives newcx 1000 and newix bound(-1200, 300 - 1000, 0) = -700, so the cursor stays
			// at component x 300.
			if (pivot) {
				newcx = bound(-1, mult(cx, iw, oldiw), iw);
				newix = bound(bx, cx + ix - newcx, 0);
			}
			else {
				// Without pivot the offset is chosen first, and the cursor is then derived from it
				// and clamped to [-1, iw].
				newix = bound(bx, cx + ix - mult(cx, iw, oldiw), 0);
				newcx = bound(-1, cx + ix - newix, iw);
			}
		}
		// The overlay moves by the change in the cursor's component x.
		mx += newcx + newix - (cx + ix);
		ix = newix;
		vx = ix;
		cx = newcx;
		// The vertical axis repeats the horizontal steps with fh, ih and by.
		if (by >= 0) {
			newiy = by / 2;
			if (pivot) {
				newcy = bound(-1 - newiy, mult(cy, ih, oldih), fh - newiy);
			}
			else {
				newcy = bound(-1, cy + iy, fh) - newiy;
			}
		}
		else {
			if (pivot) {
				newcy = bound(-1, mult(cy, ih, oldih), ih);
				newiy = bound(by, cy + iy - newcy, 0);
			}
			else {
				newiy = bound(by, cy + iy - mult(cy, ih, oldih), 0);
				newcy = bound(-1, cy + iy - newiy, ih);
			}
		}
		my += newcy + newiy - (cy + iy);
		iy = newiy;
		vy = iy;
		cy = newcy;

		// Assign new content
		if (content != null) {
			// The previous content's owner is cleared before the new content is placed at the new
			// offset.
			content.setOwner(null);
		}
		if (overlay != null) {
			overlay.setPosition(mx, my);
		}
		if (c != null) {
			c.setPosition(ix, iy);
			c.setOwner(this);
		}
		content = c;
		if (isVisible()) {
			repaint();
		}

	}

	/**
	 * Leaving the custom image ends any capture; repaintCursor runs while cpos still holds the old
	 * hotspot, so the old image area is cleared, and only after that is cpos dropped.
	 */
	public void setCursor(Cursor cursor) {

		if (this.cursor != null) {
			release();
			this.cursor = null;
			showCursor = true;
			repaintCursor();
			cpos = null;
		}
		super.setCursor(cursor);

	}

	/**
	 * The rectangle gives the hotspot as x, y and the repaint area as width, height. A null origin
	 * keeps an existing cpos, which the five-argument overload relies on; with no cpos at all,
	 * hotspot 0, 0 and the image size are used, and getWidth(null) gives -1 while that size is
	 * still unknown.
	 */
	public void setCursor(Image img, Rectangle origin) {

		if (img != null) {
			super.setCursor(blank);
			if (origin != null) {
				cpos = new Rectangle(origin);
			}
			else if (cpos == null) {
				cpos = new Rectangle(0, 0, img.getWidth(null), img.getHeight(null));
			}
			cursor = img;
			repaintCursor();
		}
		else {
			setCursor((Cursor)null);
		}

	}

	public void setCursor(Image img, int width, int height, int xOrigin, int yOrigin) {

		if (img != null) {
			cpos = new Rectangle(xOrigin, yOrigin, width, height);
			setCursor(img, null);
		}
		else {
			setCursor((Cursor)null);
		}

	}

	public void setCursorVisible(boolean showCursor) {

		// Without a custom image the visibility flag is left alone.
		if (cursor == null) {
			return;
		}
		this.showCursor = showCursor;
		repaintCursor();

	}

	public synchronized void setMode(int mode) {

		// Without a custom cursor or a Robot only the MOVE bit survives, so capture cannot start.
		int newmode = (cursor == null || robot == null) ? mode & MOVE : mode & ALL;
		if (newmode == this.mode) {
			return;
		}
		int oldmode = this.mode;
		this.mode = newmode;
		// moved is cleared so that mouseMoved reports only movement made in the new mode.
		moved = false;
		// The old mode is posted, not the new one, and listeners run later on the event thread.
		CustomEvent.fire(this, oldmode);

	}

	/**
	 * Copies the overlay's position and size into mx, my, mw and mh; later moves change mx and my
	 * here and push them back through setPosition.
	 */
	public synchronized void setOverlay(SubComponent c) {

		if (overlay != null) {
			overlay.setOwner(null);
		}
		if (c != null) {
			c.setOwner(this);
			mw = c.getWidth();
			mh = c.getHeight();
			mx = c.getX();
			my = c.getY();
		}
		else {
			mw = mh = 0;
		}
		overlay = c;
		if (isVisible()) {
			repaint();
		}

	}

	/**
	 * A successful probe starts a daemon thread whose run sets running itself; a failed probe
	 * drops the Robot and follows mouse motion events instead, so capture stays off.
	 */
	public void start() {

		if (running) {
			return;
		}
		try {
			// Probe whether the pointer position can be polled
			MouseInfo.getPointerInfo().getLocation();
			Thread t = new Thread(this);
			t.setDaemon(true);
			t.start();
		}
		catch (Exception e) {
			// Fall back to mouse motion events without capturing
			robot = null;
			addMouseMotionListener(this);
			running = true;
		}

	}

	/**
	 * The polling loop keeps going while capture is held, so it can still return the real pointer
	 * when capture ends.
	 */
	public void stop() {

		running = false;
		removeMouseMotionListener(this);

	}

	// Main event loop
	public void run() {

		boolean wasCaptured;
		// Checking under the lock stops a second thread from start from running a second loop.
		synchronized (this) {
			if (running) {
				return;
			}
			running = true;
			wasCaptured = false;
		}
		while (running || wasCaptured) {
			// Losing window focus ends capture.
			if (isCaptured() && !inFocusedWindow()) {
				release();
			}
			if (wasCaptured != isCaptured()) {
				// The assignment flips wasCaptured and branches on its new value: on capture the
				// real pointer is parked at the visible centre and the virtual cursor starts where
				// the real pointer was; on release the real pointer moves to the virtual cursor's
				// screen position.
				if (wasCaptured = !wasCaptured) {
					Point pointerLoc = MouseInfo.getPointerInfo().getLocation();
					robot.mouseMove(fx + px, fy + py);
					set(pointerLoc.x - fx, pointerLoc.y - fy);
				}
				else {
					robot.mouseMove(ix + cx + fx, iy + cy + fy);
				}
			}
			else {
				Point pointerLoc;
				try {
					pointerLoc = getLocationOnScreen();
					// A moved window changes fx and fy, so the geometry is recomputed;
					// getLocationOnScreen throws when not showing, and the step is then skipped.
					if (pointerLoc.x != fx || pointerLoc.y != fy) {
						reset();
					}
				}
				catch (Exception e) {
				}
				pointerLoc = MouseInfo.getPointerInfo().getLocation();
				if (wasCaptured) {
					// Re-parking on every tick means go receives only the distance moved since the
					// last tick.
					robot.mouseMove(fx + px, fy + py);
					go(pointerLoc.x - (fx + px), pointerLoc.y - (fy + py));
					if ((mode & LOCK) == 0) {
						// Without LOCK, capture ends once the cursor passes a component edge that
						// has screen space beyond it, such as the left edge while fx > 0.
						if ((fx > 0 && cx < -ix) || (fx + fw < sw && cx + ix >= fw) || (fy > 0 && cy < -iy) || (fy + fh < sh && cy + iy >= fh)) {
							release();
						}
					}
				}
				else {
					set(pointerLoc.x - fx, pointerLoc.y - fy);
				}
			}
			try {
				// Polls roughly 60 times a second.
				Thread.sleep(16);
			}
			catch (Exception e) {
			}
		}

	}

	// Clamp v to the interval [lo, hi]
	double bound(double lo, double v, double hi) {

		if (v < lo) {
			return lo;
		}
		if (v > hi) {
			return hi;
		}
		return v;

	}

	// Clamp v to the interval [lo, hi]
	int bound(int lo, int v, int hi) {

		if (v < lo) {
			return lo;
		}
		if (v > hi) {
			return hi;
		}
		return v;

	}

	/**
	 * Applies a captured pointer delta per axis: the cursor moves freely when the content fits or
	 * neither MOVE nor SCRL is set; MOVE alone drags oversized content along; SCRL scrolls it
	 * through vx.
	 */
	synchronized void go(int dx, int dy) {

		boolean doMove, fullRepaint;
		doMove = fullRepaint = false;
		if (dx != 0) {
			if (bx >= 0 || (mode & SCRB) == 0) {
				// Clamps from one pixel left of the screen's left edge to its right edge, in
				// content coordinates.
				cx = bound(-(fx + ix + 1), cx + dx, sw - (fx + ix));
			}
			else if ((mode & SCRL) == 0) {
				fullRepaint = true;
				int oldix = ix;
				// The offset follows the cursor, so the content point under it stays fixed until
				// the offset reaches 0 or bx. Example: ix -100, bx -400, dx 30 gives ix -70 with
				// cx unchanged.
				ix = bound(bx, dx + ix, 0);
				cx = bound(-1, cx + dx + oldix - ix, iw);
				vx = ix;
			}
			else if (px > 0) {
				fullRepaint = true;
				cx = bound(-1, cx + dx, iw);
				// cx + vx is the cursor's component x. Moving away from px, the content scrolls by
				// the full delta and the cursor holds still on screen; moving back, the scroll
				// shrinks toward the far edge. Example: px 400, fw 800, cursor at 700, dx -10
				// gives vx += -10 * (700 - 800) / 400 = 2.5.
				if ((cx + vx < px) == (dx < 0)) {
					vx -= dx;
				}
				else if (dx < 0) {
					vx += dx * (cx + vx - fw) / px;
				}
				else {
					vx -= dx * (cx + vx) / px;
				}
				vx = bound(bx, vx, 0);
				int oldix = ix;
				ix = (int)Math.round(vx);
				// The overlay scrolls along with the content only when both bits are set.
				if ((mode & SCRB) == SCRB) {
					mx += ix - oldix;
				}
			}
			doMove = true;
		}
		if (dy != 0) {
			// The vertical axis mirrors the horizontal one with fy, fh, sh, by, py and ih.
			if (by >= 0 || (mode & SCRB) == 0) {
				cy = bound(-(fy + iy + 1), cy + dy, sh - (fy + iy));
			}
			else if ((mode & SCRL) == 0) {
				fullRepaint = true;
				int oldiy = iy;
				iy = bound(by, dy + iy, 0);
				cy = bound(-1, cy + dy + oldiy - iy, ih);
				vy = iy;
			}
			else if (py > 0) {
				fullRepaint = true;
				cy = bound(-1, cy + dy, ih);
				if ((cy + vy < py) == (dy < 0)) {
					vy -= dy;
				}
				else if (dy < 0) {
					vy += dy * (cy + vy - fh) / py;
				}
				else {
					vy -= dy * (cy + vy) / py;
				}
				vy = bound(by, vy, 0);
				int oldiy = iy;
				iy = (int)Math.round(vy);
				if ((mode & SCRB) == SCRB) {
					my += iy - oldiy;
				}
			}
			doMove = true;
		}
		if (!doMove) {
			return;
		}
		// Moving the content or overlay needs a full repaint; a cursor-only move repaints just the
		// old and new cursor areas.
		if (fullRepaint) {
			if (content != null) {
				content.setPosition(ix, iy);
			}
			if (overlay != null) {
				overlay.setPosition(mx, my);
			}
			repaint();
		}
		else {
			repaintCursor();
		}
		moved = true;

	}

	/**
	 * Runs on the event thread from CustomEvent.dispatch, carrying the mode from before the
	 * change.
	 */
	public void handleEvent(CustomEvent<Integer> event) {

		for (Listener listener : listeners) {
			listener.modeChanged(this, event.getData().intValue());
		}

	}

	/**
	 * Only the cursor image is tracked; returning false for any other image tells that image to
	 * stop sending updates.
	 */
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {

		if (cursor == null || !cursor.equals(img)) {
			return false;
		}
		return super.imageUpdate(img, flags, x, y, w, h);

	}

	public void mouseDragged(MouseEvent e) {

		mouseMoved(e);

	}

	/**
	 * Registered only on the fallback path without polling; the position comes straight from the
	 * event.
	 */
	public void mouseMoved(MouseEvent e) {

		if (!running) {
			return;
		}
		try {
			Point pointerLoc = getLocationOnScreen();
			if (pointerLoc.x != fx || pointerLoc.y != fy) {
				reset();
			}
		}
		catch (Exception ex) {
		}
		set(e.getX(), e.getY());

	}

	/**
	 * Scales v by num / den and rounds; a zero num or den leaves v unscaled, so mult(500, 2000,
	 * 1000) is 1000 but mult(500, 0, 1000) is 500.
	 */
	int mult(double v, double num, double den) {

		v *= (num == 0) || (den == 0) ? 1 : num / den;
		return (int)Math.round(v);

	}

	/**
	 * Scrolls oversized content opposite to the delta while moving the cursor by it, so the cursor
	 * keeps its component position until the offset is clamped; the cursor is then clamped to the
	 * component. The local moved shadows the field, which is set through this.moved at the end.
	 */
	synchronized void nudge(int dx, int dy) {

		boolean moved = false;
		if (dx != 0) {
			if (bx < 0) {
				vx = ix = bound(bx, ix - dx, 0);
			}
			cx = bound(-1 - ix, cx + dx, fw - ix);
			moved = true;
		}
		if (dy != 0) {
			if (by < 0) {
				vy = iy = bound(by, iy - dy, 0);
			}
			cy = bound(-1 - iy, cy + dy, fh - iy);
			moved = true;
		}
		if (!moved) {
			return;
		}
		if (content != null) {
			content.setPosition(ix, iy);
		}
		repaint();
		this.moved = true;

	}

	/**
	 * Paints background, content, cursor and overlay in that order, so the overlay covers the
	 * cursor; the cursor is placed relative to the content's reported position, or to ix, iy when
	 * there is no content.
	 */
	public void paint(Graphics g) {

		Graphics2D g2d = (Graphics2D)g;
		Rectangle clip = new Rectangle(getSize());
		g2d.setBackground(getBackground());
		g2d.clearRect(0, 0, clip.width, clip.height);
		Point origin = new Point(ix, iy);
		if (content != null) {
			origin = content.getPosition();
			Graphics contentGraphics = g2d.create();
			contentGraphics.translate(origin.x, origin.y);
			content.paint(contentGraphics);
			contentGraphics.dispose();
		}
		// Outside capture the cursor is drawn only while it lies inside the component; cpnt
		// records the drawn spot for repaintCursor.
		if (showCursor && cursor != null && (isCaptured() || clip.contains(cx + origin.x, cy + origin.y))) {
			this.cpnt = new Point(cx, cy);
			// The composite is reset afterwards so the overlay paints with SrcOver.
			g2d.setComposite(comp);
			g2d.drawImage(cursor, cpnt.x + origin.x - cpos.x, cpnt.y + origin.y - cpos.y, this);
			g2d.setComposite(AlphaComposite.SrcOver);
		}
		else {
			cpnt = null;
		}
		if (overlay != null) {
			origin = overlay.getPosition();
			Graphics overlayGraphics = g2d.create();
			overlayGraphics.translate(origin.x, origin.y);
			overlay.paint(overlayGraphics);
			overlayGraphics.dispose();
		}

	}

	/**
	 * Requests a repaint of the last drawn cursor area and of the area at the current position,
	 * each offset by the hotspot; without cpos only a 1x1 area at the corner is requested.
	 */
	void repaintCursor() {

		if (cpos != null) {
			Point origin = new Point(ix, iy);
			if (content != null) {
				origin = content.getPosition();
			}
			if (this.cpnt != null) {
				repaint(cpnt.x + origin.x - cpos.x, cpnt.y + origin.y - cpos.y, cpos.width, cpos.height);
			}
			repaint(cx + origin.x - cpos.x, cy + origin.y - cpos.y, cpos.width, cpos.height);
		}
		else {
			repaint(0, 0, 1, 1);
		}

	}

	/**
	 * Sets the cursor from a component point. With MOVE and oversized content the offset becomes x
	 * - cx, dragging the content so the same point stays under the cursor: cx 300, ix -100, x 250
	 * gives ix -50 and cx 300.
	 */
	synchronized void set(int x, int y) {

		boolean doMove, fullRepaint;
		doMove = fullRepaint = false;
		if (x != cx + ix) {
			if ((mode & MOVE) == MOVE && bx < 0) {
				fullRepaint = true;
				vx = ix = bound(bx, x - cx, 0);
			}
			cx = x - ix;
			doMove = true;
		}
		if (y != cy + iy) {
			if ((mode & MOVE) == MOVE && by < 0) {
				fullRepaint = true;
				vy = iy = bound(by, y - cy, 0);
			}
			cy = y - iy;
			doMove = true;
		}
		if (!doMove) {
			return;
		}
		if (fullRepaint) {
			if (content != null) {
				content.setPosition(ix, iy);
			}
			repaint();
		}
		else {
			repaintCursor();
		}
		moved = true;

	}

}
