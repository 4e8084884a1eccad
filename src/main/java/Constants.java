/**
 * User-facing text for an image and gallery viewer: File and View menu labels, file-type and error
 * text, settings labels and prompts, window-state names and about-box details. As fields of an
 * interface they are implicitly public, static and final, and an implementing class can use the
 * short names unqualified.
 */
public interface Constants {

	// GUI Elements

	public static final String FILE = "File";
	public static final String OPEN = "Open...";
	public static final String NEXT = "Next image";
	public static final String PREV = "Previous image";
	public static final String RAND = "Random image";
	public static final String LAST = "Return to last image";
	public static final String EXIT = "Exit";

	public static final String VIEW = "View";
	public static final String ZINT = "Zoom in";
	public static final String ZOUT = "Zoom out";
	public static final String ZTOG = "Toggle full view";
	public static final String ZFUL = "Full view";
	public static final String ZFIT = "Fit in window";
	public static final String HIDE = "Hide menu bar";
	public static final String FULL = "Enter fullscreen mode";
	public static final String SETT = "Settings...";

	/**
	 * Text outside the menus: a file-type description, a load-failure message, and the settings
	 * title with three heading labels.
	 */
	public static final String TYPE = "Image and Gallery Files";
	public static final String UNLD = "Unable to display image.";
	public static final String STTL = "Settings";
	public static final String SCUR = "Current Gallery";
	public static final String SDEF = "Global Settings";
	public static final String SABT = "About";

	/**
	 * Labels for the settings options; SMAX and SMPX read as two halves placed around a megapixel
	 * figure.
	 */
	public static final String SWST = "Window state:";
	public static final String SCLR = "Background color:";
	public static final String SCDT = "Choose Color";
	public static final String SMAX = "Use smooth scaling below";
	public static final String SMPX = "megapixels";
	public static final String SBDR = "Show image border";
	public static final String SXPS = "Use XP file sorting";
	public static final String SFLS = "Auto-scroll in fullscreen mode";
	public static final String SPRT = "Single-window mode";
	public static final String SFIT = "Scale images on load";
	public static final String SMNU = "Hide menubar on startup";
	public static final String SDIR = "Use custom starting directory:";
	public static final String SRND = "Show random image";
	public static final String SADD = "Add new file...";
	public static final String SAVE = "Save gallery...";
	/**
	 * Starts with a space and ends a question, so text such as a name has to be placed before it.
	 */
	public static final String SOVR = " already exists. Overwrite it?";

	/**
	 * Window-state labels in the order normal, maximized, fullscreen, each with a trailing space.
	 */
	public static final String[] MODE = { "Normal ", "Maximized ", "Fullscreen " };
	/**
	 * Three pieces of one question: its opening, generic wording for the gallery, and the closing
	 * mark.
	 */
	public static final String[] SGLR = { "Save changes to ", "this gallery", "?" };
	public static final String OK = "OK";
	public static final String CNCL = "Cancel";

	public static final String NAME = "ImageDisplay";
	public static final String VRSN = " - Version 1.5";
	public static final String INFO = "This program is freely distributable.";
	public static final String CPRT = "Copyright \u00a9 2005-2007 Alex Sample";
	public static final String MURL = "http://www.gallery-viewer.example/";

}
