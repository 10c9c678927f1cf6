package fi.pelnotia.soberit.sensors.generic;

import java.io.Serializable;

/**
 * One value of an observation: its name, unit and datatype ("integer" or "float").
 */
public class ObservationKeyname implements Serializable {

	private String keyname;
	private String unit;
	private String datatype;

	public ObservationKeyname(String keyname, String unit, String datatype) {
		this.keyname = keyname;
		this.unit = unit;
		this.datatype = datatype;
	}

	public String getKeyname() {
		return keyname;
	}

	public String getUnit() {
		return unit;
	}

	public String getDatatype() {
		return datatype;
	}
}
