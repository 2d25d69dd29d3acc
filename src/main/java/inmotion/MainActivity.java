/*
 * Shows live readings from a vehicle reached through DeviceInterface's CAN request calls, and
 * sends it mode commands. ConnectingTask searches for the device off the UI thread. On success, a
 * background thread requests a fast-information frame about once a second and posts each reply to
 * TimerHandler, which runs updateUIContent on the main thread; a single slow-information request
 * fills in the model and settings. Decoded values go both to the views and to the CarData object
 * from getCarData(). receiveFastInformationFlag, shared by the UI and the polling thread, keeps
 * polling alive until destroy or a broken link.
 */
package inmotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralatix.internation.R;

import inmotion.Common.Common;
import inmotion.Wificonnect.CAN_msg;
import inmotion.Wificonnect.DeviceInterface;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;

public class MainActivity extends Activity {
	private ImageButton mBootBtn;
	private ImageButton mModeBtn;
	private ImageButton mControlBtn;
	private LinearLayout mNextLinearLayout;
	private ImageView mModeIv;
	private ImageView mAngleIv;
	private ImageView mModelIv;
	private TextView mAngleTv;
	private TextView mSpeedTv;
	private TextView mBatteryTv;
	private TextView mPathTv;
	private TextView mViameterTv;
	private TextView mPowerTv;
	private TextView mJourneyTextView;
	private RoundProgressBar mProgressBar;
	private RotateAnimation mRotateAnimation;
	private ConnectingTask connectingTask;
	private TextView connectTv;
	private ImageView mbatteryIv;
	private DevicesConnect devicesConnect;
	/**
	 * At most one decimal is shown and a trailing zero is dropped, e.g. 12.0 becomes "12" and 3.46
	 * becomes "3.5".
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("#.#");
	/**
	 * Set from every fast frame and read by the click listener and the power and average-speed
	 * logic; null until the first frame arrives.
	 */
	private Common.MODE mMode;
	private Common.WORK_MODE mWorkMode;
	private CarData mCarData;
	/**
	 * Set only by updateSlowInformation; while it is null, updateUIContent never makes the
	 * remote-control button clickable.
	 */
	private Common.MODEL mModel;
	/**
	 * Port handles from CreateRxPort, one per kind of request, passed to RequestCANMsg so each
	 * request gets its replies on its own port.
	 */
	private int FastInformationRxPort;
	private int SlowInformationRxPort;
	private int BootRxPort;
	// 记录行驶起始里程
	private double mViameterStart = -1;
	private Date mDateStart;
	/**
	 * -1 means no journey start is recorded; it is reset only when a frame reports shutdown.
	 */
	private double mJourneyStart = -1;
	// 当前角度值
	private double mAngleLast = 0;
	private Long mTime;
	double mData;

	// 传递消息message type
	private static final int NEW_FASTINFORMATION_MSG = 1;
	private static final int NEW_SLOWINFORMATION_MSG = 2;
	private static final int INTERNET_BREAK_MSG = 3;
	/**
	 * Set true only in onPostExecute after a successful connect; cleared in onDestroy and on
	 * INTERNET_BREAK_MSG, which makes the polling loop exit at its next check.
	 */
	private boolean receiveFastInformationFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_main_activity);

		// 初始化控件
		initView();
		// 连接设备
		connectingTask = new ConnectingTask();
		// The device search runs in doInBackground, so it does not block onCreate.
		connectingTask.execute((Void) null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 如果没有连接则改变界面显示
		if (!DeviceInterface.getInstance().isConnected()) {
			mModeBtn.setClickable(false);
			mControlBtn.setClickable(false);
			mBootBtn.setImageResource(R.drawable.car_main_turnon);
			mModeBtn.setImageResource(R.drawable.car_main_mode_pressed);
			mControlBtn.setImageResource(R.drawable.car_main_remotecontrol_pressed);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// 获取小车信息
		receiveSlowInformation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 界面销毁时关闭连接
		receiveFastInformationFlag = false;
		try {
			DeviceInterface.getInstance().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		mBootBtn = (ImageButton) findViewById(R.id.bootImageButton);
		mModeBtn = (ImageButton) findViewById(R.id.modeImageButton);
		mControlBtn = (ImageButton) findViewById(R.id.controlImageButton);
		mNextLinearLayout = (LinearLayout) findViewById(R.id.nextLinearLayout);
		connectTv = (TextView) findViewById(R.id.connectTextView);
		connectTv.setClickable(false);

		ButtonClickListen buttonClickListen = new ButtonClickListen();
		mBootBtn.setOnClickListener(buttonClickListen);
		mModeBtn.setOnClickListener(buttonClickListen);
		mControlBtn.setOnClickListener(buttonClickListen);
		mNextLinearLayout.setOnClickListener(buttonClickListen);
		connectTv.setOnClickListener(buttonClickListen);

		mModeIv = (ImageView) findViewById(R.id.modeImageView);
		mAngleIv = (ImageView) findViewById(R.id.angleImageView);
		mModelIv = (ImageView) findViewById(R.id.typeImageView);
		mbatteryIv = (ImageView) findViewById(R.id.batteryImageView);

		mAngleTv = (TextView) findViewById(R.id.angleTextView);
		mSpeedTv = (TextView) findViewById(R.id.speedTextView);
		mBatteryTv = (TextView) findViewById(R.id.batteryTextView);
		mPathTv = (TextView) findViewById(R.id.pathTextView);
		mViameterTv = (TextView) findViewById(R.id.viameterTextView);
		mPowerTv = (TextView) findViewById(R.id.powerTextView);
		mJourneyTextView = (TextView) findViewById(R.id.journeyTextView);

		mProgressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
		mCarData = CarData.getCarData();

		// 控件参数读取
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car_main_speed);
		mProgressBar.setLayoutParams(new RelativeLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
		bitmap.recycle();
		// Speed values are fed to the bar directly, so a speed of 15 fills half of this range.
		mProgressBar.setMax(30);
		mProgressBar.setProgress(0);

		// 打开虚拟RX端口
		FastInformationRxPort = DeviceInterface.getInstance().CreateRxPort();
		BootRxPort = DeviceInterface.getInstance().CreateRxPort();
		SlowInformationRxPort = DeviceInterface.getInstance().CreateRxPort();

	}

	/**
	 * 接收实时信息（快速更新）
	 */
	private void receiveFastInformation() {
		// A fresh port is taken on every start of polling, including each reconnect.
		FastInformationRxPort = DeviceInterface.getInstance().CreateRxPort();
		// 快速更新数据
		final CAN_msg txmsg = new CAN_msg();
		txmsg.len = 8;
		txmsg.id = Common.PC_GET_FAST_INFO;
		txmsg.ch = 5;
		txmsg.data[0] = (byte) 0xFF;
		txmsg.data[1] = (byte) 0xFF;
		txmsg.data[2] = (byte) 0xFF;
		txmsg.data[3] = (byte) 0xFF;
		txmsg.data[4] = (byte) 0xFF;
		txmsg.data[5] = (byte) 0xFF;
		txmsg.data[6] = (byte) 0xFF;
		txmsg.data[7] = (byte) 0xFF;

		Thread do_send_thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Each pass requests a frame with a 1000 timeout, posts any non-null reply, and
				// then sleeps 1000 ms. If the link is down, it posts INTERNET_BREAK_MSG once and
				// exits the loop.
				while (receiveFastInformationFlag) {
					if (DeviceInterface.getInstance().isConnected()) {
						CAN_msg rxmsg = DeviceInterface.getInstance().RequestCANMsg(FastInformationRxPort, txmsg, 1000);
						if (rxmsg != null) {
							// Views may only be touched on the main thread, so replies travel
							// through TimerHandler instead of updating the UI here.
							TimerHandler.obtainMessage(NEW_FASTINFORMATION_MSG, rxmsg).sendToTarget();
						}
					} else {
						TimerHandler.sendEmptyMessage(INTERNET_BREAK_MSG);
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt is only logged; the loop keeps running while the flag is
						// true.
						e.printStackTrace();
					}
				}
			}
		});
		do_send_thread.start();

	}

	/**
	 * 更新实时信息界面
	 */
	private void updateUIContent(byte[] buf) {
		// 俯仰角 (Q16)
		mData = (Common.ByteToInt(0, buf) / 65536.0);
		mCarData.setAngle(mData);
		mAngleTv.setText(mDecimalFormat.format(mData));

		// The animation runs only when the angle changed. It rotates about the view's centre by
		// the negated angle, and fillAfter keeps the final rotation on screen until the next
		// change.
		if (mAngleLast != mData) {
			mRotateAnimation = new RotateAnimation((float) -mAngleLast, (float) -mData, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			mRotateAnimation.setDuration(1000);
			mRotateAnimation.setFillAfter(true);
			mAngleIv.startAnimation(mRotateAnimation);
			mAngleLast = mData;
		}

		// 车速
		mData = (Common.ByteToInt(12, buf) + Common.ByteToInt(16, buf)) / 7624.0;
		mCarData.setSpeed(mData);
		mSpeedTv.setText(mDecimalFormat.format(mData));
		if ((float) mData >= 0) {
			mProgressBar.setProgress((float) mData);
		} else {
			mProgressBar.setProgress(0);
		}

		// 电池电压
		mData = (Common.ByteToInt(24, buf) / 100.0 - 70) * 100 / (84 - 70.0);
		int battery = new BigDecimal(mData).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		if (battery >= 100)
			battery = 100;
		if (battery >= 90)
			mbatteryIv.setImageResource(R.drawable.car_main_battery_90_100);
		else if (battery >= 80)
			mbatteryIv.setImageResource(R.drawable.car_main_battery_80_90);
		else if (battery >= 60)
			mbatteryIv.setImageResource(R.drawable.car_main_battery_60_80);
		else if (battery >= 30)
			mbatteryIv.setImageResource(R.drawable.car_main_battery_30_60);
		else if (battery >= 10)
			mbatteryIv.setImageResource(R.drawable.car_main_battery_10_30);
		else if (battery >= 0)
			mbatteryIv.setImageResource(R.drawable.car_main_battery_0_10);
		mCarData.setBattery(battery);
		mBatteryTv.setText(battery + "%");
		// Integer arithmetic, e.g. battery 50 gives 750 / 100 = 7, and 100 gives 15.
		int path = battery * 15 / 100;
		mPathTv.setText(path + "");

		// 总里程
		mData = Common.ByteToLong(44, buf) / 57110163.79455429;
		mCarData.setViameter(mData);
		mViameterTv.setText(mDecimalFormat.format(mData));

		// 功率
		mData = (Common.ByteToInt(24, buf) / 100.0) * (Common.ByteToInt(20, buf) / 100.0);
		if (mWorkMode != Common.WORK_MODE.drive)
			mData = 0;
		mCarData.setPower(mData);
		mPowerTv.setText(mDecimalFormat.format(mData));

		// 模式
		mMode = Common.IntToMode(Common.ByteToInt(60, buf));
		mWorkMode = Common.IntToWorkMode(Common.ByteToInt(60, buf));
		mCarData.setMode(mMode);
		mCarData.setWORK_MODE(mWorkMode);
		// Shutdown greys out the buttons the same way onResume does when disconnected.
		if (mWorkMode == Common.WORK_MODE.shutdown) {

			mModeIv.setImageResource(R.drawable.car_main_shutdown);
			mModeBtn.setClickable(false);
			mControlBtn.setClickable(false);
			mBootBtn.setImageResource(R.drawable.car_main_turnon);
			mModeBtn.setImageResource(R.drawable.car_main_mode_pressed);
			mControlBtn.setImageResource(R.drawable.car_main_remotecontrol_pressed);
		} else {
			mModeBtn.setClickable(true);
			// Remote control is enabled only after slow information has set a model other than
			// R1N.
			if (mModel != null && mModel != Common.MODEL.R1N) {
				mControlBtn.setClickable(true);
			}
			mBootBtn.setImageResource(R.drawable.car_main_turnoff);
			mModeBtn.setImageResource(R.drawable.car_main_mode);
			mControlBtn.setImageResource(R.drawable.car_main_remotecontrol);
			if (mMode == Common.MODE.rookie) {
				mModeIv.setImageResource(R.drawable.car_main_rookie);

			} else if (mWorkMode == Common.WORK_MODE.idle) {
				mModeIv.setImageResource(R.drawable.car_main_idle);

			} else if (mWorkMode == Common.WORK_MODE.carry) {
				mModeIv.setImageResource(R.drawable.car_main_carry);

			} else if (mWorkMode == Common.WORK_MODE.drive) {
				mModeIv.setImageResource(R.drawable.car_main_drive);
			} else if (mWorkMode == Common.WORK_MODE.remoteControl) {
				mModeIv.setImageResource(R.drawable.car_main_remote_control);
			} else if (mWorkMode == Common.WORK_MODE.error) {
				mModeIv.setImageResource(R.drawable.car_main_error);
			} else if (mWorkMode == Common.WORK_MODE.chekc) {
				mModeIv.setImageResource(R.drawable.car_main_check);
			} else if (mWorkMode == Common.WORK_MODE.lock) {
				mModeIv.setImageResource(R.drawable.car_main_lock);
			}
		}
		// 是驾驶模式后无法遥控
		if (mWorkMode == Common.WORK_MODE.drive) {
			mControlBtn.setClickable(false);
			mControlBtn.setImageResource(R.drawable.car_main_remotecontrol_pressed);
		}
		// 平均车速
		if (mWorkMode == Common.WORK_MODE.drive) {
			// The first drive frame records the start distance and time. Later frames compute the
			// distance difference * 3600000 / elapsed ms, e.g. 0.5 over 1800000 ms gives 1.0. The
			// mTime != 0 check avoids dividing by zero when both readings fall in the same
			// millisecond.
			if (mViameterStart == -1) {
				mViameterStart = mCarData.getViameter();
				mDateStart = new Date(System.currentTimeMillis());
			} else {
				Date mDate = new Date(System.currentTimeMillis());
				mTime = mDate.getTime() - mDateStart.getTime();
				if (mTime != 0) {
					mCarData.setAverageSpeed((mCarData.getViameter() - mViameterStart) * 1000 * 60 * 60 / (double) mTime);
				}
			}
		} else {
			mViameterStart = -1;
			mCarData.setAverageSpeed(0);
		}

		// 旅程
		if (mWorkMode == Common.WORK_MODE.shutdown) {
			mJourneyStart = -1;
			mJourneyTextView.setText("0");
		} else {
			// The first non-shutdown frame only records the start, so the text is not updated
			// until the next frame. It then shows the difference times 1000, rounded half up, e.g.
			// 0.0126 gives 12.6, shown as 13.
			if (mJourneyStart == -1) {
				mJourneyStart = mCarData.getViameter();
			} else {
				mJourneyTextView.setText(String.valueOf(new BigDecimal((mCarData.getViameter() - mJourneyStart) * 1000).setScale(0, BigDecimal.ROUND_HALF_UP)
						.intValue()));
			}
		}
	}

	/**
	 * One listener serves all five clickable views and tells them apart by reference.
	 */
	private class ButtonClickListen implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (v == mBootBtn) {
				// 开关机
				if (!DeviceInterface.getInstance().isConnected()) {
					Toast.makeText(getApplicationContext(), "No SCV connected", Toast.LENGTH_SHORT).show();
				} else if (mMode == Common.MODE.rookie && mWorkMode == Common.WORK_MODE.shutdown) {
					sendMode((byte) 1);
				} else if (mMode == Common.MODE.general && mWorkMode == Common.WORK_MODE.shutdown) {
					sendMode((byte) 2);
				} else if (mWorkMode == Common.WORK_MODE.shutdown) {
					sendMode((byte) 2);
				} else if (mWorkMode == Common.WORK_MODE.drive) {
					Toast.makeText(getApplicationContext(), "Power off denied when a driver is on", Toast.LENGTH_SHORT).show();
				} else if (mWorkMode == Common.WORK_MODE.carry) {
					sendMode((byte) 9);
					sendMode((byte) 5);
				} else if (mWorkMode == Common.WORK_MODE.remoteControl) {
					Toast.makeText(getApplicationContext(), "Power off denied when the SCV is remote controlled", Toast.LENGTH_SHORT).show();
				} else {
					sendMode((byte) 5);
				}
			} else if (v == mModeBtn) {
				// 模式控制
				if (mMode == Common.MODE.rookie) {
					sendMode((byte) 7);
				} else if (mWorkMode == Common.WORK_MODE.idle) {
					sendMode((byte) 8);
				} else if (mWorkMode == Common.WORK_MODE.carry) {
					sendMode((byte) 9);
					sendMode((byte) 6);
				} else if (mWorkMode == Common.WORK_MODE.remoteControl) {
					Toast.makeText(getApplicationContext(), "Switch modes denied when the SCV is remote controlled", Toast.LENGTH_SHORT).show();
				} else if (mWorkMode == Common.WORK_MODE.drive && mMode == Common.MODE.rookie) {
					sendMode((byte) 7);
				} else if (mWorkMode == Common.WORK_MODE.drive && mMode == Common.MODE.general) {
					sendMode((byte) 9);
					sendMode((byte) 6);
				}
			} else if (v == mControlBtn) {// 遥控
				// Leaving carry sends 9 before the control screen opens.
				if (mWorkMode == Common.WORK_MODE.carry) {
					sendMode((byte) 9);
				}
				startActivity(new Intent(MainActivity.this, CarControlActivity.class));
			} else if (v == mNextLinearLayout) {// 设置
				startActivity(new Intent(MainActivity.this, CarSettingActivity.class));

			} else if (v == connectTv) {// 重新连接设备
				// Disabled so repeated taps do not start overlapping tasks; it becomes clickable
				// again on connect failure or on INTERNET_BREAK_MSG.
				connectTv.setClickable(false);
				connectingTask = new ConnectingTask();
				connectingTask.execute((Void) null);

				connectTv.setText("Connecting…");
			}

		}
	}

	/**
	 * 启动或关闭其他模式
	 */
	private void sendMode(byte mode) {
		// Does nothing when disconnected. Otherwise it builds a data frame with 0xB2 in byte 0 and
		// the mode code in byte 4.
		if (DeviceInterface.getInstance().isConnected()) {
			CAN_msg txmsg = new CAN_msg();
			txmsg.len = 8;
			txmsg.id = Common.PC_REMOTE_CONTROL;
			txmsg.ch = 5;
			txmsg.data[0] = (byte) 0xB2;
			txmsg.data[1] = (byte) 0x00;
			txmsg.data[2] = (byte) 0x00;
			txmsg.data[3] = (byte) 0x00;
			txmsg.data[4] = mode;
			txmsg.data[5] = (byte) 0x00;
			txmsg.data[6] = (byte) 0x00;
			txmsg.data[7] = (byte) 0x00;
			txmsg.type = DeviceInterface.CAN_FRAME.DATA_FRAME;

			// The reply is discarded. Consecutive sendMode calls run in the order written, each
			// issued after the previous call returns.
			DeviceInterface.getInstance().RequestCANMsg(BootRxPort, txmsg, 1000);
		}

	}

	/**
	 * 接收慢速信息
	 */
	private void receiveSlowInformation() {
		// 请求慢速数据
		CAN_msg txmsg = new CAN_msg();
		txmsg.len = 8;
		txmsg.id = Common.PC_GET_SLOW_INFO;
		txmsg.ch = 5;
		// Marked as a remote frame, whereas the fast request sets no type.
		txmsg.type = DeviceInterface.CAN_FRAME.REMOTE_FRAME;
		txmsg.data[0] = (byte) 0xFF;
		txmsg.data[1] = (byte) 0xFF;
		txmsg.data[2] = (byte) 0xFF;
		txmsg.data[3] = (byte) 0xFF;
		txmsg.data[4] = (byte) 0xFF;
		txmsg.data[5] = (byte) 0xFF;
		txmsg.data[6] = (byte) 0xFF;
		txmsg.data[7] = (byte) 0xFF;
		// Issued once per call; a null reply leaves the slow-information display unchanged.
		if (DeviceInterface.getInstance().isConnected()) {

			CAN_msg rxmsg = DeviceInterface.getInstance().RequestCANMsg(SlowInformationRxPort, txmsg, 1000);

			if (rxmsg != null) {
				TimerHandler.obtainMessage(NEW_SLOWINFORMATION_MSG, rxmsg).sendToTarget();

			}

		}
	}

	/**
	 * A Handler built without a Looper binds to the thread that constructs the activity (the main
	 * thread), so handleMessage may update views. Replies without ex_data are ignored.
	 */
	Handler TimerHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == NEW_FASTINFORMATION_MSG) {
				// 实时信息
				CAN_msg rxmsg = (CAN_msg) msg.obj;

				if (rxmsg.ex_data != null) {
					byte[] buf = rxmsg.ex_data;
					updateUIContent(buf);
				}

			} else if (msg.what == NEW_SLOWINFORMATION_MSG) {
				CAN_msg rxmsg = (CAN_msg) msg.obj;

				if (rxmsg.ex_data != null) {
					byte[] buf = rxmsg.ex_data;
					updateSlowInformation(buf);
				}
			} else if (msg.what == INTERNET_BREAK_MSG) {
				// Stops polling, closes the link, and turns the connect text into a retry button.
				receiveFastInformationFlag = false;
				try {
					DeviceInterface.getInstance().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				connectTv.setClickable(true);
				connectTv.setText("点击重试");
			}
		};
	};

	/**
	 * 显示车辆补充信息
	 */
	private void updateSlowInformation(byte[] buf) {
		// The model byte at 104 is read only when the buffer is longer than 104 bytes. Shorter
		// replies fall back to the R1N image and disable remote control, and a null model disables
		// it without changing the image.
		if (buf.length > 104) {
			mModel = Common.ByteToModel(buf[104]);
			if (mModel == null) {
				mControlBtn.setClickable(false);
			} else if (mModel == Common.MODEL.R1N) {
				mModelIv.setImageResource(R.drawable.car_main_r1n);
				mControlBtn.setClickable(false);
			} else if (mModel == Common.MODEL.R1S) {
				mModelIv.setImageResource(R.drawable.car_main_r1s);
			} else if (mModel == Common.MODEL.R1CF) {
				mModelIv.setImageResource(R.drawable.car_main_r1cf);
			} else if (mModel == Common.MODEL.R1AP) {
				mModelIv.setImageResource(R.drawable.car_main_r1ap);
			} else if (mModel == Common.MODEL.R1EX) {
				mModelIv.setImageResource(R.drawable.car_main_r1ex);
			} else if (mModel == Common.MODEL.R1Sample) {
				mModelIv.setImageResource(R.drawable.car_main_r1sample);
			} else if (mModel == Common.MODEL.R1T) {
				mModelIv.setImageResource(R.drawable.car_main_r1t);
			} else if (mModel == Common.MODEL.R1O) {
				mModelIv.setImageResource(R.drawable.car_main_r1o);
			}
		} else {
			mModelIv.setImageResource(R.drawable.car_main_r1n);
			mControlBtn.setClickable(false);
		}

		// Offset 60 in the slow frame is divided by 3812.0 and rounded half up, e.g. raw 38120
		// gives 10.
		int data = Common.ByteToInt(60, buf);
		data = new BigDecimal(data / 3812.0).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		mCarData.setSpeedMax(data);
		data = Common.ByteToInt(72, buf);
		mCarData.setSensitivity(data);
		data = Common.ByteToInt(56, buf);
		// A Q16 value rounded to a whole number, e.g. raw 196608 gives 3.
		data = new BigDecimal(data / 65536.0).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
		mCarData.setAnglez(data);
		Log.v("前后零点偏移", data + "");
		data = Common.ByteToInt(88, buf);
		// The light, sound and GPS values are stored as raw ints, with no conversion.
		mCarData.setLightOnOff(data);
		data = Common.ByteToInt(84, buf);
		mCarData.setSoundOnOff(data);
		data = Common.ByteToInt(80, buf);
		mCarData.setGPSOnOff(data);
	}

	/**
	 * doInBackground runs on a worker thread and returns the result of searchDevices;
	 * onPostExecute receives it on the main thread.
	 */
	private class ConnectingTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			devicesConnect = new DevicesConnect();
			return devicesConnect.searchDevices();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The flag must be true before receiveFastInformation starts its thread; otherwise the
			// loop would exit at once.
			if (success) {
				// 如果连接成功则循环请求数据并更新界面（快速）
				connectTv.setText("Connected");
				connectTv.setClickable(false);
				receiveFastInformationFlag = true;
				receiveFastInformation();

				// 获取小车信息
				receiveSlowInformation();
			} else {
				connectTv.setClickable(true);
				connectTv.setText("Press to connect");
				Toast.makeText(getApplicationContext(), "Connecting fail", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

}
