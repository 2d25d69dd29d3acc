/*
 * Drives the remote-control screen end to end and checks the joystick's arithmetic on its own. The
 * first two tests open the dashboard through Stubs.connectedMain, follow its button to
 * CarControlActivity and switch on remote control. They then touch the joystick and read the speed
 * shown on screen, or the wheel speeds from fresh fast-information requests over DeviceInterface.
 * The last test swaps in a Control that only records frames, which checks the mapping from touch
 * point to speeds without a link. Because CarData is a singleton, the work mode the tests wait on
 * is the one the app itself stored.
 */
package inmotion;

import static inmotion.Stubs.close;
import static inmotion.Stubs.connectedMain;
import static inmotion.Stubs.drag;
import static inmotion.Stubs.pass;
import static inmotion.Stubs.textOf;
import static inmotion.Stubs.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.bralatix.internation.R;

import inmotion.Common.Common;
import inmotion.Common.Common.WORK_MODE;
import inmotion.Wificonnect.CAN_msg;
import inmotion.Wificonnect.DeviceInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CarControlActivityTest {
	private final CarData car = CarData.getCarData();
	private ActivityController<MainActivity> main;
	private ActivityController<CarControlActivity> controlController;

	// Opens the remote-control screen from the dashboard's button and enters remote control.
	private CarControlActivity openInRemoteControl() throws Exception {
		main = connectedMain();
		main.get().findViewById(R.id.controlImageButton).performClick();
		// The control screen is built from the intent the dashboard started, so it receives
		// whatever the app puts into that intent.
		controlController = Robolectric.buildActivity(CarControlActivity.class, shadowOf(main.get()).getNextStartedActivity());
		CarControlActivity control = controlController.setup().get();
		control.findViewById(R.id.turnOnImageButton).performClick();
		// Remote control counts as entered only once the work mode held in CarData reads
		// remoteControl; the test waits up to 3000 ms for that.
		waitFor("remote control", () -> car.getWORK_MODE() == WORK_MODE.remoteControl, 3000);
		return control;
	}

	private CarControlSurfaceView joystick(CarControlActivity control) {
		CarControlSurfaceView joystick = (CarControlSurfaceView) ((FrameLayout) control
				.findViewById(R.id.controlFrameLayout)).getChildAt(0);
		// Reports surfaceChanged with the view's own size through the shadow's fake holder, so the
		// joystick has a sized surface before it is touched.
		shadowOf(joystick).getFakeSurfaceHolder().emitSurfaceChanged(0, joystick.getWidth(), joystick.getHeight());
		return joystick;
	}

	private static void touch(CarControlSurfaceView joystick, int action, float x, float y) {
		// The event goes straight to onTouchEvent with down time, event time and meta state 0,
		// skipping view dispatch.
		joystick.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void joystickDrivesTheScvInRemoteControl() throws Exception {
		CarControlActivity control = openInRemoteControl();
		// Covered for a moment without being stopped, the page keeps its readouts live.
		controlController.pause().resume();
		pass(1500);
		CarControlSurfaceView joystick = joystick(control);
		// y -1000 lies far above the view, so the knob is held at the top of the rim for a full
		// forward push; the readout then shows 3, the default limit that the dialog displays in
		// the next test.
		touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2, -1000);
		waitFor("3 km/h", () -> textOf(control, R.id.speedTextView).equals("3"), 4000);
		touch(joystick, MotionEvent.ACTION_UP, joystick.getWidth() / 2, -1000);
		// Lifting the finger must bring the shown speed back to 0.
		waitFor("a stop", () -> textOf(control, R.id.speedTextView).equals("0"), 3000);
		control.findViewById(R.id.backBtn).performClick();
		// Back leaves remote control, so the work mode must return to idle and the screen must
		// finish.
		waitFor("idle", () -> car.getWORK_MODE() == WORK_MODE.idle, 3000);
		assertTrue(control.isFinishing());
		close(main);
	}

	@Test
	public void limitsDialogSetsWhatTheJoystickSends() throws Exception {
		CarControlActivity control = openInRemoteControl();
		control.findViewById(R.id.settingImageButton).performClick();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("3", ((android.widget.TextView) dialog.findViewById(R.id.controlMaxTextView)).getText().toString());
		drag(dialog.findViewById(R.id.controlMaxSeekBar), 5);
		drag(dialog.findViewById(R.id.turnMaxSeekBar), 2);
		CarControlSurfaceView joystick = joystick(control);
		touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2, -1000);
		// The same full forward push now reads 5, the new limit set by the drag above.
		waitFor("5 km/h", () -> textOf(control, R.id.speedTextView).equals("5"), 4000);
		// x 10000 at mid height holds the knob on the right-hand rim with no forward part, so only
		// the turn speed is nonzero.
		touch(joystick, MotionEvent.ACTION_MOVE, 10000, joystick.getHeight() / 2);
		// Held on the rim, the knob gives just under the full 2 x 571.
		waitFor("a right turn", () -> wheel(12) >= 1140 && wheel(12) <= 1142 && wheel(16) == -wheel(12), 3000);
		touch(joystick, MotionEvent.ACTION_UP, 10000, joystick.getHeight() / 2);
		// The back key is consumed by finishing the screen, yet onKeyDown returns false; both
		// facts are asserted.
		assertTrue(control.onKeyDown(KeyEvent.KEYCODE_BACK, null) == false && control.isFinishing());
		waitFor("idle", () -> car.getWORK_MODE() == WORK_MODE.idle, 3000);
		close(main);
	}

	// A wheel speed as the SCV reports it in its fast information.
	private static int wheel(int offset) {
		CAN_msg tx = new CAN_msg();
		tx.id = Common.PC_GET_FAST_INFO;
		DeviceInterface link = DeviceInterface.getInstance();
		// Each call makes a fresh receive port and reads 4 little-endian bytes of the answer's
		// ex_data at the given offset.
		return Common.ByteToInt(offset, link.RequestCANMsg(link.CreateRxPort(), tx, 1000).ex_data);
	}

	@Test
	public void joystickDeadZoneQuadrantsAndRelease() {
		CarControlActivity activity = Robolectric.buildActivity(CarControlActivity.class).setup().get();
		final List<int[]> frames = new ArrayList<int[]>();
		// This anonymous subclass of the inner Control records each frontSpeed and turnSpeed pair
		// instead of sending it.
		CarControlActivity.Control control = activity.new Control() {
			@Override
			public void sendControl(int frontSpeed, short turnSpeed) {
				frames.add(new int[] { frontSpeed, turnSpeed });
			}
		};
		// The outer circle is 200 px wide: radius 100 around (200, 200), dead zone 15 px.
		CarControlSurfaceView joystick = new CarControlSurfaceView(activity, 400, 400, control);
		// Each row holds x, y, the expected frontSpeed and the expected turnSpeed. (210, 190) is
		// about 14 px from the centre, inside the dead zone, so it gives 0, 0. (200, 50) is 150 px
		// up, held to the 100 px rim, so it gives the full 11436. (150, 150) is halfway up and
		// left, giving 5718 and -856, the halves of 11436 and 1713 with the fraction dropped. The
		// same offset downward gives -2859, half of what it gives forward.
		int[][] cases = { { 210, 190, 0, 0 }, { 200, 50, 11436, 0 }, { 100, 200, 0, -1713 },
				{ 150, 150, 5718, -856 }, { 250, 150, 5718, 856 }, { 150, 250, -2859, -856 }, { 250, 250, -2859, 856 } };
		for (int[] c : cases) {
			touch(joystick, MotionEvent.ACTION_DOWN, c[0], c[1]);
			// carMove turns the last touch into one sendControl; the test calls it after each
			// touch so every row yields exactly one frame.
			joystick.carMove();
			assertArrayEquals("at " + c[0] + "," + c[1], new int[] { c[2], c[3] }, frames.get(frames.size() - 1));
		}
		touch(joystick, MotionEvent.ACTION_UP, 250, 250);
		// Lifting sends one frame of zeros.
		assertArrayEquals(new int[] { 0, 0 }, frames.get(frames.size() - 1));
		// A cancelled gesture stops the car as a lift does.
		touch(joystick, MotionEvent.ACTION_DOWN, 250, 250);
		joystick.carMove();
		touch(joystick, MotionEvent.ACTION_CANCEL, 250, 250);
		assertArrayEquals(new int[] { 0, 0 }, frames.get(frames.size() - 1));
	}
}
