package inmotion.Wificonnect;

/**
 * One CAN frame as the SCV's WiFi-to-CAN bridge carries it. ex_data holds the long answers (fast
 * and slow information) and is null when an answer has none.
 */
public class CAN_msg {
	public int id;
	public int ch;
	public int len;
	public DeviceInterface.CAN_FRAME type;
	public byte[] data = new byte[8];
	public byte[] ex_data;
}
