/*
 * Plain serializable bean of six free-text address strings. Each is null until set and stored
 * unchanged by its setter, with no validation or formatting.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A postal address, used as the invoice address. country holds a country code.
 */
public class Address implements Serializable {

	private String company;
	/**
	 * address1 and address2 are two independent lines, and this class requires neither.
	 */
	private String address1;
	private String address2;
	private String postalCode;
	private String city;
	/**
	 * Stored as given; nothing here checks that it is a valid code.
	 */
	private String country;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getAddress1() {
		return address1;
	}

	public void setAddress1(String address1) {
		this.address1 = address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress2(String address2) {
		this.address2 = address2;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

}
