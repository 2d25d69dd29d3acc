package inmotion;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

	/** Runs the main looper in real time for millis. */
	static void pass(int millis) throws Exception {
		for (int t = 0; t < millis; t += 50) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}
}
