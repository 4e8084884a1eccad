/**
 * Receives a CustomEvent once the AWT event queue dispatches it.
 */
public interface CustomHandler<T> {

	public void handleEvent(CustomEvent<T> event);

}
