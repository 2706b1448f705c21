package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's account with a named extension service. A null expires means it does not expire.
 */
public class ExtensionServiceAccount implements Serializable {
	private String name;
	private boolean trialPeriod;
	private Date expires;

	public ExtensionServiceAccount() {
	}

	public ExtensionServiceAccount(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isTrialPeriod() {
		return trialPeriod;
	}

	public void setTrialPeriod(boolean trialPeriod) {
		this.trialPeriod = trialPeriod;
	}

	public Date getExpires() {
		return expires;
	}

	public void setExpires(Date expires) {
		this.expires = expires;
	}

}
