package inmotion.Common;

/**
 * The SCV's CAN ids, modes and models, and the conversions of the values in its frames, which are
 * little-endian.
 */
public class Common {
	public static final int PC_GET_FAST_INFO = 0x101;
	public static final int PC_GET_SLOW_INFO = 0x102;
	public static final int PC_REMOTE_CONTROL = 0x103;
	public static final int PC_ACTION_REMOTE_CONTROL = 0x104;
	public static final int PC_SET_SYS_PAR = 0x105;
	public static final int PC_GPS_SWITCH = 0x106;
	public static final int PC_LED_CONTROL = 0x107;
	public static final int PC_LANGUAGE_OPT = 0x108;
	public static final int PC_MUSIC_SET_VOLUME = 0x109;

	public enum MODE {
		rookie, general
	}

	public enum WORK_MODE {
		idle, drive, shutdown, carry, remoteControl, error, chekc, lock
	}

	public enum MODEL {
		R1N, R1S, R1CF, R1AP, R1EX, R1Sample, R1T, R1O
	}

	public static int ByteToInt(int offset, byte[] buf) {
		return (buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8 | (buf[offset + 2] & 0xFF) << 16
				| buf[offset + 3] << 24;
	}

	public static long ByteToLong(int offset, byte[] buf) {
		return (ByteToInt(offset, buf) & 0xFFFFFFFFL) | (long) ByteToInt(offset + 4, buf) << 32;
	}

	public static byte[] SignedIntToByte(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static byte[] SignedShortToByte(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	/**
	 * The mode word of the fast information holds the work mode in its low byte and the mode in the
	 * next one (0 general, 1 rookie); an unknown value gives null.
	 */
	public static MODE IntToMode(int value) {
		int mode = value >> 8 & 0xFF;
		return mode == 0 ? MODE.general : mode == 1 ? MODE.rookie : null;
	}

	public static WORK_MODE IntToWorkMode(int value) {
		int workMode = value & 0xFF;
		return workMode < WORK_MODE.values().length ? WORK_MODE.values()[workMode] : null;
	}

	public static MODEL ByteToModel(byte value) {
		return value >= 0 && value < MODEL.values().length ? MODEL.values()[value] : null;
	}
}
