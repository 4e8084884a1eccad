// Stand-in for macOS, the host that sends com.apple.eawt events: it starts AppleLauncher, then
// turns each line of standard input into the event macOS would send to the listeners it added:
// "open" (application launched), "file PATH" (document opened from the Finder), "prefs" (the
// Preferences menu item) and "quit" (the Quit menu item).
import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

import java.awt.EventQueue;
import java.util.Scanner;

public class MacHost {

	public static void main(String[] args) {
		AppleLauncher.main(args);
		Scanner in = new Scanner(System.in);
		while (in.hasNextLine()) {
			final String line = in.nextLine().trim();
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					send(line);
				}
			});
		}
	}

	static void send(String line) {
		String[] cmd = line.split("\\s+", 2);
		ApplicationEvent e = new ApplicationEvent(Application.class, cmd.length > 1 ? cmd[1] : null);
		for (ApplicationListener l : Application.listeners) {
			if (cmd[0].equals("open")) {
				l.handleOpenApplication(e);
			} else if (cmd[0].equals("file") && cmd.length > 1) {
				l.handleOpenFile(e);
			} else if (cmd[0].equals("prefs") && Application.preferencesMenu) {
				l.handlePreferences(e);
			} else if (cmd[0].equals("quit")) {
				l.handleQuit(e);
			}
		}
	}
}
