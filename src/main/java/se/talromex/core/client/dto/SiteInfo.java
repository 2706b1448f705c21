/*
 * Plain mutable bean for the pre-login server facts. It has a no-argument constructor and one
 * getter and setter pair per field, with no checks or derived values.
 */
package se.talromex.core.client.dto;

/**
 * Public facts about the server (GET /core/siteinfo), fetched before login.
 */
public class SiteInfo {

	/**
	 * Null until set. The setter accepts any value, null included.
	 */
	private String siteName;
	private boolean registrationOpen;
	private boolean googleAuthentication;
	private boolean usernameLogin;
	/**
	 * Boxed Long, so it stays null until set, while the three boolean flags above start as false.
	 */
	private Long flagCategoryId;

	public SiteInfo() {
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public boolean isRegistrationOpen() {
		return registrationOpen;
	}

	public void setRegistrationOpen(boolean registrationOpen) {
		this.registrationOpen = registrationOpen;
	}

	public boolean isGoogleAuthentication() {
		return googleAuthentication;
	}

	public void setGoogleAuthentication(boolean googleAuthentication) {
		this.googleAuthentication = googleAuthentication;
	}

	public boolean isUsernameLogin() {
		return usernameLogin;
	}

	public void setUsernameLogin(boolean usernameLogin) {
		this.usernameLogin = usernameLogin;
	}

	public Long getFlagCategoryId() {
		return flagCategoryId;
	}

	public void setFlagCategoryId(Long flagCategoryId) {
		this.flagCategoryId = flagCategoryId;
	}
}
