/*
 * Keeps an in-memory list of phrases in step with the server's /core/phrase resource. fetch, which
 * refresh also uses, replaces the whole list with the server's list. createPhrase and updatePhrase
 * merge the server's returned copy in, and deletePhrase drops the local match after its request
 * returns. The list is a synchronized list, and the compound steps (the replace in fetch, the
 * look-up-then-swap in merge and the scan in getPhraseById) hold its lock so other threads never
 * see them half done. The inherited lastFetchTime is stamped by each fetch and reset to 0 by
 * clear.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.entities.Phrase;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

/**
 * Client-side cache for phrases.
 * 
 */
public class PhraseCache extends GenericCache<Phrase> {

    /**
     * Shared by every method and handed out live by fetch and getPhrases; code that iterates it
     * must hold its lock, because the synchronized-list wrapper does not guard iteration.
     */
    private final List<Phrase> phrases = Collections.synchronizedList(new ArrayList<Phrase>());
    private RestClient restClient;

    public PhraseCache(RestClient restClient) {
        this.restClient = restClient;
    }

    @Override
    public List refresh() throws RestClientException {
        return fetch();
    }

    public List<Phrase> fetch() throws RestClientException {
        // Stamped before the request, so the time is set even when the request throws or returns
        // null; a null result leaves the old list in place, and that list is returned.
        lastFetchTime = System.currentTimeMillis();
        List<Phrase> result = restClient.resource("/core/phrase").get(ArrayList.class, Phrase.class);
        if (result != null) {
            synchronized (phrases) {
                phrases.clear();
                phrases.addAll(result);
            }
        }
        return phrases;
    }

    public Phrase createPhrase(Phrase phrase) throws RestClientException {
        Phrase result = restClient.resource("/core/phrase").post(Phrase.class, phrase);
        if (result != null) {
            merge(result);
        }
        return result;
    }

    public Phrase updatePhrase(Phrase phrase) throws RestClientException {
        Phrase result = restClient.resource("/core/phrase").path(phrase.getId().toString()).put(Phrase.class, phrase);
        if (result != null) {
            merge(result);
        }
        return result;
    }

    public RestResponse deletePhrase(Phrase phrase) throws RestClientException {
        RestResponse result = restClient.resource("/core/phrase").path(phrase.getId().toString()).delete();
        // Runs only after the delete request returns, so a thrown exception leaves the local copy
        // in place.
        phrases.remove(getPhraseById(phrase.getId()));
        return result;
    }

    /**
     * A phrase already in the list by equals is skipped. Otherwise a phrase with an id replaces
     * the entry that has the same id, which moves it to the end of the list, and a phrase without
     * an id is appended.
     */
    public void merge(Phrase phrase) {
        synchronized (phrases) {
            if (!phrases.contains(phrase)) {
                if (phrase.getId() != null) {
                    Phrase existing = getPhraseById(phrase.getId());
                    if (existing != null) {
                        phrases.remove(existing);
                        phrases.add(phrase);
                    } else {
                        phrases.add(phrase);
                    }
                } else {
                    phrases.add(phrase);
                }
            }
        }
    }

    public Phrase getPhraseById(long id) {
        synchronized (phrases) {
            for (Phrase phrase : phrases) {
                // getId() is unboxed against the primitive id, so this compares values, not Long
                // references.
                if ((phrase.getId() != null) && (phrase.getId() == id)) {
                    return phrase;
                }
            }
        }
        return null;
    }

    public List<Phrase> getPhrases() {
        return phrases;
    }

    public void setPhrases(List<Phrase> phrases) {
        this.phrases.clear();
        this.phrases.addAll(phrases);
    }

    @Override
    public boolean isEmpty() {
        return phrases.isEmpty();
    }

    @Override
    public int size() {
        return phrases.size();
    }

    @Override
    public void clear() {
        phrases.clear();
        lastFetchTime = 0;
    }

}
