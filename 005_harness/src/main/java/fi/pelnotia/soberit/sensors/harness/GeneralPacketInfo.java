package fi.pelnotia.soberit.sensors.harness;

import eu.mobileguild.utils.LittleEndian;

/**
 * Reads a BioHarness general data packet's payload (message id 0x20): little-endian fields,
 * the year in bytes 1 and 2, month in 3, day in 4, the milliseconds of day in bytes 5 to 8,
 * heart rate in 9 and 10, respiration rate in tenths in 11 and 12, skin temperature in tenths in
 * 13 and 14.
 */
public class GeneralPacketInfo {

	public int GetHeartRate(byte[] payload) {
		return LittleEndian.readUnsignedWord(9, payload);
	}

	public double GetRespirationRate(byte[] payload) {
		return LittleEndian.readUnsignedWord(11, payload) / 10.0;
	}

	public double GetSkinTemperature(byte[] payload) {
		return LittleEndian.readUnsignedWord(13, payload) / 10.0;
	}

	public int GetTSYear(byte[] payload) {
		return LittleEndian.readUnsignedWord(1, payload);
	}

	public int GetTSMonth(byte[] payload) {
		return LittleEndian.readUnsignedByte(3, payload);
	}

	public int GetTSDay(byte[] payload) {
		return LittleEndian.readUnsignedByte(4, payload);
	}

	public long GetMsofDay(byte[] payload) {
		return LittleEndian.readUnsignedWord(5, payload) | (long) LittleEndian.readUnsignedWord(7, payload) << 16;
	}
}
