/*
 * Serializable holder that ties a time bank to its owner by uuid: a customer uuid and a customer
 * project uuid. The numeric id and the uuid identify the bank itself, and nothing here checks that
 * the four values agree.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;

/**
 * A time bank kept for a customer or one of its projects.
 */
public class TimeBank implements Serializable {
	private Long id;
	private String uuid;
	private String customerUuid;
	private String customerProjectUuid;

	public TimeBank() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCustomerUuid() {
		return customerUuid;
	}

	public void setCustomerUuid(String customerUuid) {
		this.customerUuid = customerUuid;
	}

	public String getCustomerProjectUuid() {
		return customerProjectUuid;
	}

	public void setCustomerProjectUuid(String customerProjectUuid) {
		this.customerProjectUuid = customerProjectUuid;
	}

}
