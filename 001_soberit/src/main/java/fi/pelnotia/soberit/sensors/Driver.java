package fi.pelnotia.soberit.sensors;

import java.io.Serializable;

/**
 * A driver as the host app knows it: the action that starts its service.
 */
public class Driver implements Serializable {

	private long id;
	private String action;

	public Driver(String action) {
		this.action = action;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getAction() {
		return action;
	}
}
