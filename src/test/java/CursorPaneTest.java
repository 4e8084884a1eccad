/*
 * Checks how CursorPane places its content: content larger than the pane is held so it keeps
 * covering the pane, and smaller content is centred and stays put when nudged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CursorPaneTest {

	static SubComponent content(int width, int height) {
		SubComponent c = new SubComponent() {
		};
		c.setSize(width, height);
		return c;
	}

	@Test
	public void panningKeepsLargeContentOverThePaneAndCentresSmallContent() throws Exception {
		Viewer.edt(() -> {
			CursorPane pane = new CursorPane();
			pane.setSize(200, 100);
			pane.reset();
			SubComponent big = content(400, 300);
			pane.setContent(big);
			pane.nudge(1000, 1000);
			// With a 200x100 pane and 400x300 content, the lowest offset is 200 - 400 = -200 on x
			// and 100 - 300 = -200 on y.
			assertEquals(-200, big.getX());
			assertEquals(-200, big.getY());
			pane.nudge(-1000, -1000);
			assertEquals(0, big.getX());
			assertEquals(0, big.getY());
			pane.setMode(CursorPane.MOVE);
			pane.set(-10000, 0);
			assertEquals(-200, big.getX());
			pane.set(10000, 0);
			assertEquals(0, big.getX());
			SubComponent small = content(50, 40);
			pane.setContent(small);
			// Centred: (200 - 50) / 2 = 75 and (100 - 40) / 2 = 30.
			assertEquals(75, small.getX());
			assertEquals(30, small.getY());
			pane.nudge(1000, -1000);
			assertEquals(75, small.getX());
			assertEquals(30, small.getY());
		});
	}
}
