package inmotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bralatix.internation.R;

/**
 * @file CarControlSurfaceView.java
 * @brief Joystick control class
 * @details In large rectangular control, draw inner smaller circle is Joystick.
 * @param MAX_FORWARD_SPEED the car max forward speed
 * @param MAX_BACK_SPEED the car max back speed
 * @param MAX_LEFT_SPEED the max left speed
 * @param MAX_RIGHT_SPEED the car max right speed
 * @param SENSOR_X
 * @param SENSOR_Y
 * @param mCircleBitmap
 * @param mExCircleBitmap
 * @param mCircleR bitmap
 * @param mCircleX
 * @param mCircleY
 * @param mExCircleR
 * @param mExCircleX
 * @param mExCircleY
 */


public class CarControlSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private SurfaceHolder mSurfaceHolder;   ///< mSurfaceHolder display any controls in window
	private Thread mThread;
	private Thread mControlThread;
	private Canvas mCanvas;
	private Paint mPaint;

	private static int MAX_FORWARD_SPEED = 10000;   ///< MAX_FORWARD_SPEED as max go-forward speed
	private static int MAX_BACK_SPEED = -10000;     ///< MAX_BACK_SPEED as max go-back speed
	private static int MAX_LEFT_SPEED = -3000;      ///< MAX_LEFT_SPEED as max left speed
	private static int MAX_RIGHT_SPEED = 3000;      ///< MAX_RIGHT_SPEED as max right speed
	private static int SENSOR_X = 1;
	private static int SENSOR_Y = 1;
	private static int REMOTE_INDEX = 3;

	private int mSpeed;
	private short mTurnSpeed;

	private boolean flag = true;
	private boolean mControlFlag = false;

	private float mCircleR; ///< mCircleR the watch ball radius
	private float mCircleX; ///< mCircleX the x-axis position of the watch ball
	private float mCircleY; ///< mCircleY the y-axis position of the watch ball
	private Bitmap mCircleBitmap;   ///< mCircleBitmap as a name say, here is a bitmap

	private float mExCircleR;   ///< mExCircleR the ex_watch ball R
	private float mExCircleX;   ///< mExCircleX the X coordinate of ex_circle
	private float mExCircleY;   ///< mExCircleY the Y coordinate of ex_circle
	private Bitmap mExCircleBitmap; ///< mExCircleBitmap here is a bitmap

	//初始接触点
	private float mOriginX = mCircleX;
	private float mOriginY = mCircleY;
	private int mArea; ///< mArea the middle square area around the x-axis and y-axis direction of the control
	private boolean right = false;
	private boolean left = false;
	private boolean forward = false;
	private boolean backward = false;

	private float mLeftEdge;
	private float mRightEdge;
	private float mTopEdge;
	private float mBottomEdge;

	private CarControlActivity.Control mControl;

	/**
	 * @brief class CarControlSurfaceView constructor
	 * @details 1、load the bitmaps and place the circles in the center; 2、set the length of touch area;
	 *          3、keep the screen bright; 4、get hold of the screen and register the Callback; 5、init the Paint.
	 */
	public CarControlSurfaceView(Context context, int controlWidth, int controlHeight,CarControlActivity.Control control) {
		super(context);
		mCircleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.car_control_circle);
		mExCircleBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.car_control_excircle);
		// Radii and centre come from int division. Example: a bitmap 301 px wide gives radius 150.
		mExCircleR = mExCircleBitmap.getWidth() / 2;
		mExCircleX = controlWidth / 2;
		mExCircleY = controlHeight / 2;
		mCircleR = mCircleBitmap.getWidth()/2;
		mCircleX = mExCircleX;
		mCircleY = mExCircleY;

		// The rest position is taken here, after centring; the field initialisers ran while
		// mCircleX and mCircleY were still 0.
		mOriginX = mCircleX;
		mOriginY = mCircleY;

		// Dead zone is 15% of the outer radius on each side of the centre. Example: radius 200
		// gives 30 px, so an offset up to 30 px sends nothing on that axis.
		mArea = (int)(mExCircleR * 0.15);

		mLeftEdge = mExCircleX - mArea;
		mRightEdge = mExCircleX + mArea;
		mTopEdge = mExCircleY - mArea;
		mBottomEdge = mExCircleY + mArea;
		mControl = control;

		setKeepScreenOn(true);
		mSurfaceHolder = this.getHolder();
		mSurfaceHolder.addCallback(this);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	/**
	 * @brief Create surface get/return surface time
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * @brief surface has changed: start the drawing and control threads
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// The loops of an earlier change end first, so only one pair ever runs. The flag must be
		// true before the new threads start; surfaceDestroyed clears it and waits for both loops.
		surfaceDestroyed(holder);
		flag = true;
		mThread = new Thread(this);
		mControlThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (flag) {
					// carMove runs only while a finger is down; otherwise the loop just idles.
					if (mControlFlag) {
						carMove();
					}
					try {
						Thread.sleep(50);
					} catch (Exception e) {
					}
				}
			}
		});
		mControlThread.start();
		mThread.start();
	}

	/**
	 * @brief surface is destroyed
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		flag = false;
		try {
			if (mThread != null) {
				mThread.join();
				mControlThread.join();
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * @brief get the result value from ex_circle
	 * @details calculate the angle between the draging and ex_cirlce
	 * @return the angle in radians
	 */
	public double getRad(float px1, float py1, float px2, float py2) {
		//得到两点X的距离  
		float x = px2 - px1;
		//得到两点Y的距离  
		float y = py1 - py2;
		//算出斜边长度  
		float hypotenuse = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		//得到这个角度的余弦值（通过三角函数中的定理 ：邻边/斜边=角度余弦值）  
		float cosAngle = x / hypotenuse;
		//通过反余弦定理获取到其角度的弧度  
		float rad = (float) Math.acos(cosAngle);
		//注意：当触屏的位置Y坐标<摇杆的Y坐标我们要取反值-0~-180  
		if (py2 < py1) {
			// Screen y grows downward, so a touch above the centre gets a negative angle, which
			// matches getXY. Example: a touch straight above gives x = 0, cos = 0, acos = π/2,
			// negated to -π/2, and sin(-π/2) = -1 puts the knob above the centre.
			rad = -rad;
		}
		return rad;
	}

	/**
	 * @brief Listen to surface touch events
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
				mControlFlag = true;
				// Outside the outer circle, the knob is held on the rim in the direction of the
				// finger. Here the distance is at least mExCircleR, so getRad does not divide by a
				// zero length.
				if (Math.sqrt(Math.pow((mExCircleX - (int) event.getX()), 2) + Math.pow((mExCircleY - (int) event.getY()), 2)) >= mExCircleR) {
					double tempRad = getRad(mExCircleX, mExCircleY, event.getX(), event.getY());
					getXY(mExCircleX, mExCircleY, mExCircleR, tempRad);
				}
				else {
					mCircleX = (int) event.getX();
					mCircleY = (int) event.getY();
				}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			// On release or a cancelled gesture, the knob re-centres and a stop frame is sent at
			// once, without waiting for the control loop; clearing mControlFlag then stops further
			// carMove frames. A carMove under way finishes first, so the stop frame is the last.
			synchronized (this) {
				mCircleX = mOriginX;
				mCircleY = mOriginY;
				mControl.sendControl(0, (short)0);
				mControlFlag = false;
			}
		}
		// Returning true keeps MOVE and UP events coming to this view.
		return true;
	}

	/**
	 * @brief get the value from R-rad
	 */
	public void getXY(float centerX, float centerY, float R, double rad) {
		//获取M，N坐标
		mCircleX = (float) (R * Math.cos(rad)) + centerX;
		mCircleY = (float) (R * Math.sin(rad)) + centerY;
	}

	/**
	 * @brief draw the circle and ex_circle
	 * @details create the control interface in the central area
	 */
	public void draw() {
		try {
			mCanvas = mSurfaceHolder.lockCanvas();
			// Each frame is cleared to transparent first so the old knob position does not remain.
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			mCanvas.drawBitmap(mExCircleBitmap, mExCircleX - mExCircleR, mExCircleY - mExCircleR, mPaint);	///< draw exterior circle
			mCanvas.drawBitmap(mCircleBitmap, mCircleX - mCircleR, mCircleY - mCircleR, mPaint);	///< draw joystick
		}
		catch(Exception e){
		}
		finally {
			try {
				if(mCanvas!=null)
					mSurfaceHolder.unlockCanvasAndPost(mCanvas);  ///< unlock screen
			} catch (Exception e) {

			}

		}
	}

	/**
	 * @brief Control display refresh time
	 */
	@Override
	public void run() {
		while (flag) {
			draw();
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * @brief Joystick control Speed
	 * @details speed and turn speed grow with the joystick offset from the center
	 */
	public synchronized void carMove() {
		mSpeed = 0;
		mTurnSpeed = 0;
		//前后移动不转弯
		if (mCircleX >= mLeftEdge && mCircleX <= mRightEdge) {
			//向前移动
			if (mCircleY < mTopEdge) {
				mSpeed = (int)(mControl.getMaxForwardSpeed() * (mExCircleY - mCircleY) / mExCircleR);
			}
			//向后移动
			else if (mCircleY > mBottomEdge) {
				// getMaxBackSpeed is negative and the offset positive, so reverse speeds come out
				// negative.
				mSpeed = (int)(mControl.getMaxBackSpeed() * (mCircleY - mExCircleY) / mExCircleR);
			}
		}
		//左右移动且不动
		else if (mCircleY >= mTopEdge && mCircleY <= mBottomEdge) {
			//左转
			if (mCircleX < mLeftEdge) {
				mTurnSpeed = (short)(mControl.getMaxLeftSpeed() * (mExCircleX - mCircleX) / mExCircleR);
			}
			//右转
			else if (mCircleX > mRightEdge) {
				mTurnSpeed = (short)(mControl.getMaxRightSpeed() * (mCircleX - mExCircleX) / mExCircleR);
			}
		}
		//不动
		else if (mCircleX >= mLeftEdge && mCircleX <= mRightEdge && mCircleY >= mTopEdge && mCircleY <= mBottomEdge) {
		}
		else {
			if (mCircleX < mLeftEdge && mCircleY < mTopEdge) {
				mSpeed = (int)(mControl.getMaxForwardSpeed() * (mExCircleY - mCircleY) / mExCircleR);
				mTurnSpeed = (short)(mControl.getMaxLeftSpeed() * (mExCircleX - mCircleX) / mExCircleR);
			}
			else if (mCircleX > mRightEdge && mCircleY < mTopEdge) {
				mSpeed = (int)(mControl.getMaxForwardSpeed() * (mExCircleY - mCircleY) / mExCircleR);
				mTurnSpeed = (short)(mControl.getMaxRightSpeed() * (mCircleX - mExCircleX) / mExCircleR);
			}
			else if (mCircleX < mLeftEdge && mCircleY > mBottomEdge) {
				mSpeed = (int)(mControl.getMaxBackSpeed() * (mCircleY - mExCircleY) / mExCircleR);
				mTurnSpeed = (short)(mControl.getMaxLeftSpeed() * (mExCircleX - mCircleX) / mExCircleR);
			}
			else if (mCircleX > mRightEdge && mCircleY > mBottomEdge) {
				mSpeed = (int)(mControl.getMaxBackSpeed() * (mCircleY - mExCircleY) / mExCircleR);
				mTurnSpeed = (short)(mControl.getMaxRightSpeed() * (mCircleX - mExCircleX) / mExCircleR);
			}
		}
		// Sent every 50 ms while touched, including zero frames when the knob is inside the dead
		// zone.
		mControl.sendControl(mSpeed, mTurnSpeed);
	}
}
