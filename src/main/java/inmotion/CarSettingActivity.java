/*
 * Shows a vehicle's live readings and editable settings, and sends changed settings to the device
 * as CAN frames. onCreate builds the views and starts a background thread that posts a refresh to
 * TimerHandler each second, which copies values from the shared CarData object into the text
 * views. It also queues, on a single-thread executor, two reads (language, then volume) followed
 * by NEW_SLOWINFORMATION_MSG, so the slider and toggle pass runs only after both reads have
 * finished. Every setting change is queued on that same executor, so frames go out one at a time
 * in the order the user made them.
 */
package inmotion;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bralatix.internation.R;

import inmotion.Common.Common;
import inmotion.Wificonnect.CAN_msg;
import inmotion.Wificonnect.DeviceInterface;

import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CarSettingActivity extends Activity {
	private TextView mSpeedTv;
	private TextView mAverageSpeedTv;
	private TextView mViameterTv;
	private TextView mBatteryTv;
	private TextView mAngleTv;
	private TextView mPowerTv;
	private TextView mEnvironmentalTv;
	private TextView mSpeedMaxTv;
	private TextView mSensitivityTv;
	private TextView mAnglezTv;
	private SeekBar  mSpeedMaxSeekBar;
	private SeekBar  mSensitivitySeekBar;
	private SeekBar  mAnglezSeekBar;
	private SeekBar  mSoundSeekBar;
	private ImageView mBatteryIv;
	private ToggleButton mGPSToggleButton;
	private ToggleButton mLightToggleButton;
	private ToggleButton mLanguageToggleButton;
	private ToggleButton mLockToggleButton;
	/**
	 * Stays false until updateSlowInformation has set every toggle from device state, so those
	 * setChecked calls are not sent back to the device as commands.
	 */
	private boolean mToggleButtonflag = false;
	private ImageButton  mBackBtn;
	private CarData mCarData;
	/**
	 * One decimal place, e.g. 12.345 is shown as "12.3"; the environmental format below keeps two.
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("#.#");
	private DecimalFormat mDecimalFormatEnvironmental = new DecimalFormat("#.##");
	private SeekBarChangeListener mSeekBarChangeListener;
	private CheckedChangeListener mCheckedChangeListener;
	private final int UPDATE_DATA_MSG = 1; 
	private final int NEW_SLOWINFORMATION_MSG = 2; 
	/**
	 * Loop condition for the refresh thread in updateInformation; cleared in onStop and onDestroy,
	 * and set again in onRestart.
	 */
	private boolean receiveFastInformationFlag = true;
	/**
	 * Filled by getToggleButtonLanguage; 1 checks the language toggle, any other value unchecks
	 * it.
	 */
	private int mLanguageNo;
	/**
	 * Volume read from the device on a 0..10000 scale, mapped to the 0..100 slider by dividing by
	 * 10.
	 */
	private int mSound;
	/**
	 * Receive ports are created once in initView and reused by every read and setting request on
	 * this screen.
	 */
	private int SeekBarSystemParameterRxPort;
	private int ToggleButtonSystemParameterRxPort;
	// Each request waits up to a second for its answer, so they run here, in order, off the main thread
	private ExecutorService mRequestExecutor = Executors.newSingleThreadExecutor();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_setting_activity);
		
		initView();
		updateInformation();
		// If a read gets no reply, its field keeps its default of 0, so the slow pass shows volume
		// 0 and an unchecked language toggle.
		mRequestExecutor.execute(new Runnable() {
			@Override
			public void run() {
				getToggleButtonLanguage();
				getSeekBarSound();
				TimerHandler.sendEmptyMessage(NEW_SLOWINFORMATION_MSG);
			}
		});
	}

	private void initView(){
		mSpeedTv = (TextView)findViewById(R.id.speedTextView);
		mAverageSpeedTv = (TextView)findViewById(R.id.averageSpeedTextView);
		mViameterTv = (TextView)findViewById(R.id.viameterTextView);
		mBatteryTv = (TextView)findViewById(R.id.batteryTextView);
		mAngleTv = (TextView)findViewById(R.id.angleTextView);
		mPowerTv = (TextView)findViewById(R.id.powerTextView);
		mEnvironmentalTv = (TextView)findViewById(R.id.environmentalTextView);
		mSpeedMaxTv = (TextView)findViewById(R.id.speedMaxTextView);
		mSensitivityTv = (TextView)findViewById(R.id.sensitivityTextView);
		mAnglezTv = (TextView)findViewById(R.id.anglezTextView);
		mBatteryIv = (ImageView)findViewById(R.id.batteryImageView);

		mSpeedMaxSeekBar = (SeekBar)findViewById(R.id.speedMaxSeekBar);
		mSensitivitySeekBar = (SeekBar)findViewById(R.id.sensitivitySeekBar);
		mAnglezSeekBar = (SeekBar)findViewById(R.id.anglezSeekBar);
		mSoundSeekBar = (SeekBar)findViewById(R.id.soundSeekBar);

		
		mGPSToggleButton = (ToggleButton)findViewById(R.id.GPSToggleButton);
		mLightToggleButton = (ToggleButton)findViewById(R.id.lightToggleButton);
		mLanguageToggleButton = (ToggleButton)findViewById(R.id.languageToggleButton);
		mLockToggleButton = (ToggleButton)findViewById(R.id.lockToggleButton);
		
		mSeekBarChangeListener = new SeekBarChangeListener();
		mSpeedMaxSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mSensitivitySeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mAnglezSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mSoundSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mCheckedChangeListener = new CheckedChangeListener();
		mGPSToggleButton.setOnCheckedChangeListener(mCheckedChangeListener);
		mLightToggleButton.setOnCheckedChangeListener(mCheckedChangeListener);
		mLanguageToggleButton.setOnCheckedChangeListener(mCheckedChangeListener);
		mLockToggleButton.setOnCheckedChangeListener(mCheckedChangeListener);
		
		mBackBtn = (ImageButton)findViewById(R.id.backBtn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mCarData = CarData.getCarData();
		SeekBarSystemParameterRxPort = DeviceInterface.getInstance().CreateRxPort();
		ToggleButtonSystemParameterRxPort = DeviceInterface.getInstance().CreateRxPort();
	}
	
	// Posts a refresh of the live values once a second while connected
	private void updateInformation(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop also ends when the connection drops, and the screen then stops
				// refreshing until onRestart starts a new thread.
				while(receiveFastInformationFlag && DeviceInterface.getInstance().isConnected()){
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
	
	@Override
    protected void onRestart() {
       super.onRestart();
       receiveFastInformationFlag = true;
       updateInformation();
	} 
	
	@Override
     protected void onStop() {
       super.onStop();
       receiveFastInformationFlag = false;
    } 
	@Override
     protected void onDestroy() {
       super.onDestroy();
       receiveFastInformationFlag = false;
       // Requests already queued still run, but no new ones are accepted after this.
       mRequestExecutor.shutdown();
    } 
	/**
	 * Built during construction on the main thread, so handleMessage runs there and may touch
	 * views even though the messages come from worker threads.
	 */
	Handler TimerHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
            case UPDATE_DATA_MSG:  
            	updateFastInformation();
                break;  
            case NEW_SLOWINFORMATION_MSG:
            	updateSlowInformation();
                break;
			}
		}
	};
	
	private void updateFastInformation(){
		mSpeedTv.setText(mDecimalFormat.format(mCarData.getSpeed()));
		mViameterTv.setText(mDecimalFormat.format(mCarData.getViameter()));
		mBatteryTv.setText(String.valueOf(mCarData.getBattery()));
		mAngleTv.setText(mDecimalFormat.format(mCarData.getAngle()));
		mPowerTv.setText(mDecimalFormat.format(mCarData.getPower()));
		mAverageSpeedTv.setText(mDecimalFormat.format(mCarData.getAverageSpeed()));
		// Environmental value is distance × 0.233, e.g. 10 becomes "2.33".
		mEnvironmentalTv.setText(mDecimalFormatEnvironmental.format(mCarData.getViameter() * 0.233));
		// Bands are checked from the highest down and the first match wins, e.g. 85 selects the
		// 80–90 image; a negative value leaves the current image unchanged.
		if(mCarData.getBattery() >= 90){
			mBatteryIv.setImageResource(R.drawable.car_detail_battery_90_100);
		}else if(mCarData.getBattery() >= 80){
			mBatteryIv.setImageResource(R.drawable.car_detail_battery_80_90);
		}else if(mCarData.getBattery() >= 60){
			mBatteryIv.setImageResource(R.drawable.car_detail_battery_60_80);
		}else if(mCarData.getBattery() >= 30){
			mBatteryIv.setImageResource(R.drawable.car_detail_battery_30_60);
		}else if(mCarData.getBattery() >= 10){
			mBatteryIv.setImageResource(R.drawable.car_detail_battery_10_30);
		}else if(mCarData.getBattery() >= 0){
			mBatteryIv.setImageResource(R.drawable.car_detail_battery_0_10);
		}
	}
	
	private void updateSlowInformation(){
		int data = mCarData.getSpeedMax();
		Log.v("最大速度", String.valueOf(data));
		// A maximum speed outside 0..15 leaves the slider and label as they were.
		if(data >= 0 && data <= 15){
			mSpeedMaxSeekBar.setProgress(data);
			mSpeedMaxTv.setText(String.valueOf(data));
		}
		data = mCarData.getSensitivity();
		// The slider holds sensitivity minus 20, e.g. 50 becomes progress 30; any value outside
		// 20..200 shows as 200 at progress 180.
		if(data >= 20 && data <= 200){
			mSensitivitySeekBar.setProgress(data - 20);
			mSensitivityTv.setText(String.valueOf(data));
		}else{
			mSensitivitySeekBar.setProgress(180);
			mSensitivityTv.setText(String.valueOf(200));
		}
		data = mCarData.getAnglez();
		// The slider holds the angle plus 5, e.g. -2 becomes progress 3; values beyond ±5 are
		// clamped to the ends.
		if(data <= 5 && data >= -5){
			mAnglezSeekBar.setProgress(data + 5);
			mAnglezTv.setText(String.valueOf(data));
		}else if(data < -5){
			mAnglezSeekBar.setProgress(0);
			mAnglezTv.setText(String.valueOf(-5));
		}else if(data > 5){
			mAnglezSeekBar.setProgress(10);
			mAnglezTv.setText(String.valueOf(5));
		}
		
		// E.g. 4500 becomes progress 45; values outside 0..10000 are clamped to 0 or 100.
		if (mSound <= 10000 && mSound >= 0){
			mSoundSeekBar.setProgress(mSound / 10);
		}else if(mSound < 0){
			mSoundSeekBar.setProgress(0);
		}else if(mSound > 10000){
			mSoundSeekBar.setProgress(100);
		}
		
		if (mLanguageNo == 1){
			mLanguageToggleButton.setChecked(true);
		}else{
			mLanguageToggleButton.setChecked(false);
		}
		
		Common.WORK_MODE workMode = mCarData.getWORK_MODE();
		// Checked only in lock mode; every other work mode unchecks it.
		if(workMode == Common.WORK_MODE.lock){
			mLockToggleButton.setChecked(true);
		}else{
			mLockToggleButton.setChecked(false);
		}

		
		data = mCarData.getGPSOnOff();
		Log.v("GPS", String.valueOf(data));
		if(data == 1){
			mGPSToggleButton.setChecked(true);
		}else{
			mGPSToggleButton.setChecked(false);
		}
		
		data = mCarData.getLightOnOff();
		Log.v("灯光", String.valueOf(data));
		if(data == 1){
			mLightToggleButton.setChecked(true);
		}else{
			mLightToggleButton.setChecked(false);
		}
		// Raised last, after all toggles are set, so only later user changes reach the device.
		mToggleButtonflag = true;
	}
	
	/**
	 * onProgressChanged only updates the labels, using the same offsets as updateSlowInformation,
	 * while onStopTrackingTouch sends one frame when the thumb is released. The sound slider has
	 * no label.
	 */
	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(seekBar == mSpeedMaxSeekBar){
				mSpeedMaxTv.setText(String.valueOf(progress));
			}else if(seekBar == mSensitivitySeekBar){
				mSensitivityTv.setText(String.valueOf(progress + 20));
			}else if(seekBar == mAnglezSeekBar){
				mAnglezTv.setText(String.valueOf(progress - 5));
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(seekBar == mSpeedMaxSeekBar){
				int speed = mSpeedMaxSeekBar.getProgress();
				// Progress is multiplied by 3812 and sent as parameter 1, e.g. 10 is sent as
				// 38120.
				setSeekBarSystemParameter(1, speed * 3812);
			}else if(seekBar == mSensitivitySeekBar){
				int sensitivity = mSensitivitySeekBar.getProgress() + 20;
				setSeekBarSystemParameter(4, sensitivity);
			}else if(seekBar == mAnglezSeekBar){
				// The angle is shifted back by 5 and multiplied by 65536, e.g. progress 7 gives 2,
				// which is sent as 131072 under parameter 0.
				int angleZ = (mAnglezSeekBar.getProgress() - 5) * 65536;
				setSeekBarSystemParameter(0, angleZ);
			}else if(seekBar == mSoundSeekBar){
				// Multiplied back by 10 (45 becomes 450) to match the scale getSeekBarSound reads.
				// It is sent through the toggle helper, so the volume id becomes the frame id.
				int sound = (mSoundSeekBar.getProgress() ) * 10;
				setToggleButtonSystemParameter(Common.PC_MUSIC_SET_VOLUME, sound);
			}
		}
	}
	
	// Frame layout: bytes 0-3 parameter id, bytes 4-7 value
	private void setSeekBarSystemParameter(int id, int data){
		// Each int fills four payload bytes in the byte order chosen by Common.SignedIntToByte.
		byte idByte[] = Common.SignedIntToByte(id);
		byte dataByte[] = Common.SignedIntToByte(data);
		CAN_msg txmsg = new CAN_msg();
		txmsg.len = 8;
		// One frame id serves every system parameter; the parameter is picked by the id in bytes
		// 0–3, unlike setToggleButtonSystemParameter, where the id is the frame id itself.
		txmsg.id = Common.PC_SET_SYS_PAR;
		txmsg.ch = 5;
		txmsg.data[0] = idByte[0];
		txmsg.data[1] = idByte[1];
		txmsg.data[2] = idByte[2];
		txmsg.data[3] = idByte[3];
		txmsg.data[4] = dataByte[0];
		txmsg.data[5] = dataByte[1];
		txmsg.data[6] = dataByte[2];
		txmsg.data[7] = dataByte[3];
		txmsg.type = DeviceInterface.CAN_FRAME.DATA_FRAME;
		request(SeekBarSystemParameterRxPort, txmsg);
	}
	
	/**
	 * The setting is named by the frame id, its value fills bytes 0–3, and bytes 4–7 are zero.
	 */
	private void setToggleButtonSystemParameter(int id, int data){
		byte dataByte[] = Common.SignedIntToByte(data);
		CAN_msg txmsg = new CAN_msg();
		txmsg.len = 8;
		txmsg.id = id;
		txmsg.ch = 5;
		txmsg.data[0] = dataByte[0];
		txmsg.data[1] = dataByte[1];
		txmsg.data[2] = dataByte[2];
		txmsg.data[3] = dataByte[3];
		txmsg.data[4] = 0;
		txmsg.data[5] = 0;
		txmsg.data[6] = 0;
		txmsg.data[7] = 0;
		txmsg.type = DeviceInterface.CAN_FRAME.DATA_FRAME;
		request(ToggleButtonSystemParameterRxPort, txmsg);
	}
	
	// Sends a setting without waiting on the calling thread; the answer is not read
	private void request(final int rxPort, final CAN_msg txmsg){
		// Runs after any earlier queued request; each call may block the executor thread for up to
		// 1000 ms waiting for an answer.
		mRequestExecutor.execute(new Runnable() {
			@Override
			public void run() {
				DeviceInterface.getInstance().RequestCANMsg(rxPort, txmsg, 1000);
			}
		});
	}
	
	/**
	 * A remote frame with a zeroed payload asks the device for the current language. The call
	 * blocks for up to 1000 ms, so it runs only on the executor. With no reply, mLanguageNo keeps
	 * its previous value.
	 */
	private void getToggleButtonLanguage(){
		CAN_msg txmsg = new CAN_msg();
		txmsg.len = 8;
		txmsg.id = Common.PC_LANGUAGE_OPT;
		txmsg.ch = 5;
		txmsg.data[0] = (byte) 0x00;
		txmsg.data[1] = (byte) 0x00;
		txmsg.data[2] = (byte) 0x00;
		txmsg.data[3] = (byte) 0x00;
		txmsg.data[4] = (byte) 0;
		txmsg.data[5] = (byte) 0;
		txmsg.data[6] = (byte) 0;
		txmsg.data[7] = (byte) 0;
		txmsg.type = DeviceInterface.CAN_FRAME.REMOTE_FRAME;
		CAN_msg rxmsg = DeviceInterface.getInstance().RequestCANMsg(ToggleButtonSystemParameterRxPort, txmsg, 1000);
		if(rxmsg != null){
			// The value is taken from the first four bytes of the reply.
			mLanguageNo = Common.ByteToInt(0,rxmsg.data);
			Log.v("语言", String.valueOf(mLanguageNo));
		}
	}
	
	private void getSeekBarSound(){
		CAN_msg txmsg = new CAN_msg();
		txmsg.len = 8;
		txmsg.id = Common.PC_MUSIC_SET_VOLUME;
		txmsg.ch = 5;
		txmsg.data[0] = (byte) 0x00;
		txmsg.data[1] = (byte) 0x00;
		txmsg.data[2] = (byte) 0x00;
		txmsg.data[3] = (byte) 0x00;
		txmsg.data[4] = (byte) 0;
		txmsg.data[5] = (byte) 0;
		txmsg.data[6] = (byte) 0;
		txmsg.data[7] = (byte) 0;
		txmsg.type = DeviceInterface.CAN_FRAME.REMOTE_FRAME;
		// Reads on the slider port, while volume changes are sent on the toggle port through
		// setToggleButtonSystemParameter.
		CAN_msg rxmsg = DeviceInterface.getInstance().RequestCANMsg(SeekBarSystemParameterRxPort, txmsg, 1000);
		if(rxmsg != null){
			mSound = Common.ByteToInt(0, rxmsg.data);
		}
	}
	

	class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Once the flag is set, every change of state passes here, including changes made in
			// code such as the setChecked(false) below.
			if(mToggleButtonflag){
				if(buttonView == mGPSToggleButton){
					if(isChecked){
						setToggleButtonSystemParameter(Common.PC_GPS_SWITCH,1);
					}else{
						setToggleButtonSystemParameter(Common.PC_GPS_SWITCH,0);
					}
				}else if(buttonView == mLightToggleButton){
					if(isChecked){
						setToggleButtonSystemParameter(Common.PC_LED_CONTROL,1);
					}else{
						setToggleButtonSystemParameter(Common.PC_LED_CONTROL,0);
					}
				}else if(buttonView == mLanguageToggleButton){
					if(isChecked){
						setToggleButtonSystemParameter(Common.PC_LANGUAGE_OPT,1);
					}else{
						setToggleButtonSystemParameter(Common.PC_LANGUAGE_OPT,0);
					}
				}else if(buttonView == mLockToggleButton){
					Common.WORK_MODE workMode = mCarData.getWORK_MODE();
					// While CarData reports drive mode, nothing is sent; the toggle is set back to
					// unchecked and a toast is shown.
					if(workMode != Common.WORK_MODE.drive){
						if(isChecked){
							sendMode((byte)0x03);
						}else{
							sendMode((byte)0x04);
						}
					}else{
						 mLockToggleButton.setChecked(false);
						 Toast.makeText(CarSettingActivity.this, "Lock button becomes invalid when someone is driving",Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	
	/**
	 * Sent only while connected; otherwise the change is dropped without notice. Byte 0 holds a
	 * fixed command byte and byte 4 holds the mode.
	 */
	private void sendMode(byte mode){
		if (DeviceInterface.getInstance().isConnected()){
			CAN_msg txmsg = new CAN_msg();
			txmsg.len = 8;
			txmsg.id = Common.PC_REMOTE_CONTROL;
			txmsg.ch = 5;
			txmsg.data[0] = (byte)0xB2;
			txmsg.data[1] = 0x00;
			txmsg.data[2] = 0x00;
			txmsg.data[3] = 0x00;
			txmsg.data[4] = mode;
			txmsg.data[5] = 0x00;
			txmsg.data[6] = 0x00;
			txmsg.data[7] = 0x00; 
			txmsg.type = DeviceInterface.CAN_FRAME.DATA_FRAME;
			request(ToggleButtonSystemParameterRxPort, txmsg);
		}
	}
	
	
}
