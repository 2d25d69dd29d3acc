/*
 * Tests the device search screen against an SCV service that net starts and that answers the UDP
 * search. The checks cover the list rows, the connection made on a tap, and how bad replies are
 * handled. A third case holds the reply port 48899 itself so that the search fails.
 * DeviceInterface is a single shared link, so the cases that may connect close it.
 */
package inmotion;

import static inmotion.Stubs.net;
import static inmotion.Stubs.pass;
import static inmotion.Stubs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatix.internation.R;

import inmotion.Wificonnect.DeviceInterface;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchDevicesActivityTest {

	/**
	 * Builds a fresh row view from the adapter, with no view to reuse, and reads the text of one
	 * of its fields.
	 */
	private static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsEachDeviceOnceAndConnectsToTheOneTapped() throws Exception {
		// The second MAC and name options make the service answer as two devices.
		net("scv", "--mac2", "ACCF23000002", "--name2", "SCV-2");
		ActivityController<SearchDevicesActivity> controller = Robolectric.buildActivity(SearchDevicesActivity.class).setup();
		ListView list = controller.get().getListView();
		waitFor("two devices", () -> list.getAdapter().getCount() == 2, 4000);
		// Two more seconds of replies must add no rows, so repeated answers from the same device
		// are listed only once.
		pass(2000);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("SCV-1", text(list, 0, R.id.deviceName));
		assertEquals("10.77.0.2", text(list, 0, R.id.deviceIp));
		// The MAC arrives as 12 hex digits, ACCF23000001 for SCV-1, and is shown as pairs joined
		// by dashes.
		assertEquals("AC-CF-23-00-00-01", text(list, 0, R.id.deviceMacAddress));
		assertEquals("17286", text(list, 0, R.id.devicePort));
		assertEquals("AC-CF-23-00-00-02", text(list, 1, R.id.deviceMacAddress));
		// Tapping the second row connects to that device, and the activity then finishes.
		shadowOf(list).performItemClick(1);
		waitFor("the connection", controller.get()::isFinishing, 5000);
		assertTrue(DeviceInterface.getInstance().isConnected());
		controller.pause().stop().destroy();
		DeviceInterface.getInstance().close();
	}

	@Test
	public void dropsShortAndRepeatedRepliesAndStaysOpenWhenTheConnectFails() throws Exception {
		net("scv");
		ActivityController<SearchDevicesActivity> controller = Robolectric.buildActivity(SearchDevicesActivity.class).setup();
		ListView list = controller.get().getListView();
		waitFor("the device", () -> list.getAdapter().getCount() == 1, 4000);
		try (DatagramSocket socket = new DatagramSocket()) {
			// The first reply has only two fields and the second repeats SCV-1's MAC, so both are
			// dropped. Only the third reply adds a row.
			for (String reply : new String[] { "127.0.0.1,AABBCCDDEEFF", "127.0.0.1,ACCF23000001,Copy", "127.0.0.1,AABBCCDDEEFF,Ghost" }) {
				byte[] data = reply.getBytes();
				socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 48899));
			}
		}
		waitFor("the ghost", () -> list.getAdapter().getCount() == 2, 3000);
		assertEquals("SCV-1", text(list, 0, R.id.deviceName));
		assertEquals("Ghost", text(list, 1, R.id.deviceName));
		shadowOf(list).performItemClick(1);
		pass(1500);
		// The connection to Ghost's address fails, so the screen stays open with its search form
		// still visible.
		assertFalse(controller.get().isFinishing());
		assertFalse(DeviceInterface.getInstance().isConnected());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.search_form).getVisibility());
		controller.pause().stop().destroy();
	}

	@Test
	public void aTakenReplyPortEndsTheSearchQuietlyAndTheSameSearchRunsAgain() throws Exception {
		net("scv");
		List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Errors thrown on background threads are collected rather than printed, so a crash of the
		// search thread shows up in the assertion after the block.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
		DevicesConnect search = new DevicesConnect();
		// Holding port 48899 keeps the search from binding it, both inside the activity and in
		// searchDevices, which must return false.
		try (DatagramSocket taken = new DatagramSocket(48899)) {
			ActivityController<SearchDevicesActivity> controller = Robolectric.buildActivity(SearchDevicesActivity.class).setup();
			assertFalse(search.searchDevices());
			controller.pause().stop().destroy();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(new ArrayList<Throwable>(), crashes);
		// Once the port is released, the same DevicesConnect object must search successfully.
		assertTrue(search.searchDevices());
		search.closeSearch();
		DeviceInterface.getInstance().close();
	}
}
