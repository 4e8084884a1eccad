/*
 * Starts a viewer on a free port, then opens a second SocketPipe on that port, which sends a file
 * path once its socket is created. The running viewer must show that file, with the first pipe as
 * source and the second as sink.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import org.junit.Test;

public class SocketPipeTest {

	@Test
	public void aSecondPipeOnThePortHandsItsFileToTheRunningViewer() throws Exception {
		int port;
		// Gets a free UDP port by binding to port 0 and closing the socket at once.
		try (DatagramSocket free = new DatagramSocket(0)) {
			port = free.getLocalPort();
		}
		Viewer.home("#port " + port);
		File dir = Files.createTempDirectory("pipe").toFile();
		File first = Viewer.image(new File(dir, "first.png"), 30, 20);
		File second = Viewer.image(new File(dir, "other/second.png"), 30, 20);
		Display d = Viewer.start(first.getPath());
		assertTrue(d.pipe.source());
		SocketPipe pipe = new SocketPipe(port);
		pipe.addListener(new SocketPipe.Listener() {
			public void messageReceived(String msg) {
			}

			public void socketCreated() {
				pipe.send(second.getAbsolutePath());
			}
		});
		Viewer.shown("second.png");
		assertTrue(pipe.sink());
	}
}
