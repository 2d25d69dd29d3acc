package inmotion;

import android.util.Log;

import inmotion.Wificonnect.DeviceInterface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

public class DevicesConnect {
	private String mServerAddress;
	private String mServerPort;
	private SearchThread mSearchTask = null;
	private Timer mTimer;
	private DatagramSocket RxDatagramSocket = null;
	// Set on one thread and read on another, so both are volatile
	private volatile Boolean StopSearchFlag = false;
	private volatile Boolean StopConnected = false;
	// Broadcasts the discovery request on the local network
	private TimerTask timerTask = new BroadcastTask();
	private class BroadcastTask extends TimerTask {
		@Override
		public void run() {
			String msg = "HF-A11ASSISTHREAD";
			DatagramSocket ds = null;
			try {
				ds = new DatagramSocket();
				DatagramPacket dp = new DatagramPacket(msg.getBytes(), msg.getBytes().length, InetAddress.getByName("255.255.255.255"), 48899);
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
	}
	private TimerTask StopConnectTask;
	private class StopConnectTimerTask extends TimerTask {
		@Override
		public void run() {
			StopConnected = true;
		}
	}

	// Blocks until a device is connected or the 10 second search window ends. Each search starts
	// with cleared flags and its own timer tasks, since a TimerTask can be scheduled only once.
	public boolean searchDevices() {
		StopSearchFlag = false;
		StopConnected = false;
		timerTask = new BroadcastTask();
		StopConnectTask = new StopConnectTimerTask();
		mTimer = new Timer(false);  
		mTimer.schedule(timerTask, 10, 1000);  
		mSearchTask = new SearchThread();
		mSearchTask.start();
		
		Timer stopTimer = new Timer(false);
		stopTimer.schedule(StopConnectTask, 10000, 1000);
		while(DeviceInterface.getInstance().isConnected() == false && StopConnected != true){};
		StopSearchFlag = true;
		timerTask.cancel();
		StopConnectTask.cancel();
		mTimer.cancel();
		stopTimer.cancel();
		if (RxDatagramSocket != null) {
			RxDatagramSocket.close();
		}
		RxDatagramSocket = null;
		return DeviceInterface.getInstance().isConnected();
	}
	
	public void closeSearch(){
		StopSearchFlag = true;
		timerTask.cancel();
		if (RxDatagramSocket != null) {
			RxDatagramSocket.close();
		}
		RxDatagramSocket = null;
	}
	
    // Listens for discovery replies and connects to the address in the first field
    private class SearchThread extends Thread {
        @Override
        public void run() {
        	byte data[] = new byte[1024];
    		DatagramPacket dp = new DatagramPacket(data, data.length);
    		try {
    			RxDatagramSocket = new DatagramSocket(48899);
    			Log.v("1","1");
    		} catch (SocketException e1) {
    			e1.printStackTrace();
    			// No socket, so no replies: the search window runs out and reports no device
    			return;
    		}
        	while(StopSearchFlag != true){
        		try {
            		Log.v("1","2");
        			RxDatagramSocket.receive(dp);
            		Log.v("1","3");
        			int length = dp.getLength();
        			String rxdata = new String(dp.getData(), 0, length);
        			String[] rxlist = rxdata.split(",");
        			mServerAddress = rxlist[0];
        			mServerPort = "17286";
        			DeviceInterface.getInstance().connectDevice(mServerAddress,mServerPort);
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	}
        }
    }
}
