package inmotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bralatix.internation.R;

import inmotion.Common.Common;
import inmotion.Wificonnect.CAN_msg;
import inmotion.Wificonnect.DeviceInterface;

import java.text.DecimalFormat;
import java.util.Timer;

/**
 * @file CarControlActivity.java
 * @brief Control speed and turning radius in the screen to get speed and angle of the car.
 * @param mBackBtn
 * @param mTurnOnBtn
 * @param mSettingBtn
 * @param mSpeedTv
 * @param mAngleTv
 * @param mControlFlayout
 */

public class CarControlActivity extends Activity {

	/**
	 * Buttons, readouts and settings are all bound in initView; none of the listeners below may
	 * run before it.
	 */
	private ImageButton mBackBtn;   ///< mBackBtn Return car-control page
	private ImageButton mTurnOnBtn; ///< mTurnOnBtn Click to enter the car-control mode or quit
	private ImageButton mSettingBtn;///< mSettingBtn Then enter the settings page to setting the Max value
	private TextView mSpeedTv;      ///< mSpeedTv the 【SPEED】Control display of the screen can see its numerical state
	private TextView mAngleTv;      ///< mAngleTv the 【ANGLE】Control display can see the numerical setting status
	private FrameLayout controlFlayout; ///< controlFlayout set the Control

	private CarData mCarData;  ///< mCarData the inside Introduce Car's basic class
	private Control mControl;  ///< mControl the inside Introduce Control's basic class

	private static final int UPDATE_DATA_MSG= 1;///< the update data message

	private Timer mTimer;
	private int mControlRxPort;
	private int mTurnOffRxPort;

	private int mControlMax = 3;///< mControlMax the 【Max value】in the setting control
	private int mTurnMax = 3;   ///< mTurnMax the 【Max value】in the setting turning radius

	private SeekBar mControlMaxSeekBar;///< mControlMaxSeekBar is a control that displays a drag slider
	private SeekBar mTurnMaxSeekBar;    ///< mTurnMaxSeekBar is a control that displays a drag slider
	private SeekBarChangeListener mSeekBarChangeListener;   ///< the response of the Control to Drag or Slide

	private TextView mControlMaxTextView;///< mControlMaxTextView controls display of numerical status
	private TextView mTurnMaxTextView;   ///< mTurnMaxTextView controls display of numerical status

	private DecimalFormat mDecimalFormat = new DecimalFormat("#.#");///< mDecimalFormat numerical data format

	private boolean receiveFastInformationFlag = true;  ///< receiveFastInformationFlag the receive fast information status

	/**
	 * @brief To specific judgments, respectively, to determine whether to open or exit to control model
	 * @details When the user presses the Back button, quit the control mode and exit
	 */
	private class ButtonClickListen implements View.OnClickListener {  /// < @class ButtonClickListen is the control click class being achieved
		@Override
		public void onClick(View v) {
			// Toggles according to the work mode reported by CarData, not the button image; the
			// image is switched at once, without waiting for any reply from the car.
			if (v == mTurnOnBtn) { /// <  When you click the button
				if (mCarData.getWORK_MODE() == Common.WORK_MODE.remoteControl) {
					// the mode closed, then the status is changed
					mControl.turnOff();
					mTurnOnBtn.setImageResource(R.drawable.car_control_turnon_unpressed);
				}
				else {
					// the mode opened, then the status is changed
					mControl.turnOn();
					mTurnOnBtn.setImageResource(R.drawable.car_control_turnon_pressed);
				}
			}
			else if (v == mSettingBtn) {

				LinearLayout mLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.car_control_setting_dialog, null);

				mControlMaxSeekBar = (SeekBar) mLinearLayout.findViewById(R.id.controlMaxSeekBar);
				mTurnMaxSeekBar = (SeekBar) mLinearLayout.findViewById(R.id.turnMaxSeekBar);
				mControlMaxTextView = (TextView) mLinearLayout.findViewById(R.id.controlMaxTextView);
				mTurnMaxTextView = (TextView) mLinearLayout.findViewById(R.id.turnMaxTextView);

				// The listener is attached before the saved values are restored below, so
				// setProgress fires onProgressChanged and fills the text views.
				// onStopTrackingTouch is not fired by it, so the limits in mControl stay
				// unchanged.
				mControlMaxSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
				mTurnMaxSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

				AlertDialog.Builder mBuilder = new AlertDialog.Builder(CarControlActivity.this);
				mBuilder.setView(mLinearLayout).show();

				/// < restore the saved max values in the dialog
				mControlMaxSeekBar.setProgress(mControlMax);
				mTurnMaxSeekBar.setProgress(mTurnMax);
				mControlMaxTextView.setText(String.valueOf(mControlMax));
				mTurnMaxTextView.setText(String.valueOf(mTurnMax));
			}
			else if (v == mBackBtn) {
				// add exit code below
				if (mCarData.getWORK_MODE() == Common.WORK_MODE.remoteControl) {
					mControl.turnOff();
				}
				CarControlActivity.this.finish(); /// < Close the car-control page
			}
		}
	}

	@Override
	/**
	 * onCreate when an an Activity of the first view.
	 * A callback function to initialize what things after the call is created
	 */
	protected void onCreate(Bundle savedInstanceState) { /// < android over rewrite
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_control_activity);
		// initView must run before updateInformation, because the handler writes to mSpeedTv and
		// mAngleTv.
		initView();	/// < interface initialization
		updateInformation();
	}

	/**
	 * initView when an an Activity of the first view.
	 * the initialization part of the interface
	 */
	private void initView() {
		//screenWidth screen width
		//screenHeight screen height
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth(); /// < screen width
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight(); /// < screen height
		int upHeight, downHeight ;
		int controlWidth, controlHeight;
		Bitmap mUpBMP;
		Bitmap mDownBMP;
		mUpBMP = BitmapFactory.decodeResource(this.getResources(), R.drawable.title_backgroud);
		upHeight=mUpBMP.getHeight();
		mDownBMP =  BitmapFactory.decodeResource(this.getResources(), R.drawable.car_control_underline);
		downHeight=mDownBMP.getHeight();

		controlFlayout = (FrameLayout) findViewById(R.id.controlFrameLayout);
		// A fifth of the screen height is kept out of the joystick area, together with the title
		// and underline bitmaps. Example: screen 1280 high, title 100, underline 50 gives 1280 -
		// 100 - 50 - 256 = 874.
		int heightTable = screenHeight / 5;
		controlWidth = screenWidth;
		controlHeight = screenHeight - upHeight - downHeight - heightTable ;

		// Control and both receive ports are created before the joystick view gets mControl, since
		// every frame it sends uses one of these ports.
		mControl = new Control();
		// Remote-control and turn-on frames use this port; turn-off frames use the second one.
		mControlRxPort = DeviceInterface.getInstance().CreateRxPort();
		mTurnOffRxPort = DeviceInterface.getInstance().CreateRxPort();
		// controlFlayout is the current interface in a variety of elements for collective management
		controlFlayout.addView(new CarControlSurfaceView(this, controlWidth, controlHeight,mControl));

		mCarData = CarData.getCarData();

		mBackBtn = (ImageButton) findViewById(R.id.backBtn);
		mTurnOnBtn = (ImageButton) findViewById(R.id.turnOnImageButton);
		mSettingBtn = (ImageButton) findViewById(R.id.settingImageButton);

		mSpeedTv = (TextView) findViewById(R.id.speedTextView);
		mAngleTv = (TextView) findViewById(R.id.angleTextView);

		ButtonClickListen buttonClickListen = new ButtonClickListen();
		mSeekBarChangeListener = new SeekBarChangeListener();

		mBackBtn.setOnClickListener(buttonClickListen);  /// < create a new object, respectively three button, each button plus a response
		mTurnOnBtn.setOnClickListener(buttonClickListen);
		mSettingBtn.setOnClickListener(buttonClickListen);

		// Shows the pressed image when the car is already in remote-control mode as the page
		// opens.
		if (mCarData.getWORK_MODE() == Common.WORK_MODE.remoteControl) {
			mTurnOnBtn.setImageResource(R.drawable.car_control_turnon_pressed);
		}
	}

	/**
	 * onRestart when the car-control page comes back after being stopped
	 * reset it to be a running status
	 */
	@Override
	protected void onRestart(){
		super.onRestart();
		// when the car-control activity come back from the after close, the flag is changed true
		receiveFastInformationFlag = true;
		// and receiving speed, angle information to display
		updateInformation();
	}

	/**
	 * onStop when the car-control page is no longer visible; onRestart starts the polling again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Clearing the flag ends the polling thread after at most one more 1 s sleep.
		receiveFastInformationFlag = false;
	}

	/**
	 * onDestroy when the car-control is destroy
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Takes the car out of remote-control mode when the page goes away, so it is not left
		// waiting for joystick frames.
		if(mCarData.getWORK_MODE()== Common.WORK_MODE.remoteControl){  // when the mode is remoteControl
			mControl.turnOff();    // close the work mode
		}
		this.finish();
		receiveFastInformationFlag = false;
	}

	/**
	 * onKeyDown when the back key is pressed close the controlling mode and go back to car page
	 * @param keyCode  which key is pressed
	 * @param event  object of KeyEvent included on the keyboard event
	 * @return always false
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Leaves remote-control mode before closing. The method returns false even after finish(),
		// so the key is reported as not consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(mCarData.getWORK_MODE()== Common.WORK_MODE.remoteControl){
				mControl.turnOff();
			}
			finish();
		}
		return false;
	}

	private void updateInformation(){

		// Posts one refresh per second to the UI thread. The loop stops when the flag is cleared
		// or the device disconnects, and only updateInformation starts it again.
		new Thread(new Runnable() {
			public void run() {
				while(receiveFastInformationFlag&&DeviceInterface.getInstance().isConnected()){
					TimerHandler.sendEmptyMessage(UPDATE_DATA_MSG);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch the views.
	 */
	Handler TimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//@1You can revise here to load chagneable parameters, such as battary leavel, temperature, etc.
			switch (msg.what) {
				case UPDATE_DATA_MSG: // If other information needs to be updated, you may add case scheme
					updateUpInformation();
				// The update case falls into default, which only breaks; any case added after it
				// needs its own break.
				default:
					break;
			}
		}
	};

	private void updateUpInformation(){

		// "#.#" prints at most one decimal and drops a trailing zero: 12.0 shows as "12", 3.14 as
		// "3.1".
		mSpeedTv.setText(mDecimalFormat.format(mCarData.getSpeed()));
		mAngleTv.setText(mDecimalFormat.format(mCarData.getAngle()));

	}

    /**
      * @class Control
    **/
	public class Control {
		/**
		 * Defaults match a setting of 3: 3 * 3812 = 11436, -3 * 3812 / 2 = -5718, 3 * 571 = 1713.
		 */
		private int MAX_FORWARD_SPEED = 11436;
		private int MAX_BACK_SPEED = -5718;
		private int MAX_LEFT_SPEED = -1713;
		private int MAX_RIGHT_SPEED = 1713;

		/**
		 * setMaxForwardSpeed Set the max forward speed
		 * @param MAX_FORWARD_SPEED the new max forward speed
		 */
		public void setMaxForwardSpeed(int MAX_FORWARD_SPEED) {
			this.MAX_FORWARD_SPEED = MAX_FORWARD_SPEED;
		}

		/**
		 * getMaxForwardSpeed get max forward speed
		 * @return the MAX_FORWARD_SPEED
		 */
		public int getMaxForwardSpeed() {
			return MAX_FORWARD_SPEED;
		}

		/**
		 * setMaxBackSpeed Set the max back speed
		 * @param MAX_BACK_SPEED the new max back speed
		 */
		public void setMaxBackSpeed(int MAX_BACK_SPEED) {
			this.MAX_BACK_SPEED = MAX_BACK_SPEED;
		}

		/**
		 * getMaxBackSpeed get max back speed
		 * @return the MAX_BACK_SPEED
		 */
		public int getMaxBackSpeed() {
			return MAX_BACK_SPEED;
		}

		/**
		 * setMaxLeftSpeed Set the max left speed
		 * @param MAX_LEFT_SPEED the new max left speed
		 */
		public void setMaxLeftSpeed(int MAX_LEFT_SPEED) {
			this.MAX_LEFT_SPEED = MAX_LEFT_SPEED;
		}

		/**
		 * getMaxLeftSpeed get max left speed
		 * @return the MAX_LEFT_SPEED
		 */
		public int getMaxLeftSpeed() {
			return MAX_LEFT_SPEED;
		}

		/**
		 * setMaxRightSpeed set max right speed
		 * @param MAX_RIGHT_SPEED the new max right speed
		 */
		public void setMaxRightSpeed(int MAX_RIGHT_SPEED) {
			this.MAX_RIGHT_SPEED = MAX_RIGHT_SPEED;
		}

		/**
		 * getMaxRightSpeed get max right speed
		 * @return the MAX_RIGHT_SPEED
		 */
		public int getMaxRightSpeed() {
			return MAX_RIGHT_SPEED;
		}

		/**
		 * turnOn to enter the remote control mode
		 */
		public void turnOn() {
			turnOnControl();
		}

		/**
		 * TurnOff to Turn off the car action
		 */
		public void turnOff() {
			turnOffControl();
		}

		/**
		 * sendControl to send Controlling order
		 * @param frontSpeed the car speed
		 * @param turnSpeed the car turning radius
		 */
		public void sendControl(int frontSpeed, short turnSpeed) {
            // Drive frames go out only while connected and already in remote-control mode;
            // otherwise the call does nothing.
            if (DeviceInterface.getInstance().isConnected() && mCarData.getWORK_MODE() == Common.WORK_MODE.remoteControl) {
                byte[] frontByte = Common.SignedIntToByte(frontSpeed);
                byte[] turnByte = Common.SignedShortToByte(turnSpeed);
                CAN_msg txmsg = new CAN_msg();
                // The frame carries 8 data bytes: byte 0 = 1, byte 1 = 0, bytes 2-3 the turn
                // value, bytes 4-7 the speed, each split by the Common helpers.
                txmsg.len = 8;
                txmsg.id = Common.PC_ACTION_REMOTE_CONTROL;
                txmsg.ch = 5;
                //对应四个字节
                txmsg.data[0] = 1;
                txmsg.data[1] = 0;
                //左为负值，右为正值
                txmsg.data[2] = turnByte[0];
                txmsg.data[3] = turnByte[1];
                //向前为正值，向后为负值
                txmsg.data[4] = frontByte[0];
                txmsg.data[5] = frontByte[1];
                txmsg.data[6] = frontByte[2];
                txmsg.data[7] = frontByte[3];

                txmsg.type = DeviceInterface.CAN_FRAME.DATA_FRAME;
                DeviceInterface.getInstance().RequestCANMsg(mControlRxPort, txmsg, 1000);
            }
		}

		/**
		 * turnOnControl to send the order that enters the remote control mode
		 */
		private void turnOnControl() {
			// Unlike sendControl, this does not check the work mode, because it is the frame that
			// asks to enter it. It is the drive frame with speed and turn both zero.
			if (DeviceInterface.getInstance().isConnected()) {
				CAN_msg txmsg = new CAN_msg();
				txmsg.len = 8;
				txmsg.id = Common.PC_ACTION_REMOTE_CONTROL;
				txmsg.ch = 5;
				//对应四个字节
				txmsg.data[0] = 1;
				txmsg.data[1] = 0;
				//左为负值，右为正值
				txmsg.data[2] = 0;
				txmsg.data[3] = 0;
				//向前为正值，向后为负值
				txmsg.data[4] = 0;
				txmsg.data[5] = 0;
				txmsg.data[6] = 0;
				txmsg.data[7] = 0;

				txmsg.type = DeviceInterface.CAN_FRAME.DATA_FRAME;
				DeviceInterface.getInstance().RequestCANMsg(mControlRxPort, txmsg, 1000);
			}
		}

		/**
		 * turnOffControl to send the order that quits the remote control mode
		 */
		private void turnOffControl() {
			// All eight data bytes are zero. Byte 0 = 0 is what sets it apart from the turn-on
			// frame.
			if (DeviceInterface.getInstance().isConnected()) {
				CAN_msg txmsg = new CAN_msg();
				txmsg.len = 8;
				txmsg.id = Common.PC_ACTION_REMOTE_CONTROL;
				txmsg.ch = 5;
				//对应四个字节
				txmsg.data[0] = 0;
				txmsg.data[1] = 0;
				//左为负值，右为正值
				txmsg.data[2] = 0;
				txmsg.data[3] = 0;
				//向前为正值，向后为负值
				txmsg.data[4] = 0;
				txmsg.data[5] = 0;
				txmsg.data[6] = 0;
				txmsg.data[7] = 0;

				txmsg.type = DeviceInterface.CAN_FRAME.DATA_FRAME;
				DeviceInterface.getInstance().RequestCANMsg(mTurnOffRxPort, txmsg, 1000);
			}
		}
	}

    /**
     * @class SeekBarChangeListener to control the setting function
     */
	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		/**
		 * onProgressChanged to take the controlMax and turnMax from the drag button
		 * @param seekBar is the drag button location
		 * @param progress is the max ratio, to *3812 as max forward speed
		 * @param fromUser as whether from_user? YES
		 */
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// While dragging, only the label changes; the limits are applied when the finger
			// lifts.
			if (seekBar == mControlMaxSeekBar) {
				mControlMaxTextView.setText(String.valueOf(progress));
			}
			else if (seekBar == mTurnMaxSeekBar) {
				mTurnMaxTextView.setText(String.valueOf(progress));
			}
		}

		@Override
		/**
		 * onStartTrackingTouch to control the seekBar
		 * @param seekBar is the drag button location
		 */
		public void onStartTrackingTouch(SeekBar seekBar) {	}

		@Override
		/**
		 * onStopTrackingTouch to refresh the controlMax and turnMax
		 * @param seekBar is the drag button location
		 */
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seekBar == mControlMaxSeekBar) {
				mControlMax = mControlMaxSeekBar.getProgress();
				// Reverse is always half of forward and negative. Example: progress 2 gives
				// forward 7624 and back -3812. Progress 0 sets both to 0, so the joystick then
				// sends only zero speed.
				mControl.setMaxForwardSpeed(mControlMax * 3812);
				mControl.setMaxBackSpeed(-mControlMax * 3812 / 2);
			}
			else if (seekBar == mTurnMaxSeekBar) {
				mTurnMax = mTurnMaxSeekBar.getProgress();
				// Left is negative and right positive, with the same size. Example: progress 2
				// gives -1142 and 1142.
				mControl.setMaxLeftSpeed(-mTurnMax * 571);
				mControl.setMaxRightSpeed(mTurnMax * 571);
			}
		}
	}
}
