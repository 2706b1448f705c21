package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.talromex.common.Formatting;
import se.talromex.common.Priority;

/**
 * A message to one group, to all users, or to a list of user ids. A message without a sender id
 * is a system message. Messages have no uuid; equality goes by id.
 */
public class Message implements Serializable {
	private Long id;
	private Date date;
	private Long fromUserId;
	private String fromUserName;
	private boolean toAll;
	private Long toGroupId;
	/**
	 * Null until addRecipientId is first called or the server supplies a list.
	 */
	private List<Long> toUserIds;
	private String content;
	private Priority priority;
	private Long inReplyToId;
	private boolean read;
	private boolean replied;
	private List<Attachment> attachments;

	public Message() {
	}

	public void addRecipientId(Long userId) {
		if (toUserIds == null) {
			toUserIds = new ArrayList<Long>();
		}
		toUserIds.add(userId);
	}

	/**
	 * The sender's name as sent with the message, with the same "??" fallback as
	 * Formatting.shortName when there is none.
	 */
	public String fromShortName() {
		return Formatting.shortName(fromUserName, null, null);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Long getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(Long fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}

	public boolean isToAll() {
		return toAll;
	}

	public void setToAll(boolean toAll) {
		this.toAll = toAll;
	}

	public Long getToGroupId() {
		return toGroupId;
	}

	public void setToGroupId(Long toGroupId) {
		this.toGroupId = toGroupId;
	}

	public List<Long> getToUserIds() {
		return toUserIds;
	}

	public void setToUserIds(List<Long> toUserIds) {
		this.toUserIds = toUserIds;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public Long getInReplyToId() {
		return inReplyToId;
	}

	public void setInReplyToId(Long inReplyToId) {
		this.inReplyToId = inReplyToId;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isReplied() {
		return replied;
	}

	public void setReplied(boolean replied) {
		this.replied = replied;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	/**
	 * Pending incoming messages are matched against fresh copies from the server, so two messages
	 * with the same id are equal. A message without an id only equals itself.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof Message)) {
			return false;
		}
		Message other = (Message) object;
		return this.id != null && this.id.equals(other.id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}

}
