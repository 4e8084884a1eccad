/*
 * Exercises Gallery: reading .glr lists of paths, wildcards and # commands, working out relative
 * paths, and saving settings on exit. Each test writes under one temporary folder. list rewrites
 * the same cmds.glr, points the Gallery's seed at it and calls it, so one Gallery can be read
 * several times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Opening .glr galleries, their commands and paths, and keeping the window state on exit. */
public class GalleryTest {

	static File home, dir;

	@BeforeClass
	public static void setUp() throws Exception {
		// The home settings hold #color 255 and #noborder so that the exit test can check they are
		// written back.
		home = Viewer.home("#port 0", "#color 255", "#noborder");
		dir = Files.createTempDirectory("glr").toFile();
	}

	static File pic(String path) throws Exception {
		return Viewer.image(new File(dir, path), 30, 20);
	}

	static Gallery list(Gallery g, String... lines) throws Exception {
		g.seed = Viewer.write(new File(dir, "g/cmds.glr"), lines);
		g.call();
		return g;
	}

	@Test
	public void theViewerOpensAGalleryOfPatterns() throws Exception {
		// The expected files follow the order of the list's lines rather than the order on disk.
		List<File> expected = Arrays.asList(pic("g/one/x1.png"), pic("g/one/x2.png"), pic("g/tree/sub/s.png"),
				pic("g/tree/t.png"), pic("abs/abs.png"), pic("g/tree/sub/deeper/d.png"));
		// y1.png is made so that one/x*.png has a file to leave out; the comment line adds
		// nothing.
		pic("g/one/y1.png");
		File glr = Viewer.write(new File(dir, "g/list.glr"), "# a comment", "one/x*.png", "tree/**",
				new File(dir, "abs/abs.png").getAbsolutePath(), "tree/sub/deeper/*");
		Display d = Viewer.start(glr.getPath());
		Viewer.shown("x1.png");
		assertEquals(expected, Viewer.edt(() -> d.files));
	}

	@Test
	public void commandsSetTheGallerysOptions() throws Exception {
		Gallery g = list(new Gallery(), "#rand", "#full", "#color 255", "#screen 65280", "#max 5000", "#noscroll",
				"#noborder", "#nomenu", "#noxp", "#root /srv/pics", "#port 4000", "#win 3");
		// #full clears fitScale, and #fit in the next listing sets it again.
		assertTrue(g.random && !g.fitScale && !g.autoScroll && g.hideBorder && g.hideMenu && g.noXP);
		assertEquals(new Color(255), g.bg);
		assertEquals(new Color(65280), g.fbg);
		assertEquals(5000, g.maxPixels);
		assertEquals(new File("/srv/pics"), g.root);
		assertEquals(4000, g.port);
		assertEquals(3, g.windowState);
		list(g, "#fit", "#max 999999999");
		assertTrue(g.fitScale);
		// A second listing on the same Gallery: #rand does not carry over, and #max is held to
		// Gallery.MAX, while 0 or a large negative number gives -Gallery.MAX.
		assertFalse("#rand holds for one listing", g.random);
		assertEquals(Gallery.MAX, g.maxPixels);
		assertEquals(-Gallery.MAX, list(g, "#max -999999999").maxPixels);
		assertEquals(-Gallery.MAX, list(g, "#max 0").maxPixels);
	}

	@Test
	public void wildcardsMatchWholeNamesWithoutOverlap() throws Exception {
		List<File> expected = Arrays.asList(pic("g/w/aba.png"), pic("g/w/b1c.png"));
		pic("g/w/a.png");
		pic("g/w/c.png");
		// No two parts of a pattern share a character: a*a needs two a's, so aba matches and a.png
		// does not, and c.png has no 1 for *1**c.
		assertEquals(expected, list(new Gallery(), "w/a*a.png", "w/*1**c.png").files);
	}

	@Test
	public void relativePathsClimbFromTheRoot() throws Exception {
		File root = new File(dir, "r/a/b");
		root.mkdirs();
		String base = Gallery.getUnixPath(dir);
		// From r/a/b, r/a/c/x.jpg is one level up and then into c; a path with .. in it gives the
		// same result, and a .glr file as root stands for its folder.
		assertEquals("../c/x.jpg", Gallery.getRelativePath(root, new File(dir, "r/a/c/x.jpg")));
		assertEquals("../c/x.jpg", Gallery.getRelativePath(root, new File(dir, "r/a/b/../c/x.jpg")));
		assertEquals("p.png", Gallery.getRelativePath(new File(root, "list.glr"), new File(root, "p.png")));
		// A name starting with # gets ./ in front, so a line holding it does not begin with the
		// sign of a command or comment.
		assertEquals("./#1.png", Gallery.getRelativePath(root, new File(root, "#1.png")));
		// With no root, the absolute path comes back in Unix form.
		assertEquals(base + "/r/x.png", Gallery.getRelativePath(null, new File(dir, "r/x.png")));
	}

	@Test
	public void exitWritesTheWindowStateAndKeepsOnlyTheSavedSettings() throws Exception {
		Gallery g = list(new Gallery(), "#nomenu");
		// saveState writes .settings.glr in home with the window state and the home settings, and
		// leaves out #nomenu from this listing.
		g.setState(1);
		g.saveState();
		List<String> saved = Files.readAllLines(new File(home, ".settings.glr").toPath());
		assertTrue(saved.toString(), saved.containsAll(Arrays.asList("#win 1", "#color 255", "#noborder", "#port 0")));
		assertFalse(saved.contains("#nomenu"));
	}
}
