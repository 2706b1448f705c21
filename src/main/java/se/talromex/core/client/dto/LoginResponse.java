/*
 * Holds the login answer as plain bean state: every private field has a getter and a setter, and
 * the public no-argument constructor leaves each field at its Java default, so a bean-style JSON
 * binder such as flexjson can build and fill it. Because it extends ServerResponse, ok(), status
 * and message come back with the login data.
 */
package se.talromex.core.client.dto;

import java.util.List;
import java.util.Map;

import se.talromex.common.LanguageVariant;
import se.talromex.core.client.entities.ExtensionServiceAccount;
import se.talromex.core.client.entities.User;

/**
 * Answer to a login (POST /core/session) and to /core/auth. licenseVersion is set when the user
 * must accept that licence version before logging in.
 */
public class LoginResponse extends ServerResponse {

	private String token;
	private User me;
	private List<String> permissions;
	/**
	 * Permission names per group, keyed by a Long id; stays null when the response leaves it out.
	 */
	private Map<Long, List<String>> groupPermissions;
	private List<ExtensionServiceAccount> extensionServices;
	/**
	 * Boxed, so null can stand for no licence to accept, unlike 0.
	 */
	private Integer licenseVersion;
	/**
	 * Primitive flags, so a response that omits them reads as false.
	 */
	private boolean setupGuide;
	private boolean passwordChangeRequired;
	private LanguageVariant languageVariant;

	public LoginResponse() {
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public User getMe() {
		return me;
	}

	public void setMe(User me) {
		this.me = me;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}

	public Map<Long, List<String>> getGroupPermissions() {
		return groupPermissions;
	}

	public void setGroupPermissions(Map<Long, List<String>> groupPermissions) {
		this.groupPermissions = groupPermissions;
	}

	public List<ExtensionServiceAccount> getExtensionServices() {
		return extensionServices;
	}

	public void setExtensionServices(List<ExtensionServiceAccount> extensionServices) {
		this.extensionServices = extensionServices;
	}

	public Integer getLicenseVersion() {
		return licenseVersion;
	}

	public void setLicenseVersion(Integer licenseVersion) {
		this.licenseVersion = licenseVersion;
	}

	public boolean isSetupGuide() {
		return setupGuide;
	}

	public void setSetupGuide(boolean setupGuide) {
		this.setupGuide = setupGuide;
	}

	public boolean isPasswordChangeRequired() {
		return passwordChangeRequired;
	}

	public void setPasswordChangeRequired(boolean passwordChangeRequired) {
		this.passwordChangeRequired = passwordChangeRequired;
	}

	public LanguageVariant getLanguageVariant() {
		return languageVariant;
	}

	public void setLanguageVariant(LanguageVariant languageVariant) {
		this.languageVariant = languageVariant;
	}
}
