/*
 * Holds the labels from /core/label in a synchronized list: fetch replaces the whole list,
 * createLabel and updateLabel merge the server's reply, and deleteLabel drops the label locally
 * after the DELETE. merge replaces any label with the same id.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.talromex.core.client.entities.Label;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

public class LabelCache extends GenericCache<Label> {
	private final List<Label> labels = Collections.synchronizedList(new ArrayList<Label>());
	
	private RestClient restClient;
	
	public LabelCache(RestClient restClient) {
		this.restClient = restClient;
	}

	@Override @SuppressWarnings("rawtypes")
	public List refresh() throws RestClientException {
		return fetch();
	}

	@SuppressWarnings("unchecked")
	public List<Label> fetch() throws RestClientException {
		lastFetchTime = System.currentTimeMillis();
		List<Label> newLabels = restClient.resource("/core/label")
				.get(ArrayList.class, Label.class);
		// A null response leaves the old labels in place; either way the cache's own list is
		// returned, not a snapshot.
		if(newLabels != null) {
			labels.clear();
			labels.addAll(newLabels);
		}
		return labels;
	}
	
	public Label createLabel(Label label) throws RestClientException {
		label = restClient
				.resource("/core/label")
				.post(Label.class, label);
		if(label != null)
			merge(label);
		return label;
	}

	public Label updateLabel(Label label) throws RestClientException {
		label = restClient
				.resource("/core/label")
				.path(label.getId().toString())
				.put(Label.class, label);
		if(label != null)
			merge(label);
		return label;
	}
	
	public RestResponse deleteLabel(Label label) throws RestClientException {
		RestResponse response = restClient.resource("/core/label")
				.path(label.getId().toString())
				.delete();
		// The cached copy is looked up by id, because the argument need not be the cached object;
		// if none is cached, nothing is removed.
		labels.remove(getLabelById(label.getId()));
		return response;
	}

	/**
	 * An equal label already in the list is ignored. A label with the same id is removed and the
	 * new one appended, so it moves to the end: [A(1), B(2)] merged with B'(2) gives [A(1),
	 * B'(2)]. A label without an id is appended.
	 */
	public void merge(Label label) {
		if( labels.contains(label) )
			return;	// no duplicates
		if(label.getId() != null) {
			Label oldLabel = getLabelById(label.getId());
			if(oldLabel != null) {
				labels.remove(oldLabel);
				labels.add(label);		
			}
			else
				labels.add(label);
		}
		else
			labels.add(label);
	}

	public Label getLabelById(long id) {
		// Iteration holds the list's lock, as a synchronized list requires.
		synchronized (labels) {
			Iterator<Label> iterator = labels.iterator();
			while(iterator.hasNext()) {
				Label label = iterator.next();
				if(label.getId() != null && label.getId().longValue() == id)
					return label;
			}
		}
		return null;
	}

	public List<Label> getLabels() {
		return labels;
	}

	public void setLabels(List<Label> labels) {
		this.labels.clear();
		this.labels.addAll(labels);
	}
	
	@Override
	public boolean isEmpty() {
		return labels.isEmpty();
	}
	
	@Override
	public int size() {
		return labels.size();
	}
	
	@Override
	public void clear() {
		// lastFetchTime is zeroed together with the contents.
		labels.clear();
		lastFetchTime = 0;
	}
}
