/*
 * Drives MainActivity, the dashboard, against an SCV service that connectedMain restarts with
 * command-line options for each case. The tests then read the on-screen texts and drawable
 * resource ids. The assertions read the CarData singleton, which the activity also fills. Each
 * case ends with close, which tears down the activity and the DeviceInterface link so the next
 * connection starts fresh. The button cases press a button, wait, and compare the mode picture and
 * the latest toast.
 */
package inmotion;

import static inmotion.Stubs.close;
import static inmotion.Stubs.connectedMain;
import static inmotion.Stubs.imageOf;
import static inmotion.Stubs.net;
import static inmotion.Stubs.pass;
import static inmotion.Stubs.textOf;
import static inmotion.Stubs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bralatix.internation.R;

import inmotion.Common.Common.WORK_MODE;
import inmotion.Wificonnect.CAN_msg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * This is the same CarData instance the activity fills from the link. connectedMain clears its
	 * work mode, so a value left by an earlier test cannot satisfy its wait.
	 */
	private final CarData car = CarData.getCarData();

	@Test
	public void connectsAndShowsTheLiveDashboardUntilTheLinkIsLost() throws Exception {
		ActivityController<MainActivity> controller = connectedMain("--work", "drive", "--speed", "12",
				"--current", "5", "--pitch", "5", "--odometer", "100");
		MainActivity main = controller.get();
		// The regex "0?" matches an empty text or "0", so this waits until a real journey value is
		// shown.
		waitFor("the journey", () -> !textOf(main, R.id.journeyTextView).matches("0?"), 3000);
		assertEquals("5", textOf(main, R.id.angleTextView));
		// At 80 V the battery checked next is (80 - 70) / 14 = 0.714 of the span, shown as 71%.
		// The power of 400 equals 80 V times the 5 A current.
		assertEquals("12", textOf(main, R.id.speedTextView));
		// 80 V on the 70-84 V span
		assertEquals("71%", textOf(main, R.id.batteryTextView));
		assertEquals("10", textOf(main, R.id.pathTextView));
		assertEquals("100", textOf(main, R.id.viameterTextView));
		assertEquals("400", textOf(main, R.id.powerTextView));
		assertEquals(R.drawable.car_main_drive, imageOf(main, R.id.modeImageView));
		assertEquals(R.drawable.car_main_battery_60_80, imageOf(main, R.id.batteryImageView));
		// The average speed only has to fall within 2 of the constant 12 that was sent.
		assertEquals(12, car.getAverageSpeed(), 2);

		// Stopping the SCV service breaks the link, so the connect label must change to the retry
		// text and become clickable.
		net("stop", "scv");
		TextView connect = main.findViewById(R.id.connectTextView);
		waitFor("the retry text", () -> "点击重试".contentEquals(connect.getText()), 3000);
		assertTrue(connect.isClickable());
		close(controller);
	}

	@Test
	public void withoutAnScvItOffersARetryThatConnects() throws Exception {
		net("stop", "scv");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.findViewById(R.id.bootImageButton).performClick();
		assertEquals("No SCV connected", ShadowToast.getTextOfLatestToast());
		TextView connect = main.findViewById(R.id.connectTextView);
		// The failed connection attempt can take a long time, so up to 12 s is allowed before the
		// label goes back to "Press to connect".
		waitFor("Press to connect", () -> "Press to connect".contentEquals(connect.getText()), 12000);
		assertEquals("Connecting fail", ShadowToast.getTextOfLatestToast());
		net("scv");
		connect.performClick();
		waitFor("Connected", () -> "Connected".contentEquals(connect.getText()), 5000);
		close(controller);
	}

	@Test
	public void slowInformationGivesTheModelAndTheSettings() throws Exception {
		ActivityController<MainActivity> controller = connectedMain("--model", "R1N", "--speed-limit", "10",
				"--sensitivity", "80", "--pitch-offset", "2", "--light", "1", "--gps", "0");
		MainActivity main = controller.get();
		assertEquals(R.drawable.car_main_r1n, imageOf(main, R.id.typeImageView));
		assertEquals(10, car.getSpeedMax());
		assertEquals(80, car.getSensitivity());
		assertEquals(2, car.getAnglez());
		assertEquals(1, car.getLightOnOff());
		assertEquals(0, car.getGPSOnOff());
		// Fast updates keep arriving during this 1.5 s, so the control button is checked only
		// after they have had a chance to change it.
		pass(1500);
		assertFalse("no remote control for the R1N", main.findViewById(R.id.controlImageButton).isClickable());
		close(controller);

		controller = connectedMain("--model", "R1S", "--gps", "1");
		assertEquals(R.drawable.car_main_r1s, imageOf(controller.get(), R.id.typeImageView));
		assertEquals(1, car.getGPSOnOff());
		pass(1500);
		assertTrue(controller.get().findViewById(R.id.controlImageButton).isClickable());
		// A model byte it does not know turns remote control off, and the next fast update keeps it off.
		CAN_msg unknownModel = new CAN_msg();
		unknownModel.ex_data = new byte[108];
		unknownModel.ex_data[104] = 99;
		// The message goes straight to the activity's TimerHandler with what 2 and the CAN_msg as
		// its object, so the running service does not need to change.
		controller.get().TimerHandler.obtainMessage(2, unknownModel).sendToTarget();
		pass(1500);
		assertFalse(controller.get().findViewById(R.id.controlImageButton).isClickable());
		close(controller);
	}

	@Test
	public void bootButtonTurnsTheScvOffAndOn() throws Exception {
		ActivityController<MainActivity> controller = connectedMain();
		press(controller, R.id.bootImageButton, R.drawable.car_main_shutdown);
		assertEquals(WORK_MODE.shutdown, car.getWORK_MODE());
		press(controller, R.id.bootImageButton, R.drawable.car_main_idle);
		close(controller);
	}

	@Test
	public void bootButtonBranches() throws Exception {
		// Each row restarts the service in a given work mode. It then expects a certain mode
		// picture after one boot press, plus a toast where the press is refused.
		expect(R.id.bootImageButton, R.drawable.car_main_rookie, null, "--work", "shutdown", "--mode", "rookie");
		expect(R.id.bootImageButton, R.drawable.car_main_shutdown, null, "--work", "carry");
		expect(R.id.bootImageButton, R.drawable.car_main_drive, "Power off denied when a driver is on", "--work", "drive");
		expect(R.id.bootImageButton, R.drawable.car_main_remote_control, "Power off denied when the SCV is remote controlled",
				"--work", "remoteControl");
	}

	@Test
	public void modeButtonEntersCarry() throws Exception {
		expect(R.id.modeImageButton, R.drawable.car_main_carry, null);
	}

	@Test
	public void modeButtonBranches() throws Exception {
		expect(R.id.modeImageButton, R.drawable.car_main_rookie, null, "--work", "carry");
		expect(R.id.modeImageButton, R.drawable.car_main_idle, null, "--mode", "rookie");
		expect(R.id.modeImageButton, R.drawable.car_main_rookie, null, "--work", "drive");
		// Pressing mode while driving changes the picture to rookie, but the work mode stays at
		// drive.
		assertEquals(WORK_MODE.drive, car.getWORK_MODE());
		expect(R.id.modeImageButton, R.drawable.car_main_remote_control, "Switch modes denied when the SCV is remote controlled",
				"--work", "remoteControl");
	}

	// Starts the SCV with options, presses the button and waits for the mode picture (and the toast) it leads to.
	private void expect(int button, int modeImage, String toast, String... options) throws Exception {
		ActivityController<MainActivity> controller = connectedMain(options);
		// The reset comes after connecting, so an expected null means the press itself showed no
		// toast, whatever the connection showed before.
		ShadowToast.reset();
		press(controller, button, modeImage);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		close(controller);
	}

	/**
	 * The fixed 1.2 s pass matters when the expected picture equals the current one. Without it,
	 * the wait would succeed at once, before the SCV had answered the press.
	 */
	private void press(ActivityController<MainActivity> controller, int button, int modeImage) throws Exception {
		controller.get().findViewById(button).performClick();
		pass(1200);
		waitFor("the mode picture", () -> imageOf(controller.get(), R.id.modeImageView) == modeImage, 2000);
	}
}
