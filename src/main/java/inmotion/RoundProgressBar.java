/*
 * Draws a round gauge whose look comes from XML attributes, each with a default when it is
 * missing. setMax and setProgress store a value and post a redraw. onDraw then paints the ring,
 * the progress arc or sector, and the optional percentage from those fields. All three methods are
 * synchronized on the view, so a draw never sees max and progress from two different updates.
 */
package inmotion;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bralatix.internation.R;

/**
 * The round gauge: a ring, the progress over it as an arc (style STROKE) or a filled sector
 * (FILL) from the top clockwise, and, when textIsDisplayable, the progress in percent.
 */
public class RoundProgressBar extends View {
	/**
	 * These values are compared with the style attribute; any value other than FILL draws an arc.
	 */
	public static final int STROKE = 0;
	public static final int FILL = 1;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int textColor;
	private float textSize;
	private int max;
	private boolean textIsDisplayable;
	private int style;
	private float progress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every attribute read below falls back to its default when the layout leaves it out.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		roundColor = a.getColor(R.styleable.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.GREEN);
		roundWidth = a.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
		textColor = a.getColor(R.styleable.RoundProgressBar_textColor, Color.BLACK);
		textSize = a.getDimension(R.styleable.RoundProgressBar_textSize, 15);
		max = a.getInteger(R.styleable.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(R.styleable.RoundProgressBar_style, STROKE);
		// The TypedArray must be recycled once read and must not be used after this.
		a.recycle();
	}

	public synchronized void setMax(int max) {
		this.max = max;
		postInvalidate();
	}

	public synchronized void setProgress(float progress) {
		// Only the upper bound is clamped, so with max 100 a progress of 150 is stored as 100.
		this.progress = Math.min(progress, max);
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		float centreX = getWidth() / 2f;
		float centreY = getHeight() / 2f;
		// Half the stroke is taken off so the ring stays inside the view; a 200 by 100 view with
		// roundWidth 10 gives centre (100, 50) and radius 45.
		float radius = Math.min(centreX, centreY) - roundWidth / 2;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(centreX, centreY, radius, paint);

		paint.setColor(roundProgressColor);
		paint.setStyle(style == FILL ? Paint.Style.FILL : Paint.Style.STROKE);
		RectF oval = new RectF(centreX - radius, centreY - radius, centreX + radius, centreY + radius);
		// The sweep starts at -90 degrees, the top, and runs clockwise: progress 25 of max 100
		// sweeps 90 degrees. useCenter is true only for FILL, which closes the sweep into a pie
		// sector.
		canvas.drawArc(oval, -90, 360 * progress / max, style == FILL, paint);

		if (textIsDisplayable) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			paint.setTextAlign(Paint.Align.CENTER);
			// The cast drops the fraction, so 33.9 percent shows as "33%"; adding textSize / 2 to
			// the y position roughly centres the baseline text on the ring.
			canvas.drawText((int) (100 * progress / max) + "%", centreX, centreY + textSize / 2, paint);
		}
	}
}
