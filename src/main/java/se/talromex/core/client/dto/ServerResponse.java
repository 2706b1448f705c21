package se.talromex.core.client.dto;

import java.util.List;

import se.talromex.common.Protocol;
import se.talromex.core.client.entities.ClientApplication;
import se.talromex.core.client.entities.ClientConfiguration;
import se.talromex.core.client.entities.Message;

/**
 * The server's answer to session and report calls. status holds Protocol.TEXT_RESPONSE_OK or
 * TEXT_RESPONSE_ERR, and message the reason text of an error (see the ERR_* texts in Protocol).
 */
public class ServerResponse {

	private String status;
	private String message;
	private List<Message> messages;
	private Integer invitationCount;
	private Long serverTime;
	private ClientApplication newClient;
	private ClientConfiguration clientConfiguration;
	// Raw, so flexjson keeps each event's JSON as a map instead of binding it to a bare Object
	@SuppressWarnings("rawtypes")
	private List events;

	public ServerResponse() {
	}

	public boolean ok() {
		return Protocol.TEXT_RESPONSE_OK.equals(status);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages = messages;
	}

	public Integer getInvitationCount() {
		return invitationCount;
	}

	public void setInvitationCount(Integer invitationCount) {
		this.invitationCount = invitationCount;
	}

	public Long getServerTime() {
		return serverTime;
	}

	public void setServerTime(Long serverTime) {
		this.serverTime = serverTime;
	}

	public ClientApplication getNewClient() {
		return newClient;
	}

	public void setNewClient(ClientApplication newClient) {
		this.newClient = newClient;
	}

	public ClientConfiguration getClientConfiguration() {
		return clientConfiguration;
	}

	public void setClientConfiguration(ClientConfiguration clientConfiguration) {
		this.clientConfiguration = clientConfiguration;
	}

	@SuppressWarnings("rawtypes")
	public List getEvents() {
		return events;
	}

	@SuppressWarnings("rawtypes")
	public void setEvents(List events) {
		this.events = events;
	}
}
