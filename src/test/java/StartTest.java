/*
 * Starts the viewer on one image and checks the loaded file, a visible window, and a title made of
 * the name followed by a whole percentage in brackets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsOnAnImageWithItsScaleInTheTitle() throws Exception {
		Viewer.home("#port 0");
		File dir = Files.createTempDirectory("pics").toFile();
		File pic = Viewer.image(new File(dir, "start.png"), 300, 200);
		Display d = Viewer.start(pic.getPath());
		assertEquals(pic, Viewer.edt(() -> d.im.getFile()));
		assertTrue(Viewer.edt(() -> d.win.getTitle()).matches("start\\.png \\(\\d+%\\)"));
		assertTrue(Viewer.edt(() -> d.win.isVisible()));
	}
}
