// Stand-in for macOS's com.apple.eawt.ApplicationListener, with the handlers AppleLauncher uses.
package com.apple.eawt;

import java.util.EventListener;

public interface ApplicationListener extends EventListener {

	void handleOpenApplication(ApplicationEvent e);

	void handleOpenFile(ApplicationEvent e);

	void handlePreferences(ApplicationEvent e);

	void handleQuit(ApplicationEvent e);
}
