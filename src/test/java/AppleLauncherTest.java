/*
 * Drives the viewer through MacHost as if macOS had opened an image from the Finder. It then
 * checks which file is shown and that Display reports running on a Mac.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AppleLauncherTest {

	@Test
	public void aFinderFileEventShowsThatImage() throws Exception {
		Viewer.home("#port 0");
		File pic = Viewer.image(new File(Files.createTempDirectory("pics").toFile(), "mac.png"), 300, 200);
		// Set before MacHost.main so that its read loop sees this single line, queues it as an
		// open-file event and returns at the end of input.
		System.setIn(new ByteArrayInputStream(("file " + pic.getPath() + "\n").getBytes()));
		MacHost.main(new String[0]);
		Viewer.until("the viewer to start", () -> Display.instance != null && Display.instance.init);
		Viewer.shown("mac.png");
		assertTrue(Display.MAC);
		assertEquals(pic, Viewer.edt(() -> Display.instance.im.getFile()));
	}
}
