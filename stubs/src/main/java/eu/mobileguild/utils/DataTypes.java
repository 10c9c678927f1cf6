package eu.mobileguild.utils;

/**
 * Stand-in for the mobileguild utility library, which can't be had: the same little-endian
 * layout as LittleEndian, under the names some drivers call.
 */
public class DataTypes {

	public static void intToByteArray(int value, byte[] buffer, int offset) {
		LittleEndian.writeInt(value, buffer, offset);
	}

	public static void writeIntTo2Bytes(int value, int offset, byte[] buffer) {
		LittleEndian.writeWord(value, offset, buffer);
	}

	public static int readUnsignedWord(int offset, byte[] buffer) {
		return LittleEndian.readUnsignedWord(offset, buffer);
	}

	public static int readUnsignedByte(int offset, byte[] buffer) {
		return LittleEndian.readUnsignedByte(offset, buffer);
	}
}
