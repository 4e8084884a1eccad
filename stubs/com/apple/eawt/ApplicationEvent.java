// Stand-in for macOS's com.apple.eawt.ApplicationEvent: a source and, for an opened document, its
// file name.
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {

	private final String filename;
	private boolean handled = false;

	public ApplicationEvent(Object source, String filename) {
		super(source);
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}
}
