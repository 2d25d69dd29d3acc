/*
 * Finds devices on the local network over UDP and lets the user connect to one. A timer broadcasts
 * a request every second, while a background thread listens on port 48899 and passes each reply to
 * a main-thread Handler. The Handler drops repeats by MAC and appends a row, which the list
 * adapter renders. Clicking a row copies its address and port into fields and starts an AsyncTask
 * that connects through DeviceInterface; the screen closes on success. onDestroy sets the stop
 * flag, closes the socket, and cancels the timer and any connect in progress.
 */
package inmotion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatix.internation.R;

import inmotion.Wificonnect.DeviceInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchDevicesActivity extends ListActivity {

	private TextView mConnectStatusMessageView;
	private View mSearchFormView;
	private View mConnectStatusView;
	/**
	 * Non-null while a connect is running, so attemptConnect ignores further clicks; both
	 * completion callbacks reset it.
	 */
	private ConnectingTask mConnectTask = null;
	/**
	 * Assigned once and never cleared, so searchDevices starts the timer and the listener only on
	 * its first call.
	 */
	private SearchThread mSearchTask = null;
	// Both are set on one thread and read on another, so they are volatile
	volatile DatagramSocket RxDatagramSocket = null;
	private String mServerAddress;
	private String mServerPort;
	private volatile Boolean StopSearchFlag = false;
	/**
	 * Each row is a SparseArray keyed 0 name, 1 IP, 2 MAC, 3 port; the handler fills it and the
	 * adapter and click handler read it.
	 */
	private ArrayList<SparseArray<String>> mDataItem = new ArrayList<SparseArray<String>>();
	private DevicesListViewAdapter mDevicesListViewAdapter = null;
	private static final int NEW_RESPONSE_MSG = 1;

	Timer mTimer;
	private ImageButton mBackBtn;
	// Broadcasts the discovery request so that devices on the LAN answer on port 48899
	TimerTask timerTask = new TimerTask() {
		// Each run opens a fresh socket, sends one packet and closes the socket in finally; a
		// failed send is only logged, so the next tick just tries again.
		public void run() {
			String msg = "HF-A11ASSISTHREAD";
			DatagramSocket ds = null;
			try {
				ds = new DatagramSocket();
				DatagramPacket dp = new DatagramPacket(msg.getBytes(),
						msg.getBytes().length,
						InetAddress.getByName("255.255.255.255"), 48899);
				ds.send(dp);
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (ds != null) {
					ds.close();
				}
			}
		}
	};

	@SuppressLint("HandlerLeak")
	Handler rxMsgHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NEW_RESPONSE_MSG:
				// Response format: ip,mac,name
				String[] rxlist=((String)msg.obj).split(",");
				// Replies with fewer than three fields are ignored, and any fields past the third
				// are dropped.
				if(rxlist.length>=3){				
					// A reply whose MAC already appears in a row is dropped, so the repeated
					// broadcasts do not add the same device twice.
					for(int i=0; i<mDataItem.size();i++)
					{
						String mac=mDataItem.get(i).get(2);
						if (mac.equals(rxlist[1]))
							{super.handleMessage(msg);return;}
					}
					// The first accepted reply hides the searching message.
					findViewById(R.id.search_status_message).setVisibility(View.GONE);
					SparseArray<String> row= new SparseArray<String>();
					row.put(0, rxlist[2]);
					row.put(1, rxlist[0]);
					row.put(2, rxlist[1]);
					// Every row gets this same fixed port string, which onListItemClick later
					// hands to connectDevice.
					row.put(3, "17286");
					mDataItem.add(row);
					mDevicesListViewAdapter.notifyDataSetChanged();							
				}
				
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		mSearchFormView = findViewById(R.id.search_form);
		mConnectStatusView = findViewById(R.id.connect_status);
		mConnectStatusMessageView = (TextView) findViewById(R.id.connect_status_message);

		ListView listview = getListView();
		mDevicesListViewAdapter = new DevicesListViewAdapter(this);
		listview.setAdapter(mDevicesListViewAdapter);

		searchDevices();
		mBackBtn = (ImageButton) findViewById(R.id.backBtn);
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		});
	}

	/**
	 * The target comes from mServerAddress and mServerPort, which onListItemClick sets before
	 * calling this.
	 */
	public void attemptConnect() {

		if (mConnectTask != null) {
			return;
		}
		mConnectStatusMessageView
				.setText(R.string.connect_progress_connecting);
		showConnectProgress(true);
		mConnectTask = new ConnectingTask();
		mConnectTask.execute((Void) null);
	}

	public void searchDevices() {
		if (mSearchTask == null) {
			mTimer = new Timer(false);
			// The first broadcast goes out after 10 ms and then every 1000 ms, on a non-daemon
			// timer thread, until onDestroy cancels it.
			mTimer.schedule(timerTask, 10, 1000);
			mConnectStatusMessageView
					.setText(R.string.search_progress_searching);
			mSearchTask = new SearchThread();
			mSearchTask.start();
		}
	}

	@Override
	protected void onDestroy() {
		// The flag is set before the socket is closed. Closing makes the blocked receive throw,
		// and the loop then sees the flag and ends. A socket made after this point is closed by
		// SearchThread itself when it sees the flag.
		StopSearchFlag = true;
		if (RxDatagramSocket != null) {
			RxDatagramSocket.close();
		}
		mTimer.cancel();
		mTimer = null;
		if (mConnectTask != null)
		{
			mConnectTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position indexes mDataItem directly, because the adapter shows rows in list order and
		// its item ids are always 0.
		mServerAddress = mDataItem.get(position).get(1);
		mServerPort = mDataItem.get(position).get(3);
		attemptConnect();
		super.onListItemClick(l, v, position, id);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showConnectProgress(final boolean show) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);
			mConnectStatusView.setVisibility(View.VISIBLE);
			mConnectStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mConnectStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
						}
					});

			mSearchFormView.setVisibility(View.VISIBLE);
			mSearchFormView.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mSearchFormView.setVisibility(show ? View.GONE : View.VISIBLE);
						}
					});
		} else {
			mConnectStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			mSearchFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	public class ConnectingTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DeviceInterface.getInstance().connectDevice(mServerAddress,
						mServerPort);
			} catch (IOException e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the field lets a later row click start a new attempt; on failure the screen
			// stays open so another device can be picked.
			mConnectTask = null;
			showConnectProgress(false);
			Log.v("success", success+"");
			if (success) {
				finish();
			}
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute after cancel, so the field and the progress view are
			// reset here as well.
			mConnectTask = null;
			showConnectProgress(false);
			super.onCancelled();
		}

	}

	private class SearchThread extends Thread {
		public void run() {
			byte[] data = new byte[1024];
			DatagramPacket dp = new DatagramPacket(data, data.length);
			try {
				// The socket is published through the volatile field so that onDestroy can close
				// it from the main thread and unblock receive.
				RxDatagramSocket = new DatagramSocket(48899);
			} catch (SocketException e1) {
				e1.printStackTrace();
				// Without the port no reply can come, so the search ends here
				return;
			}
			// An IOException is logged and the loop rechecks the flag; this includes the one
			// thrown when onDestroy closes the socket.
			while (!StopSearchFlag) {

				try {
					RxDatagramSocket.receive(dp);
					// The buffer is reused for every packet, so only the first getLength() bytes
					// belong to this reply; they are decoded alone, whatever their characters.
					// Replies longer than 1024 bytes are cut off.
					int length = dp.getLength();
					String reply = new String(dp.getData(), 0, length);
					rxMsgHandle.obtainMessage(NEW_RESPONSE_MSG, reply)
							.sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			RxDatagramSocket.close();
		}
	}

	/**
	 * Renders mDataItem directly, so every change to the list has to be followed by
	 * notifyDataSetChanged on the main thread.
	 */
	private class DevicesListViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DevicesListViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {

			return mDataItem.size();
		}

		public Object getItem(int position) {
			return mDataItem.get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewRowItems rowItems;
			// A recycled row carries its ViewRowItems as the tag, so the four view lookups happen
			// only when a row is first inflated.
			if (convertView == null) {
				rowItems = new ViewRowItems();

				convertView = mInflater.inflate(R.layout.devices_list_view_row,
						null);
				rowItems.name = (TextView) convertView
						.findViewById(R.id.deviceName);
				rowItems.ip = (TextView) convertView
						.findViewById(R.id.deviceIp);
				rowItems.mac = (TextView) convertView
						.findViewById(R.id.deviceMacAddress);
				rowItems.port = (TextView) convertView
						.findViewById(R.id.devicePort);
				convertView.setTag(rowItems);
			} else {
				rowItems = (ViewRowItems) convertView.getTag();
			}
			rowItems.name.setText(mDataItem.get(position).get(0));
			rowItems.ip.setText(mDataItem.get(position).get(1));
			// Expects at least ten characters, or substring throws. For example, ACCF23123456
			// gives AC-CF-23-12-34-56, and anything past the tenth character stays in the last
			// group.
			String mac=mDataItem.get(position).get(2);
			// Format the MAC address as XX-XX-XX-XX-XX-XX
			String nmac = ""+ mac.substring(0,2) +"-";
			nmac = nmac  + mac.substring(2,4) +"-";
			nmac = nmac  + mac.substring(4,6) +"-";
			nmac = nmac  + mac.substring(6,8) +"-";
			nmac = nmac  + mac.substring(8,10)+"-";
			nmac = nmac  + mac.substring(10);
			rowItems.mac.setText( nmac);
			rowItems.port.setText(mDataItem.get(position).get(3));
			return convertView;
		}

		public final class ViewRowItems {
			public TextView name;
			public TextView ip;
			public TextView mac;
			public TextView port;
		}
	}
}
