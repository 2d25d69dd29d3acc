package inmotion.Wificonnect;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The one link to the SCV's WiFi-to-CAN bridge over TCP.
 *
 * Each frame on the socket, both ways, with the header fields big-endian (the values inside data
 * and ex_data are the SCV's own, little-endian):
 * u16 port | s32 id | u8 ch | u8 len | u8 type (0 DATA_FRAME, 1 REMOTE_FRAME) | 8 bytes data |
 * u16 exLen | exLen bytes ex_data.
 * port is the receive port that sent a request; the bridge answers it on the same port.
 */
public class DeviceInterface {

	public enum CAN_FRAME {
		DATA_FRAME, REMOTE_FRAME
	}

	private static final DeviceInterface instance = new DeviceInterface();
	private final Map<Integer, BlockingQueue<CAN_msg>> rxPorts = new ConcurrentHashMap<Integer, BlockingQueue<CAN_msg>>();
	private int lastRxPort = 0;
	// Read by threads that spin on isConnected(), so it is volatile.
	private volatile Socket socket;
	private DataOutputStream out;

	public static DeviceInterface getInstance() {
		return instance;
	}

	public void connectDevice(String ip, String port) throws IOException {
		final Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 5000);
		} catch (IOException e) {
			s.close();
			throw e;
		}
		synchronized (this) {
			close();
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			socket = s;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				receive(s);
			}
		}).start();
	}

	public boolean isConnected() {
		return socket != null;
	}

	public synchronized void close() throws IOException {
		Socket s = socket;
		socket = null;
		if (s != null) {
			s.close();
		}
	}

	public synchronized int CreateRxPort() {
		lastRxPort++;
		rxPorts.put(lastRxPort, new LinkedBlockingQueue<CAN_msg>());
		return lastRxPort;
	}

	/**
	 * Sends tx and waits for the bridge's answer on port; null after the timeout or when not
	 * connected.
	 */
	public CAN_msg RequestCANMsg(int port, CAN_msg tx, int timeoutMs) {
		BlockingQueue<CAN_msg> rx = rxPorts.get(port);
		if (rx == null) {
			return null;
		}
		// An answer that came after an earlier request had timed out is not this one's.
		rx.clear();
		try {
			synchronized (this) {
				if (socket == null) {
					return null;
				}
				out.writeShort(port);
				out.writeInt(tx.id);
				out.writeByte(tx.ch);
				out.writeByte(tx.len);
				out.writeByte(tx.type == CAN_FRAME.REMOTE_FRAME ? 1 : 0);
				out.write(tx.data, 0, 8);
				out.writeShort(tx.ex_data == null ? 0 : tx.ex_data.length);
				if (tx.ex_data != null) {
					out.write(tx.ex_data);
				}
				out.flush();
			}
			return rx.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (IOException e) {
			return null;
		} catch (InterruptedException e) {
			return null;
		}
	}

	// Hands each answer to the port it names, until the link ends.
	private void receive(Socket s) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			while (true) {
				int port = in.readUnsignedShort();
				CAN_msg rx = new CAN_msg();
				rx.id = in.readInt();
				rx.ch = in.readUnsignedByte();
				rx.len = in.readUnsignedByte();
				rx.type = in.readUnsignedByte() == 1 ? CAN_FRAME.REMOTE_FRAME : CAN_FRAME.DATA_FRAME;
				in.readFully(rx.data);
				int exLen = in.readUnsignedShort();
				if (exLen > 0) {
					rx.ex_data = new byte[exLen];
					in.readFully(rx.ex_data);
				}
				BlockingQueue<CAN_msg> queue = rxPorts.get(port);
				if (queue != null) {
					queue.offer(rx);
				}
			}
		} catch (IOException e) {
			// The link is gone.
		}
		synchronized (this) {
			if (socket == s) {
				try {
					close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
