/*
 * Checks the splash screen against an advertisement service that net starts through stubs/net.sh
 * before each test. With the default data the screen shows a clickable picture that opens a web
 * link and then moves on to MainActivity. With other data, or with the service stopped, it shows
 * nothing clickable and still finishes.
 */
package inmotion;

import static inmotion.Stubs.net;
import static inmotion.Stubs.pass;
import static inmotion.Stubs.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.bralatix.internation.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadActivityTest {

	@Before
	public void startServer() throws Exception {
		net("ad");
	}

	@Test
	public void showsTheWelcomeAdvertisementThenOpensTheMainScreen() throws Exception {
		LoadActivity splash = Robolectric.buildActivity(LoadActivity.class).setup().get();
		ImageView adv = splash.findViewById(R.id.adv);
		// The picture comes from the network, so the main looper runs in real time for up to 4 s
		// until a drawable is set.
		waitFor("the advertisement", () -> adv.getDrawable() != null, 4000);
		adv.performClick();
		Intent view = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://app.example/welcome", view.getDataString());
		// After the link opens, the splash still finishes by itself, and its next started activity
		// must then be MainActivity.
		waitFor("the main screen", splash::isFinishing, 5000);
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anUnknownFlagOrNoServerLeavesNoAdvertisement() throws Exception {
		net("ad", "--data", "src/test/resources/adverts-other.json");
		LoadActivity splash = Robolectric.buildActivity(LoadActivity.class).setup().get();
		pass(1500);
		// The first splash gets 1.5 s to reach the running service. Stopping it then leaves the
		// second splash with no server, and the 5.5 s that follows covers both screens.
		net("stop", "ad");
		LoadActivity offline = Robolectric.buildActivity(LoadActivity.class).setup().get();
		pass(5500);
		for (LoadActivity activity : new LoadActivity[] { splash, offline }) {
			ImageView adv = activity.findViewById(R.id.adv);
			assertNull(adv.getDrawable());
			assertFalse(adv.hasOnClickListeners());
			assertTrue(activity.isFinishing());
		}
	}
}
