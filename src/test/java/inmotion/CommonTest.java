/*
 * Checks Common's little-endian conversions in both directions. It covers negative values keeping
 * their sign and the low word of a long not spreading its top bit. It also checks how a mode word
 * splits into work mode and mode, and how an out-of-range value or model byte gives null.
 */
package inmotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import inmotion.Common.Common;

import org.junit.Test;

public class CommonTest {

	@Test
	public void valuesAreLittleEndianAndKeepTheirSign() {
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, Common.SignedIntToByte(-2));
		assertArrayEquals(new byte[] { 0x34, 0x12 }, Common.SignedShortToByte((short) 0x1234));
		// -1000 is 0xFC18 as a short, written low byte first.
		assertArrayEquals(new byte[] { (byte) 0x18, (byte) 0xFC }, Common.SignedShortToByte((short) -1000));
		byte[] buf = new byte[12];
		// Writing at offset 1 shows that ByteToInt reads from the offset it is given; the sign
		// comes from the top byte, which is shifted without a mask.
		System.arraycopy(Common.SignedIntToByte(-5718), 0, buf, 1, 4);
		assertEquals(-5718, Common.ByteToInt(1, buf));
		buf = new byte[] { 0, (byte) 0x80, 0, 0, 0x01, 0, 0, 0 };
		// The low word has its top bit set, and the mask keeps it from filling the high word with
		// ones.
		assertEquals(0x1_0000_8000L, Common.ByteToLong(0, buf));
		assertEquals(-1L, Common.ByteToLong(0, new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 }));
	}

	@Test
	public void modeWordAndModelByte() {
		// 0x103 splits into low byte 3, the fourth work mode (carry), and next byte 1, which is
		// rookie.
		assertEquals(Common.WORK_MODE.carry, Common.IntToWorkMode(0x103));
		assertEquals(Common.MODE.rookie, Common.IntToMode(0x103));
		assertEquals(Common.MODE.general, Common.IntToMode(0x001));
		// 8 equals the number of work modes, so the index is out of range and the result is null.
		assertNull(Common.IntToWorkMode(0x08));
		assertNull(Common.IntToMode(0x200));
		assertEquals(Common.MODEL.R1O, Common.ByteToModel((byte) 7));
		assertNull(Common.ByteToModel((byte) 8));
		// A negative byte fails the value >= 0 check.
		assertNull(Common.ByteToModel((byte) -1));
	}
}
