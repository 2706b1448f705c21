/*
 * Mirrors messages from /core/message in a synchronized list ordered newest first, with index 0
 * the most recent. fetch replaces the list through load, the instance send methods put the
 * server's reply at the front, and merge either replaces a message in place by id or puts it at
 * the front. maxId holds the highest id that merge has taken in as new and decides whether an
 * unseen id counts as new. The static methods talk to the server without touching any cache.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import se.talromex.common.Priority;
import se.talromex.core.client.entities.Message;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;

public class MessageCache extends GenericPersistentCache<Message> {
	private final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>()); 
	/**
	 * Raised only by merge's new-message branch; load, addAll and the send methods leave it
	 * unchanged.
	 */
	private long maxId = 0;
	
	private RestClient restClient;
	
	public MessageCache(RestClient restClient) {
		this.restClient = restClient;
	}

	/**
	 * Refetches only when getAge() is strictly greater than maxAge; an age equal to maxAge is
	 * served from the cache.
	 */
	public List<Message> getOrFetch(long maxAge, boolean markRead, Integer limit) throws RestClientException {
		if(getAge() > maxAge)
			return fetch(markRead, limit);
		else
			return getMessages();
	}

	@Override @SuppressWarnings("rawtypes")
	public List refresh() throws RestClientException {
		// Refresh never marks messages as read and asks for at most 100.
		return fetch(false, 100);
	}

	public List<Message> fetch(boolean markRead, Integer limit) throws RestClientException {
		lastFetchTime = System.currentTimeMillis();
		List<Message> newMessages = fetchMessages(restClient, markRead, limit);
		// A null response keeps the current messages; either way the live list is returned.
		if(newMessages != null)
			load(newMessages);
		return getMessages();
	}

	public static List<Message> fetchMessages(RestClient restClient, boolean markRead, Integer limit) throws RestClientException {
		RestResource res = restClient.resource("/core/message")
				.path("all")
				.json();
		// Marking as read switches from GET to a POST with an empty body and setread as a flag;
		// limit is sent as max.
		if (markRead)
			res.queryParam("setread", "");
		if (limit != null)
			res.queryParam("max", limit.toString());
		return markRead 
				? res.post(ArrayList.class, Message.class, "")
				: res.get(ArrayList.class, Message.class);
	}

	public Message sendMessage(Message m) throws RestClientException {
		// The reply goes to the front directly, not through merge, so maxId is not raised.
		m = sendMessage(restClient, m);
		messages.add(0, m);	// Note: messages[0] is the most recent
		return m;
	}
	
	public static Message sendMessage(RestClient restClient, Message m) throws RestClientException {
		// 1. compute 'to' parameter
		String to;
		// toAll takes precedence over a group, and a group over user ids. Group 7 gives "@7"; user
		// ids 5 and 9 build ",5,9", and substring(1) drops the leading comma to give "5,9".
		if (m.isToAll()) {
			to = "@ALL";
		}
		else if (m.getToGroupId() != null) {
			to = "@"+m.getToGroupId();
		}
		else {
			String s = "";
			Iterator<Long> iter = m.getToUserIds().iterator();
			while(iter.hasNext()) {
				s += ("," + iter.next());
			}
			to = s.substring(1);
		}
		
		// 2. send
		return sendMessage(restClient, to, m.getContent(), m.getPriority(), m.getInReplyToId());
	}

	public Message sendMessage(String to, String content, Priority priority, Long inReplyToId) throws RestClientException {
		Message message = sendMessage(restClient, to, content, priority, inReplyToId);
		messages.add(0, message);	// Note: messages[0] is the most recent
		return message;
	}
	
	/**
	 * Sends a message, queueing it if the request fails.
	 * @param to		A comma-separated list of user ids, "@" followed by a group id,
	 * or "@ALL" for all users
	 * @param content
	 * @param priority
	 * @param replyTo	id of the message replied to, or null
	 * @return the new Message object
	 */
	public static Message sendMessage(RestClient restClient, String to, String content, Priority priority, Long replyTo) throws RestClientException {
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("to", to);
		map.put("content", content);
		// priority must not be null, because toString is called on it; replyTo is sent as a
		// string.
		map.put("priority", priority.toString());
		if(replyTo != null)
			map.put("replyTo", replyTo.toString());
		Message message = restClient.resource("/core/message")
				.queueIfFailed()
				.post(Message.class, map);
		return message;
	}
	
	/**
	 * Queue a message - does not affect the cache
	 */
	public static void queueSendMessage(RestClient restClient, Message m) throws RestClientException {
		// 1. compute 'to' parameter
		String to;
		// Same recipient rules as the static sendMessage(RestClient, Message).
		if (m.isToAll()) {
			to = "@ALL";
		}
		else if (m.getToGroupId() != null) {
			to = "@"+m.getToGroupId();
		}
		else {
			String s = "";
			Iterator<Long> iter = m.getToUserIds().iterator();
			while(iter.hasNext()) {
				s += ("," + iter.next());
			}
			to = s.substring(1);
		}
		
		// 2. send
		HashMap<String,Object> map = new HashMap<String,Object>();
		map.put("to", to);
		map.put("content", m.getContent());
		map.put("priority", m.getPriority().toString());
		// Here replyTo is put as the Long itself, not as its string.
		if(m.getInReplyToId() != null)
			map.put("replyTo", m.getInReplyToId());
		// Queued instead of posted directly, and no message object comes back.
		restClient.resource("/core/message")
				.queuePost(map);
	}

	public void load(List<Message> newMessages) {
		// Replaces everything; maxId is left as it was.
		this.messages.clear();
		this.messages.addAll(newMessages);
	}
	
	public Message getMessageById(long id) {
		synchronized (messages) {
			Iterator<Message> iterator = messages.iterator();
			while(iterator.hasNext()) {
				Message message = iterator.next();
				if(message.getId() != null && message.getId().longValue() == id)
					return message;
			}			
		}
		return null;
	}
	
	public int getIndexById(long id) {
		synchronized (messages) {
			// Holds the lock across size and get so the index stays valid during the scan; returns
			// the first match, or −1.
			for(int i=0; i<messages.size(); i++)
				if(messages.get(i).getId() != null && messages.get(i).getId().longValue() == id)
					return i;			
		}
		return -1;
	}
	
	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages.clear();
		this.messages.addAll(messages);
	}
	
	@Override
	public boolean isEmpty() {
		return messages.isEmpty();
	}
	
	@Override
	public int size() {
		return messages.size();
	}

	@Override
	public Message getById(long id) {
		return getMessageById(id);
	}

	/**
	 * UUIDs don't exist in messages: they always return null
	 */
	@Override
	public Message getByUuid(String uuid) {
		return null;
	}
	
	public List<Message> getAll() {
	    return messages;
	}

	@Override
	public void clear() {
		messages.clear();
		lastFetchTime = 0;
	}

	@Override
	public void addAll(List<Message> tmpMessages) {
		messages.addAll(tmpMessages);
	}

	public void merge(List<Message> tmpMessages) {
		// Merged in list order, so each new message goes to the front in turn: with maxId 9,
		// merging ids 10 and then 11 leaves 11 first, then 10, and maxId becomes 11.
		for(Message message : tmpMessages)
			merge(message);
	}

	/**
	 * Merges a message and returns it.
	 * Note: messages with id > maxId that are not in the cache yet are put at the beginning
	 */
	@Override
	public Message merge(Message message) {
		synchronized (messages) {
		// An id counts as known if it is at or below maxId or already cached. Trace with maxId 20:
		// a cached id 25 is replaced in place and maxId stays 20; an uncached id 15 goes to the
		// front; an uncached id 25 takes the else branch, goes to the front and raises maxId to
		// 25. A null id always goes to the front.
		if(message.getId() != null && (message.getId() <= maxId || getIndexById(message.getId()) >= 0)) {
			// Looking up the index and replacing at it happen under one lock on the list.
			final int index = getIndexById(message.getId());
			if(index >= 0) {
				messages.remove(index);
				messages.add(index, message);
			}
			else
				messages.add(0, message);
		}
		else {
			// Any id reaching this branch is above maxId, so maxId only ever grows.
			messages.add(0, message);
			if(message.getId() != null)
				maxId = message.getId();
		}
		}
		return message;
	}

	@Override
	public void remove(Message message) {
		messages.remove(message);
	}
}
