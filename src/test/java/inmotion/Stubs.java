package inmotion;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralatix.internation.R;

import inmotion.Wificonnect.DeviceInterface;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: restarts the stand-ins through stubs/net.sh and lets real time pass. */
class Stubs {

	/** (Re)starts a stand-in ("scv" or "ad") with options, or stops it ("stop", name). */
	static void net(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("bash", "stubs/net.sh"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).inheritIO().start();
		assertTrue("stubs/net.sh " + command, process.waitFor() == 0);
	}

	/** Runs the main looper in real time until the condition holds; fails after millis. */
	static void waitFor(String what, BooleanSupplier condition, int millis) throws Exception {
		for (int t = 0; !condition.getAsBoolean(); t += 50) {
			assertTrue("timed out waiting for " + what, t < millis);
			pass(50);
		}
	}

	/**
	 * Opens the dashboard with the SCV stand-in started with options, and waits until it is
	 * connected and has shown the first fast and slow information.
	 */
	static ActivityController<MainActivity> connectedMain(String... options) throws Exception {
		String[] args = new String[options.length + 1];
		args[0] = "scv";
		System.arraycopy(options, 0, args, 1, options.length);
		net(args);
		CarData.getCarData().setWORK_MODE(null);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		TextView connect = main.get().findViewById(R.id.connectTextView);
		waitFor("Connected", () -> "Connected".contentEquals(connect.getText()), 5000);
		waitFor("fast information", () -> CarData.getCarData().getWORK_MODE() != null, 3000);
		return main;
	}

	/** Closes the screen and the link, so that the next test starts from nothing. */
	static void close(ActivityController<?> controller) throws Exception {
		controller.pause().stop().destroy();
		DeviceInterface.getInstance().close();
	}

	static int imageOf(Activity activity, int id) {
		return Shadows.shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static String textOf(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Moves a seek bar as a finger does: the progress, then the lift. */
	static void drag(SeekBar seekBar, int progress) {
		seekBar.setProgress(progress);
		Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
	}

	/** Runs the main looper in real time for millis. */
	static void pass(int millis) throws Exception {
		for (int t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}
}
