/*
 * Shuffles a list into reverse and sorts it with FilenameComparator, expecting the original order
 * back. Folders come before files, digit runs compare by value (img007, img9, img10), and Img11
 * falls among them despite its capital.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FilenameComparatorTest {

	@Test
	public void directoriesFirstThenNamesInNaturalOrder() throws Exception {
		File dir = Files.createTempDirectory("names").toFile();
		File sub = new File(dir, "zdir");
		sub.mkdir();
		List<File> expected = new ArrayList<File>(Arrays.asList(sub));
		for (String name : new String[] { "a.jpg", "a.png", "a1.png", "a b.png", "ab.png", "abc.png", "img007.png",
				"img9.png", "img10.png", "Img11.png" })
			expected.add(new File(dir, name));
		List<File> sorted = new ArrayList<File>(expected);
		Collections.reverse(sorted);
		sorted.sort(new FilenameComparator());
		assertEquals(expected, sorted);
	}
}
