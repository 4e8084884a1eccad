/*
 * Carries a value to a handler through the AWT event queue: fire posts the event, and as an
 * ActiveEvent it is dispatched on the event thread through dispatch, which hands it to the
 * handler.
 */
import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Toolkit;

public class CustomEvent<T> extends AWTEvent implements ActiveEvent {

	private CustomHandler<T> handler;
	private T data;

	private CustomEvent(CustomHandler<T> handler, T data) {

		super(handler, AWTEvent.RESERVED_ID_MAX + 1);
		this.handler = handler;
		this.data = data;

	}

	public static <T> void fire(CustomHandler<T> handler, T data) {

		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new CustomEvent<T>(handler, data));

	}

	public T getData() {

		return data;

	}

	public void dispatch() {

		handler.handleEvent(this);

	}

}
