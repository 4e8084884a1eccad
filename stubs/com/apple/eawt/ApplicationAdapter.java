// Stand-in for macOS's com.apple.eawt.ApplicationAdapter: every handler does nothing.
package com.apple.eawt;

public class ApplicationAdapter implements ApplicationListener {

	public void handleOpenApplication(ApplicationEvent e) {
	}

	public void handleOpenFile(ApplicationEvent e) {
	}

	public void handlePreferences(ApplicationEvent e) {
	}

	public void handleQuit(ApplicationEvent e) {
	}
}
