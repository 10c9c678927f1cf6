package fi.pelnotia.soberit.sensors.generic;

import java.io.Serializable;

/**
 * Values of one observation, laid out as its type's keynames say, with the time it was made.
 */
public class GenericObservation implements Serializable {

	private long observationTypeId;
	private long time;
	private byte[] values;

	public GenericObservation(long observationTypeId, long time, byte[] values) {
		this.observationTypeId = observationTypeId;
		this.time = time;
		this.values = values;
	}

	public long getObservationTypeId() {
		return observationTypeId;
	}

	public long getTime() {
		return time;
	}

	public byte[] getValues() {
		return values;
	}
}
