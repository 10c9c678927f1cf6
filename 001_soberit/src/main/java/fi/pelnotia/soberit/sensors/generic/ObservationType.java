/*
 * Describes one kind of observation a driver offers: display name, MIME type, device name and the
 * ordered keynames of its values, plus an id and an owning driver that are set after construction.
 */
package fi.pelnotia.soberit.sensors.generic;

import fi.pelnotia.soberit.sensors.Driver;

import java.io.Serializable;

/**
 * A kind of observation a driver provides; its keynames describe the values in order.
 */
public class ObservationType implements Serializable {

	/**
	 * Zero until setId is called; the constructor never sets it.
	 */
	private long id;
	private String name;
	private String mimeType;
	private String deviceName;
	private ObservationKeyname[] keynames;
	private Driver driver;

	public ObservationType(String name, String mimeType, String deviceName, ObservationKeyname[] keynames) {
		this.name = name;
		this.mimeType = mimeType;
		this.deviceName = deviceName;
		this.keynames = keynames;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mimeType;
	}

	public ObservationKeyname[] getKeynames() {
		return keynames;
	}

	public Driver getDriver() {
		return driver;
	}

	public void setDriver(Driver driver) {
		this.driver = driver;
	}
}
