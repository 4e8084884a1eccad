/*
 * Checks that a Task reports each ending to its listeners on the event thread, whether the call
 * returns, throws or was cancelled, and that Task.check throws once for a pending interrupt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskTest {

	/**
	 * heard collects each task the listener is told about; the listener asserts that it runs on
	 * the event thread, and next waits up to ten seconds.
	 */
	final BlockingQueue<Task<String>> heard = new LinkedBlockingQueue<Task<String>>();
	final Task.Listener<String> listener = task -> {
		assertTrue(EventQueue.isDispatchThread());
		heard.add(task);
	};

	Task<String> next() throws InterruptedException {
		return heard.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void listenersHearOfEveryEndOnTheEventThread() throws Exception {
		Task<String> done = Task.call(() -> "done", listener);
		assertSame(done, next());
		assertEquals("done", done.result());
		Task<String> failed = Task.call(() -> {
			throw new IOException();
		}, listener);
		assertSame(failed, next());
		// A failed call gives a null result instead of throwing.
		assertNull(failed.result());
		Task<String> cancelled = new Task<String>(() -> "never");
		cancelled.addListener(listener);
		// Cancelled before run: run still reports to the listener, and the result is null.
		cancelled.cancel(true);
		cancelled.run();
		assertSame(cancelled, next());
		assertNull(cancelled.result());
	}

	@Test
	public void checkReportsAnInterruptionOnce() throws Exception {
		Thread.currentThread().interrupt();
		try {
			Task.check(false);
			fail();
		} catch (InterruptedException e) {
		}
		// check(false) threw for the interrupt set above; check(true) now returns, so that throw
		// also cleared the flag.
		Task.check(true);
	}
}
