/*
 * Renders the dashboard's RoundProgressBar into a bitmap and checks pixel colours on its ring and
 * at its centre.
 */
package inmotion;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.bralatix.internation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes draw paint real pixels that getPixel can read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundProgressBarTest {

	@Test
	public void drawsTheRingAndTheProgressFromTheTop() {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		// The gauge is taken from the inflated dashboard layout, so it carries that layout's
		// attributes and the app theme.
		View dashboard = LayoutInflater.from(context).inflate(R.layout.car_main_activity, null);
		RoundProgressBar gauge = dashboard.findViewById(R.id.roundProgressBar);
		// With max 30 and progress 15, the arc from the top covers the right half. So the pixel at
		// (175, 90), 85 px right of centre, is green, and its mirror at (5, 90) is white.
		gauge.setMax(30);
		gauge.setProgress(15);
		gauge.measure(View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
		gauge.layout(0, 0, 180, 180);
		Bitmap bitmap = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
		gauge.draw(new Canvas(bitmap));
		// The 10 px ring runs at radius 85: half of it, on the right, is progress.
		assertEquals(context.getColor(R.color.green), bitmap.getPixel(175, 90));
		assertEquals(context.getColor(R.color.white), bitmap.getPixel(5, 90));
		assertEquals(Color.TRANSPARENT, bitmap.getPixel(90, 90));
	}
}
