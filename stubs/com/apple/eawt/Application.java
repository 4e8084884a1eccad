// Stand-in for macOS's com.apple.eawt.Application, which only Apple's Java on macOS has: it keeps
// the listeners that the host program (stubs/MacHost.java) hands macOS's events to.
package com.apple.eawt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Application {

	public static final List<ApplicationListener> listeners = new CopyOnWriteArrayList<ApplicationListener>();
	public static boolean preferencesMenu = false;

	public void setEnabledPreferencesMenu(boolean enabled) {
		preferencesMenu = enabled;
	}

	public void addApplicationListener(ApplicationListener listener) {
		listeners.add(listener);
	}
}
