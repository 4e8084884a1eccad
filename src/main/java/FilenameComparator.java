import java.io.File;
import java.util.Comparator;

/**
Compare two files in a nultiplatform way.
*/
public class FilenameComparator implements Comparator<File>
{
public int compare(File f1, File f2)
{
	if (f1.isDirectory())
	{
		if (!f2.isDirectory()) return -1;
	}
	else if (f2.isDirectory()) return 1;
	
	String s1 = trim(f1.getName());
	String s2 = trim(f2.getName());
	char c1, c2;
	for (int i = -1, j = -1;;)
	{
		c1 = charOrNul(s1, ++i);
		c2 = charOrNul(s2, ++j);
		boolean d1 = isDigit(c1);
		boolean d2 = isDigit(c2);
		if (d1)
		{
			if (d2)
			{
				// Two numbers encountered; afterwards c1 and c2 hold the symbols following them.
				int i1 = i, j1 = j;
				while (isDigit(c1 = charOrNul(s1, ++i1)));
				while (isDigit(c2 = charOrNul(s2, ++j1)));
				while (charOrNul(s1, i) == '0') ++i;
				while (charOrNul(s2, j) == '0') ++j;
				// Leading zeros are skipped, so a longer digit run is the larger number: "img007"
				// against "img10" gives lengths 1 and 2, so 7 sorts before 10.
				int diff = (i1 - i) - (j1 - j);
				if (diff != 0) return diff;
				while (i < i1)
				{
					diff = charOrNul(s1, i++) - charOrNul(s2, j++);
					if (diff != 0) return diff;
				}
			}
			// Number before non-number, unless the name starts with the number.
			else if (i > 0) return c2 == 0 ? 1 : -1;
		}
		else if (d2)
		{
			// Non-number after number, unless the name starts with the number.
			if (j > 0) return c1 == 0 ? -1 : 1;
		}
		if (c1 != c2)
		{
			// Symbols go before letters, in the order given by symord.
			int diff = sortRank(c1) - sortRank(c2);
			if (diff != 0) return diff;
			return c1 - c2;
		}
		if (c1 == 0) break;
	}
	// Equal after trimming. Just compare as is.
	int diff = s1.compareTo(s2);
	if (diff != 0) return diff;
	// Falls back to the full path so that distinct files never compare equal.
	return f1.compareTo(f2);
}

static final String symord = " !#$%&(),.;@[]_'-`{}~+=";

static int sortRank(char c)
{
	if (c >= 'a' && c <= 'z') return symord.length();
	// Control codes rank below every symbol, and the 0 that marks the end of a name gets -32, so a
	// name sorts before any longer name it begins.
	if (c < ' ') return c - 32;
	int pos = symord.indexOf(c);
	return pos >= 0 ? pos : symord.length();
}

static char charOrNul(String s, int i)
{
	return i != s.length() ? s.charAt(i) : 0;
}

static boolean isDigit(char c)
{
	return c >= '0' && c <= '9';
}

/**
If "fname" contains '.' symbol, cut extension from the rightmost dot.
@return Lowercase name.
*/
static String trim(String fname)
{
	int pos = fname.lastIndexOf(".");
	if (pos >= 0) fname = fname.substring(0, pos);
	return fname.toLowerCase();
}

}
