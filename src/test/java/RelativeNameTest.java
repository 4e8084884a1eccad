import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Runs in the build's cwd folder, which the surefire configuration makes the working directory. */
public class RelativeNameTest {

	@Test
	public void aNameWithoutFolderShowsThatImageAndBrowsesItsFolder() throws Exception {
		Viewer.home("#port 0");
		File cwd = new File("").getAbsoluteFile();
		for (File f : cwd.listFiles()) f.delete();
		Viewer.image(new File(cwd, "rel0.png"), 300, 200);
		Viewer.image(new File(cwd, "rel1.png"), 300, 200);
		Display d = Viewer.start("rel1.png");
		assertEquals(new File(cwd, "rel1.png"), Viewer.edt(() -> d.im.getFile()));
		Viewer.edt(() -> d.loadNext(true));
		Viewer.shown("rel0.png");
	}
}
