import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/** Extension to the concurrent FutureTask to support listener-based outcome */
public class Task<V> extends FutureTask<V> implements CustomHandler<V>
{
	/** Listener for task completion notice */
	public static interface Listener<V>
	{
		/** Called when the supplied task is complete */
		public void taskCompleted(Task<V> task);
	}

	/**
	 * A cached pool makes threads as needed and reuses idle ones.
	 */
	static ExecutorService executor=Executors.newCachedThreadPool();

	private LinkedList<Listener<V>> listeners;

	/** Build a new task object to be run in cached thread pool */
	public Task(Callable<V> call)
	{
		super(call);
		listeners=new LinkedList<Listener<V>>();
	}

	/** Build a new task object to be run in cached thread pool */
	public Task(Runnable run,V r)
	{
		super(run,r);
		listeners=new LinkedList<Listener<V>>();
	}

	/** Add a listener to be notified of task completion */
	public void addListener(Listener<V> listener)
		{listeners.add(listener);}

	/** Call a callable task and register a response callback */
	public static <V> Task<V> call(Callable<V> code,Listener<V> listener)
	{
		Task<V> task=new Task<V>(code);
		// The listener is added before start so it cannot miss completion.
		task.addListener(listener);
		task.start();
		return task;
	}

	/** Check if the current thread can continue */
	public static void check(boolean sleep) throws InterruptedException
	{
		if(sleep) Thread.yield();
		// Thread.interrupted clears the flag, so the interruption is reported once.
		if(Thread.interrupted()) throw new InterruptedException();
	}

	/** Report task completion to all waiting listeners */
	public void handleEvent(CustomEvent<V> event)
		{for(Listener<V> listener:listeners) listener.taskCompleted(this);}

	/** Remove a listener to stop receiving task completion notice */
	public void removeListener(Listener<V> listener)
		{listeners.remove(listener);}

	/** Return the result, blocking immediately until the task IS complete, or null if an error occurs */
	public V result()
	{
		// Any failure, cancellation or interruption gives null, which a task that returns null
		// looks the same as.
		try
			{return get();}
		catch(Exception x)
			{return null;}
		}

	/** Run the task in the current thread and notify listeners */
	public void run()
	{
		super.run();
		// Fires after every run, even a failed or cancelled one. FutureTask.run returns at once if
		// the task was cancelled first.
		CustomEvent.fire(this,null);
	}

	/** Start the task in its own thread */
	public void start()
		{executor.submit(this);}

	/** Stop all threads and remove their data structures */
	public static void stopAll()
		{executor.shutdownNow();}
}
