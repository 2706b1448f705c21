package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A currency a group offers, by its code (e.g. "SEK").
 */
public class Currency implements Serializable {
	private String code;

	public Currency() {
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
