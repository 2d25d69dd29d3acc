/*
 * Runs DeviceInterface against a small bridge on the loopback address. The bridge reads two
 * fixed-size requests and can answer them in reverse order by echoing them back. That checks that
 * answers are routed by the port field in each frame, not by the order they arrive. The tests also
 * cover a null result before connecting and after a timeout, and a failed connectDevice leaving
 * the existing link in place.
 */
package inmotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import inmotion.Wificonnect.CAN_msg;
import inmotion.Wificonnect.DeviceInterface;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;

public class DeviceInterfaceTest {
	private final DeviceInterface link = DeviceInterface.getInstance();
	private ServerSocket bridge;

	// A bridge on this machine that reads two requests (19 bytes each) and, if asked to, answers them
	// in reverse order with the requests themselves.
	private String startBridge(final boolean answer) throws IOException {
		bridge = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = bridge.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				// Each request without ex_data is 19 bytes: port 2, id 4, ch, len and type 1 each,
				// data 8, exLen 2.
				byte[] first = new byte[19];
				byte[] second = new byte[19];
				in.readFully(first);
				in.readFully(second);
				OutputStream out = s.getOutputStream();
				if (answer) {
					// Echoing works because a request's port field is exactly where an answer
					// names its receive port; sending them in reverse order proves that routing
					// goes by port.
					out.write(second);
					out.write(first);
				}
				// This blocks until the link is closed, which keeps the socket open while answers
				// are read.
				in.read();
			} catch (IOException e) {
				// the test closed the link
			}
		}).start();
		return String.valueOf(bridge.getLocalPort());
	}

	private static CAN_msg frame(int id) {
		CAN_msg msg = new CAN_msg();
		msg.id = id;
		msg.len = 8;
		return msg;
	}

	@After
	public void closeAll() throws IOException {
		// The link is a process-wide singleton, so it is closed after each test to leave the next
		// one disconnected.
		link.close();
		bridge.close();
	}

	@Test
	public void eachAnswerReachesThePortThatAsked() throws Exception {
		link.connectDevice("127.0.0.1", startBridge(true));
		final int first = link.CreateRxPort();
		int second = link.CreateRxPort();
		CompletableFuture<CAN_msg> waiting = CompletableFuture.supplyAsync(() -> link.RequestCANMsg(first, frame(0x101), 3000));
		// The pause lets the first request reach the bridge before the second, so the bridge reads
		// them in that order.
		Thread.sleep(300);
		assertEquals(0x102, link.RequestCANMsg(second, frame(0x102), 3000).id);
		assertEquals(0x101, waiting.get().id);
	}

	@Test
	public void nullWhenNotConnectedOrAfterTheTimeout() throws Exception {
		// Before any connection the socket is null, so the request returns null at once without
		// waiting.
		assertNull(link.RequestCANMsg(link.CreateRxPort(), frame(0x101), 1000));
		link.connectDevice("127.0.0.1", startBridge(false));
		long start = System.currentTimeMillis();
		assertNull(link.RequestCANMsg(link.CreateRxPort(), frame(0x101), 500));
		// Elapsed time of at least 500 ms shows that the poll waited out the full timeout.
		assertTrue(System.currentTimeMillis() - start >= 500);
	}

	@Test
	public void aFailedConnectKeepsTheLinkItHad() throws Exception {
		link.connectDevice("127.0.0.1", startBridge(false));
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String port = String.valueOf(closed.getLocalPort());
			closed.close();
			// Nothing listens on a port that was just closed, so connecting fails before close()
			// runs, and the old link stays connected.
			link.connectDevice("127.0.0.1", port);
			fail("nothing listens there");
		} catch (IOException expected) {
			assertTrue(link.isConnected());
		}
	}
}
