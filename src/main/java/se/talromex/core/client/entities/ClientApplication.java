package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A client release announced by the server. version is compared with the installed
 * versionCode; versionName is the one shown to the user.
 */
public class ClientApplication implements Serializable {

	private String name;
	private int version;
	private String versionName;
	private String url;
	private String recentChanges;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRecentChanges() {
		return recentChanges;
	}

	public void setRecentChanges(String recentChanges) {
		this.recentChanges = recentChanges;
	}

}
