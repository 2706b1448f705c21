/*
 * Keeps an in-memory, newest-first record of communication events, each stamped with a time, an
 * event type, a text and a status code.
 */
package net.talromex.android.core.comlog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommunicationsLog {

    private List<Entry> entries = Collections.synchronizedList(new ArrayList<Entry>());

    public void add(Entry item) {
        // Inserting at index 0 keeps the newest entry first.
        entries.add(0, item);
    }

    public void add(EventType eventType, String description, int status) {
        entries.add(0, new Entry(System.currentTimeMillis(), eventType, description, status));
    }

    public List<Entry> getEntries() {
        // Returns the live synchronized list, not a copy; code that iterates it must hold the
        // list's lock, as Collections.synchronizedList requires.
        return entries;
    }

    public static class Entry {

        public EventType type;
        public long timestamp;
        public String description;
        public int status;

        public Entry(long timestamp, EventType type, String description, int status) {
            this.timestamp = timestamp;
            this.type = type;
            this.description = description;
            this.status = status;
        }
    }

    public enum EventType {
        REQUEST,
        RESPONSE,
        ERROR,
        QUEUE,
        QUEUED_REQUEST,
        QUEUED_RESPONSE,
        QUEUED_REQUEST_FAIL,
        QUEUED_REQUEST_EXCEPTION,
        PUSH,
    }
}
