/*
 * Hooks macOS application events up to Display: main registers an instance as listener and sets
 * Display.MAC, and each handler marks its event handled before passing the work on to Display.
 */
import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class AppleLauncher extends ApplicationAdapter implements ActionListener {

	public static void main(String[] args) {
		Application app = new Application();
		app.setEnabledPreferencesMenu(true);
		app.addApplicationListener(new AppleLauncher());
		Display.MAC = true;
	}

	public void actionPerformed(ActionEvent e) {
		Display.main(new String[0]);
	}

	public void handleOpenApplication(ApplicationEvent e) {
		e.setHandled(true);
		// A one-shot Swing timer calls actionPerformed on the event thread after one second, which
		// starts Display with no arguments.
		Timer t = new Timer(1000, this);
		t.setRepeats(false);
		t.start();
	}

	public void handleOpenFile(ApplicationEvent e) {
		e.setHandled(true);
		Display.main(new String[] { e.getFilename() });
	}

	public void handlePreferences(ApplicationEvent e) {
		e.setHandled(true);
		Display.runSettings(Display.instance);
	}

	public void handleQuit(ApplicationEvent e) {
		e.setHandled(true);
		Display.quit();
	}

}
