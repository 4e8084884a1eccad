import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;

/**
Collector of files combined from directories and gallery index files.<br/>
Gallery index is the text file with extension "glr" or "GLR".<br/>
Each line in the gallery index file contains one simple pattern. Lines starting by '#' are comments or commands.<br/>
A simple pattern is a path with zero, one or several '*' wildcards, where each one designates zero, one or several
symbols in a file or directory name. Files found in each directory are sorted.
If the last element of a pattern consists only of '*' symbols, all files in subdirectories are enumerated
up to as many levels as there are '*' symbols.<br/>
What are available commands:<ul/>
<li/>#rand - randomizer;
<li/>#fit, #full - display picture with fitting it to the screen or with original size;
<li/>#noscroll - disable automatic scrolling;
<li/>#color N - background color;
<li/>#screen N - screen background color;
<li/>#max N - maximal size of the scaled picture (width*height in pixels).
</ul>
*/
public class Gallery extends FileFilter implements Comparator<File>, Callable<List<File>>
{
	static final int MAX = 100000000; // More then Full HD, 4K, 8K.
	final static String BASE = ".settings.glr";
	final static String VISTA = "AppData\\Roaming\\";
final static java.io.FileFilter filter = new java.io.FileFilter()
{
	public boolean accept(File f)
	{
		return f.canRead() && !f.isDirectory()
			&& f.getName().toLowerCase().matches(".+\\.(jpe?g|jps|gif|png|w?bmp)");
	}
};

static File base = null;

boolean fitScale = true;
boolean autoScroll = true;
boolean hideBorder = false;
boolean hideMenu = false;
boolean noXP = false;
boolean random = false;
int maxPixels = 8000000;
int port = 30175;

Color bg = new Color(0xEEF2FB);
Color fbg = Color.BLACK;
File root = null;

File seed = null;
String text = "";
List<File> files = null;
int windowState = 0;

public Gallery()
{
	if (base == null) {
		String home = File.separator;
		try {
			home = System.getProperty("user.home") + home;
			// When AppData\Roaming exists under the home directory, settings go there if the file
			// exists or can be created. Any exception keeps the plain home directory.
			if (new File(home + VISTA).exists() && ((base = new File(home + VISTA + BASE)).exists() || base.createNewFile()))
				home += VISTA;
		}
		catch (Exception ex) {}
		base = new File(home + BASE);
		if (!base.exists()) {
			File old = new File(home + "settings.glr");
			if (old.canRead()) base = old;
		}
	}
	
	// With parse false, commands apply, but patterns are neither expanded nor kept.
	if (base.canRead()) { try {
		list(base, false);
	}
	catch (Exception ex) {}}
}

public boolean accept(File f)
{
	if (f.isDirectory()) return true;
	return f.getName().toLowerCase().matches(".+\\.(jpe?g|jps|gif|png|w?bmp|glr)");
}

public List<File> call() throws Exception
{
	return list(seed, true);
}

public int compare(File f1, File f2)
{
	if (f1.isDirectory())
	{
		if (!f2.isDirectory()) return -1;
	}
	else if (f2.isDirectory()) return 1;
	return f1.compareTo(f2);
}

private String[] compile(String mask)
{
	List<String> a = new ArrayList<String>(Arrays.asList(mask.split("\\*", -1)));
	// Splitting with -1 keeps empty ends, so a leading or trailing '*' still yields its part.
	// Empty inner parts from runs of '*' are dropped: "a**b" gives ["a", "", "b"], then ["a",
	// "b"].
	for (int n = a.size() - 2; n > 0; --n) if (a.get(n).equals("")) a.remove(n);
	return a.toArray(new String[a.size()]);
}

public String getDescription()
{
	return Constants.TYPE;
}

public String getFileList()
{
	if (text.length() > 0)
	{
		// Parsed some gallery or sources directly.
		return text;
	}
	
	if (isGallery(seed))
	{
		// A gallery have never been parsed. Read it directly.
		Scanner scan;
		try { scan = new Scanner(seed); } catch (Exception ex) { return null; }
		while (scan.hasNextLine())
		{
			String p = scan.nextLine().trim();
			if (p.length() > 0 && p.charAt(0) != '#') text += p + '\n';
		}
		scan.close();
	}
	else if (files != null)
	{
		// No gallery. Was selected as list of files. Make text of relative paths.
		for (File f: files) text += getRelativePath(seed, f) + '\n';
	}
	
	return text;
}

/**
Convert absolute path to relative of a given directory root.
*/
static String getRelativePath(File root, File path)
{
	String rpath = getUnixPath(path);
	if (root == null) return rpath;
	int s = 0, s1 = 0;
	String rroot = getUnixPath(root);
	// A gallery file used as root gets no trailing slash, so its own name never counts as a step
	// up.
	if (root.isDirectory() && !rroot.endsWith("/")) rroot += '/';
	// Advance s1 one whole "dir/" component at a time while root and path agree. Root "/a/b/" with
	// path "/a/c/x.jpg" stops at "c/x.jpg" with one root component left, giving "../c/x.jpg".
	do
	{
		s1 = s;
		s = rroot.indexOf('/', s) + 1;
	}
	while (s > 0 && rroot.regionMatches(s1, rpath, s1, s - s1));
	rpath = rpath.substring(s1); // The rest of the filepath.
	while (s > 0) // Each remaining root directory adds a step up.
	{
		rpath = "../" + rpath;
		s = rroot.indexOf('/', s) + 1;
	}
	if (rpath.charAt(0) == '#') rpath = "./" + rpath; // Keep the line from being read as a command.
	return rpath;
}

/**
Convert path from absolute Windows or Unix style to Unix style.
*/
static String getUnixPath(File path)
{
	String s = path.getAbsolutePath().replaceAll("\\" + File.separator, "/");
	Pattern p = Pattern.compile("/[^/]*[^\\./]/\\.\\./");
	// Repeat because replaceAll does not rescan its own output: "/a/b/../../c" becomes "/a/../c",
	// then "/c". The pattern never takes ".." as the directory to remove.
	for (Matcher m = p.matcher(s); m.find(); m = p.matcher(s)) s = m.replaceAll("/");
	return s;
}

public static boolean isEmpty(File f)
{
	if (isGallery(f))
	{
		Scanner scan;
		try { scan = new Scanner(f); } catch (Exception ex) { return true; }
		while (scan.hasNextLine())
		{
			String s = scan.nextLine().trim();
			if (s.length() != 0 && s.charAt(0) != '#') { scan.close(); return false; }
		}
		scan.close();
		return true;
	}
	return !isValid(f);
}

public static boolean isGallery(File f)
{
	return f != null && f.canRead() && !f.isDirectory()
		&& f.getName().toLowerCase().matches(".+\\.glr");
}

public static boolean isValid(File f)
{
	return f != null && f.canRead() && !f.isDirectory()
		&& f.getName().toLowerCase().matches(".+\\.(jpe?g|jps|gif|png|w?bmp|glr)");
}

private List<File> list(File src, boolean parse) throws Exception
{
	// Reset on every listing, so only a "#rand" line in the file being read turns it on.
	random = false;
	Comparator<File> cmp = noXP ? this : new FilenameComparator();
	
	if (src == base || isGallery(src))
	{
		// Read all defaults are specified in gallery.
		Scanner scan = new Scanner(src);
		List<File> list = new ArrayList<File>();
		
		File root = src.getParentFile();
		String cmds = "";
		while (scan.hasNextLine())
		{
			Task.check(false);
			String mask = scan.nextLine().trim();
			if (mask.length() == 0) continue;
			if (mask.charAt(0) == '#')
			{
				// Specify a rule.
				parseCmd(mask);
				continue;
			}
			
			if (parse)
			{
				cmds += mask + '\n';
				listRec(list, root, mask.split("/", -1), cmp, 0);
			}
		}
		scan.close();
		
		// A file holding only commands, such as the settings file, leaves the seed and text of the
		// previous listing in place.
		if (cmds.length() > 0)
		{
			this.seed = src;
			this.text = cmds;
		}
		
		this.files = list;
		return list;
	}
	else
	{
		// This is directory or just file. We're here because it's source files list.
		seed = src;
		if (!src.isDirectory()) src = src.getParentFile(); // For single file, get its parent.
		File[] a = src.listFiles(filter);
		Task.check(false);
		Arrays.sort(a, cmp);
		text = "";
		return files = new ArrayList(Arrays.asList(a));
	}
}

/**
Add all files in the directory and its subdirectories up to "count" levels to the given list.
*/
private void listAll(List<File> list, File root, Comparator<File> cmp, int count) throws Exception
{
	File[] a = root.listFiles();
	Task.check(false);
	if (a == null) return; // An unreadable directory adds nothing.
	Arrays.sort(a, cmp);
	// Both comparators put directories first, so files from subdirectories are added before this
	// directory's own files.
	for (File f: a)
	{
		if (f.isDirectory())
		{
			// A count of 1 lists only this directory; each further '*' adds one level.
			if (count > 1) listAll(list, f, cmp, count - 1);
		}
		else if (filter.accept(f))
		{
			list.add(f);
		}
	}
}

private void listRec(List<File> list, File root, String[] mask, Comparator<File> cmp, int lev) throws Exception
{
	Task.check(false);
	String[] parts = compile(mask[lev]);
	if (parts.length == 1)
	{
		// Specific name without wildcards.
		File f;
		// A pattern starting with '/' has an empty first element and starts at the filesystem
		// root; other patterns are relative to the gallery's directory.
		if (lev == 0 && mask[0].equals("")) f = new File("/");
		else f = new File(root, parts[0]);
		if (lev < mask.length - 1)
		{
			// New level.
			if (f.isDirectory()) listRec(list, f, mask, cmp, lev + 1);
		}
		else if (filter.accept(f))
		{
			// This is the last level.
			list.add(f);
		}
		return;
	}
	
	if (lev < mask.length - 1)
	{
		// This is not the last level. Find matching directories and recurse.
		File[] a = root.listFiles();
		Task.check(false);
		if (a == null) return;
		Arrays.sort(a, cmp);
		for (File f: a) if (f.isDirectory() && match(f.getName(), parts)) listRec(list, f, mask, cmp, lev + 1);
	}
	else
	{
		// The last level.
		if (mask[lev].matches("\\*+"))
		{
			// "*", "**", "***" means include all files in all subdirectories up to specified level.
			listAll(list, root, cmp, mask[lev].length());
		}
		else
		{
			// Finall check for matching files.
			File[] a = root.listFiles(filter);
			Task.check(false);
			if (a == null) return;
			Arrays.sort(a, cmp);
			for (File f: a) if (match(f.getName(), parts)) list.add(f);
		}
	}
}

private boolean match(String name, String[] parts)
{
	if (parts.length == 1) return name.equals(parts[0]);
	int offs = 0;
	if (!name.startsWith(parts[0])) return false;
	offs = parts[0].length();
	int n;
	for (n = 1; n < parts.length - 1; ++n)
	{
		int m = name.indexOf(parts[n], offs);
		if (m < 0) return false;
		offs = m + parts[n].length();
	}
	// The last part must end the name without overlapping what the earlier parts used: "ab*b"
	// gives ["ab", "b"], and "ab" fails because 2 + 1 exceeds its length, though it ends with "b".
	return offs + parts[n].length() <= name.length() && name.endsWith(parts[n]);
}

private void parseCmd(String s)
{
	// Keywords match as prefixes after the '#', so saved lines such as "#noscroll" and "#noborder"
	// are read back through "noscr" and "nobord".
	if (s.startsWith("fit", 1)) fitScale = true;
	else if (s.startsWith("full", 1)) fitScale = false;
	else if (s.startsWith("rand", 1)) random = true;
	else if (s.startsWith("noxp", 1)) noXP = true;
	else if (s.startsWith("nomenu", 1)) hideMenu = true;
	else if (s.startsWith("nobord", 1)) hideBorder = true;
	else if (s.startsWith("noscr", 1)) autoScroll = false;
	else if (s.startsWith("color", 1)) { int n = parseInt(s, -1); if (n >= 0) bg = new Color(n); }
	else if (s.startsWith("screen", 1)) { int n = parseInt(s, -1); if (n >= 0) fbg = new Color(n); }
	else if (s.startsWith("max", 1)) { int n = parseInt(s, 0);
		// Values below -MAX flip the sign of the current limit, values over MAX clamp to MAX, and
		// 0 leaves the limit unchanged.
		if (n < -MAX) maxPixels = -maxPixels; else if (n > MAX) maxPixels = MAX; else if (n != 0) maxPixels = n; }
	else if (s.startsWith("root", 1)) { String[] a = s.trim().split("\\s+", 2); if (a.length > 1) root = new File(a[1]); }
	else if (s.startsWith("port", 1)) port = parseInt(s, port);
	else if (s.startsWith("win", 1)) windowState = parseInt(s, windowState);
}

private int parseInt(String s, int def)
{
	Matcher mc = Pattern.compile("\\-?\\d+").matcher(s);
	if (!mc.find()) return def;
	return Integer.parseInt(mc.group());
}

void setState(int state)
{
	windowState = state;
}
	
void saveState()
{
	// A fresh instance rereads only the settings file, so commands taken from an opened gallery
	// are not written back; only the window state changes.
	Gallery glr = new Gallery();
	glr.windowState = windowState;
	glr.saveDefaults();
}

public static boolean save(File dst, String gallery, boolean rand, boolean fit)
{
	PrintWriter pw = writer(dst);
	if (pw == null) return false;
	if (rand) pw.println("#rand");
	if (fit) pw.println("#fit"); else pw.println("#full");
	pw.println(gallery);
	try { pw.close(); } catch (Exception ex) {}
	return true;
}

boolean saveDefaults()
{
	PrintWriter pw = writer(base);
	if (pw == null) return false;
	if (root != null) pw.println("#root " + root.getAbsolutePath());
	pw.println("#color " + (bg.getRGB() & 0xFFFFFF));
	pw.println("#screen " + (fbg.getRGB() & 0xFFFFFF));
	pw.println("#max " + maxPixels);
	pw.println("#port " + port);
	pw.println("#win " + windowState);
	if (!autoScroll) pw.println("#noscroll");
	if (hideBorder) pw.println("#noborder");
	if (hideMenu) pw.println("#nomenu");
	if (noXP) pw.println("#noxp");
	if (fitScale) pw.println("#fit"); else pw.println("#full");
	try { pw.close(); } catch (Exception ex) {}
	return true;
}

static PrintWriter writer(File fn)
{
	try { return new PrintWriter(new BufferedWriter(new FileWriter(fn))); } catch (Exception ex) { return null; }
}

}
