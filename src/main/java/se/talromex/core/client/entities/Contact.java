/*
 * Serializable contact bean with four string fields and a copy constructor.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A contact person. phoneNo may hold several numbers separated by commas.
 */
public class Contact implements Serializable {
	private String role;
	private String name;
	private String emailAddress;
	private String phoneNo;

	public Contact() {
	}

	/**
	 * Copies the four references field by field, which is enough because Strings are immutable.
	 * other must not be null, or the first getter call throws NullPointerException.
	 */
	public Contact(Contact other) {
		this.role = other.getRole();
		this.name = other.getName();
		this.emailAddress = other.getEmailAddress();
		this.phoneNo = other.getPhoneNo();
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

}
