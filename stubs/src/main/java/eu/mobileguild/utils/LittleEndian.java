package eu.mobileguild.utils;

/**
 * Stand-in for the mobileguild utility library, which can't be had: little-endian reads and
 * writes of byte arrays.
 */
public class LittleEndian {

	public static void writeInt(int value, byte[] buffer, int offset) {
		for (int i = 0; i < 4; i++) {
			buffer[offset + i] = (byte) (value >>> (8 * i));
		}
	}

	public static void writeFloat(float value, byte[] buffer, int offset) {
		writeInt(Float.floatToIntBits(value), buffer, offset);
	}

	public static void writeWord(int value, int offset, byte[] buffer) {
		buffer[offset] = (byte) value;
		buffer[offset + 1] = (byte) (value >>> 8);
	}

	public static int readUnsignedWord(int offset, byte[] buffer) {
		return readUnsignedByte(offset, buffer) | readUnsignedByte(offset + 1, buffer) << 8;
	}

	public static int readUnsignedByte(int offset, byte[] buffer) {
		return buffer[offset] & 0xff;
	}
}
