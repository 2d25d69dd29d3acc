/*
 * Checks the settings screen against an SCV started with chosen options. The screen is opened from
 * the dashboard's details row, with the dashboard paused and stopped as it would be under a
 * covering screen. The first test reads every shown value and toggle, changes three settings, and
 * waits for the dashboard to read them back into CarData. The second feeds values outside each
 * slider's range and expects them held at the ends; it also expects the lock toggle to be refused
 * while the SCV reports drive. The third connects to a socket that never answers and limits how
 * long opening the screen and moving a slider may take.
 */
package inmotion;

import static inmotion.Stubs.close;
import static inmotion.Stubs.connectedMain;
import static inmotion.Stubs.drag;
import static inmotion.Stubs.imageOf;
import static inmotion.Stubs.pass;
import static inmotion.Stubs.textOf;
import static inmotion.Stubs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.bralatix.internation.R;

import inmotion.Common.Common.WORK_MODE;
import inmotion.Wificonnect.DeviceInterface;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarSettingActivityTest {
	private final CarData car = CarData.getCarData();

	// Opens the settings from the dashboard's details row, as the user does.
	private static ActivityController<CarSettingActivity> openSettings(ActivityController<MainActivity> main) throws Exception {
		main.get().findViewById(R.id.nextLinearLayout).performClick();
		ActivityController<CarSettingActivity> settings = Robolectric
				.buildActivity(CarSettingActivity.class, shadowOf(main.get()).getNextStartedActivity());
		// The dashboard is paused and stopped before the settings screen is set up, the order
		// Android uses when one screen covers another.
		main.pause().stop();
		settings.setup();
		// Gives the screen 500 ms to receive its first values before the asserts read them.
		pass(500);
		return settings;
	}

	private static int progress(CarSettingActivity settings, int id) {
		return ((SeekBar) settings.findViewById(id)).getProgress();
	}

	private static boolean checked(CarSettingActivity settings, int id) {
		return ((CompoundButton) settings.findViewById(id)).isChecked();
	}

	@Test
	public void showsTheScvAndWritesItsSettings() throws Exception {
		// Each option pair tells Stubs.connectedMain what the SCV should report; the asserts below
		// are checked against these numbers.
		ActivityController<MainActivity> main = connectedMain("--speed", "12", "--odometer", "100", "--language", "1",
				"--volume", "500", "--speed-limit", "12", "--sensitivity", "80", "--pitch-offset", "2", "--light", "1",
				"--gps", "1");
		ActivityController<CarSettingActivity> controller = openSettings(main);
		CarSettingActivity settings = controller.get();
		waitFor("the live values", () -> textOf(settings, R.id.speedTextView).equals("12"), 3000);
		assertEquals("100", textOf(settings, R.id.viameterTextView));
		assertEquals("71", textOf(settings, R.id.batteryTextView));
		assertEquals("23.3", textOf(settings, R.id.environmentalTextView));
		// A battery reading of 71 selects the image for the 60 to 80 band.
		assertEquals(R.drawable.car_detail_battery_60_80, imageOf(settings, R.id.batteryImageView));
		assertEquals(12, progress(settings, R.id.speedMaxSeekBar));
		assertEquals("80", textOf(settings, R.id.sensitivityTextView));
		// A sensitivity of 80 shows as progress 60, and in the next test a sensitivity of 200
		// shows as 180: an offset of 20 in both cases.
		assertEquals(60, progress(settings, R.id.sensitivitySeekBar));
		assertEquals("2", textOf(settings, R.id.anglezTextView));
		assertEquals(50, progress(settings, R.id.soundSeekBar));
		assertTrue(checked(settings, R.id.languageToggleButton));
		assertTrue(checked(settings, R.id.GPSToggleButton));
		assertTrue(checked(settings, R.id.lightToggleButton));
		assertFalse(checked(settings, R.id.lockToggleButton));

		settings.findViewById(R.id.lightToggleButton).performClick();
		settings.findViewById(R.id.lockToggleButton).performClick();
		drag(settings.findViewById(R.id.speedMaxSeekBar), 10);
		settings.findViewById(R.id.backBtn).performClick();
		assertTrue(settings.isFinishing());
		controller.pause().stop().destroy();
		// Restarting and resuming the dashboard makes it read the SCV again, and the wait passes
		// only once the light is off, the speed limit is 10 and the work mode is lock.
		main.restart().resume();
		waitFor("the new settings", () -> car.getLightOnOff() == 0 && car.getSpeedMax() == 10
				&& car.getWORK_MODE() == WORK_MODE.lock, 3000);
		close(main);
	}

	@Test
	public void clampsValuesOutOfRangeAndRefusesTheLockWhileDriving() throws Exception {
		ActivityController<MainActivity> main = connectedMain("--work", "drive", "--speed-limit", "20", "--sensitivity", "300",
				"--pitch-offset", "8", "--volume", "20000");
		ActivityController<CarSettingActivity> controller = openSettings(main);
		CarSettingActivity settings = controller.get();
		// A speed limit of 20 puts the slider at 0 rather than at its top.
		assertEquals(0, progress(settings, R.id.speedMaxSeekBar));
		assertEquals(180, progress(settings, R.id.sensitivitySeekBar));
		assertEquals("200", textOf(settings, R.id.sensitivityTextView));
		// A pitch offset of 8 is held at 5 on screen, with the slider at progress 10.
		assertEquals(10, progress(settings, R.id.anglezSeekBar));
		assertEquals("5", textOf(settings, R.id.anglezTextView));
		assertEquals(100, progress(settings, R.id.soundSeekBar));

		settings.findViewById(R.id.lockToggleButton).performClick();
		// With the SCV reporting drive, the lock toggle must stay off after the click and a toast
		// must explain why.
		assertFalse(checked(settings, R.id.lockToggleButton));
		assertEquals("Lock button becomes invalid when someone is driving", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		close(main);
	}

	@Test
	public void aSilentScvNeitherHoldsTheScreenNorItsControls() throws Exception {
		// The listening socket completes the TCP handshake from its backlog without accept, so
		// connectDevice succeeds, but nothing is ever answered and each request runs out its
		// timeout.
		try (ServerSocket silent = new ServerSocket(0)) {
			DeviceInterface.getInstance().connectDevice("127.0.0.1", String.valueOf(silent.getLocalPort()));
			long start = System.currentTimeMillis();
			ActivityController<CarSettingActivity> controller = Robolectric.buildActivity(CarSettingActivity.class).setup();
			long opened = System.currentTimeMillis();
			drag(controller.get().findViewById(R.id.speedMaxSeekBar), 5);
			// Opening must take under 1000 ms and the slider drag under 500 ms, even though no
			// request to this SCV ever gets an answer.
			assertTrue("opening took " + (opened - start) + " ms", opened - start < 1000);
			assertTrue("the slider took " + (System.currentTimeMillis() - opened) + " ms", System.currentTimeMillis() - opened < 500);
			controller.pause().stop().destroy();
			// DeviceInterface is a process-wide singleton, so the link is closed to leave later
			// tests disconnected.
			DeviceInterface.getInstance().close();
		}
	}
}
