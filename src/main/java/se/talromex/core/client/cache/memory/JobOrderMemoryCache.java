/*
 * Caches job orders and job order templates in two synchronized in-memory lists for JobOrderCache,
 * constructed with a CoreClient. Reads scan a list while holding its monitor and return the first
 * match. Writes go through merge, which keys on UUID, or through the bulk addAll, remove and clear
 * calls. Templates sit in their own list, templatesFetchTime feeds getTemplatesAge, and
 * deleteOlderThan evicts job orders by their fetch timestamp.
 */
package se.talromex.core.client.cache.memory;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.JobOrderCache;
import se.talromex.core.client.entities.JobOrder;

public class JobOrderMemoryCache extends JobOrderCache {
    /**
     * Each list is its own lock: compound operations synchronize on jobOrders or templates, while
     * single calls rely on the wrapper.
     */
    private final List<JobOrder> jobOrders = Collections.synchronizedList(new ArrayList<JobOrder>());
	private final List<JobOrder> templates = Collections.synchronizedList(new ArrayList<JobOrder>());

	public JobOrderMemoryCache(CoreClient coreClient) {
    	super(coreClient);
	}


	@Override
	public boolean isEmpty() {
		return jobOrders.isEmpty();
	}

	@Override
	public int size() {
		return jobOrders.size();
	}

	@Override
	public void clear() {
		this.lastModified = null;
		jobOrders.clear();
	}

	@Override
	public void addAll(final List<JobOrder> list) {
		jobOrders.addAll(list);
	}

	/**
	 * Returns the live list; iterate it only while synchronized on it, as the scans below do.
	 */
	public List<JobOrder> getAll() {
		return jobOrders;
	}
	
	@Override
	public void remove(final JobOrder JobOrder) {
		jobOrders.remove(JobOrder);
	}

	@Override
	public void clearTemplates() {
		templates.clear();
	}

	@Override
	public void addTemplates(final List<JobOrder> templates) {
		this.templates.addAll(templates);
	}

	@Override
	public JobOrder getById(final long id) {
		if(jobOrders == null)
			return null;
		synchronized (jobOrders) {
			for(JobOrder j : jobOrders)
				if(j.getId().equals(id))
					return j;
		}
		return null;
	}

	/**
	 * Calls equals on the argument, so uuid must not be null; cached job orders without a UUID
	 * never match.
	 */
	@Override
	public JobOrder getByUuid(final String uuid) {
		if(jobOrders == null)
			return null;
		synchronized (jobOrders) {
			for(JobOrder j : jobOrders)
				if(uuid.equals(j.getUuid()))
					return j;
		}
		return null;
	}

	/**
	 * Example: with [P, Q] cached and Q at uuid u, merging a non-deleted order with uuid u passes
	 * (Q, new) to retainDetailsOnUpdate and stores new at index 1, giving [P, new]. Merging a
	 * deleted one gives [P], and an unknown deleted one changes nothing.
	 */
	@Override
	public JobOrder merge(final JobOrder jobOrder) {
        if(jobOrder == null)
        	return null;
        // If we have events we have all info...
        if(jobOrder.getEvents() != null)
            jobOrder.setDetailVersion(jobOrder.getVersion());
        synchronized (jobOrders) {
	        boolean found = false;
	        for(ListIterator<JobOrder> iter = jobOrders.listIterator(); iter.hasNext(); ) {
	        	JobOrder j = iter.next();
	        	if(j.getUuid().equals(jobOrder.getUuid())) {
	                found = true;
	        		if(jobOrder.isDeleted())
	        			iter.remove();
	        		else {
	        			retainDetailsOnUpdate(j, jobOrder);
	        			iter.set(jobOrder);
	        		}
	        		// Only the first UUID match is handled.
	        		break;
	        	}
	        }
	        if(!found && !jobOrder.isDeleted())
	        	jobOrders.add(jobOrder);		
			return jobOrder;
        }
	}

	@Override
	protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
		return super.parameterizeSerializer(serializer).exclude("templatesAge");
	}

	@Override
	public List<JobOrder> getTemplates() {
		return templates;
	}
	
	@Override
	public JobOrder getTemplateById(final Long id) {
		if(id == null)
			return null;
		synchronized (templates) {
	        for(JobOrder t : templates)
	            if(id.equals(t.getId()))
	                return t;
		}
		return null;
	}

	@Override
	public JobOrder getTemplateByTitle(final String title) {
		if(title == null)
			return null;
		synchronized (templates) {
	        for(JobOrder t : templates)
	            if(title.equals(t.getTitle()))
	                return t;
		}
		return null;
	}

	@Override
	public long getTemplatesFetchTime() {
		return this.templatesFetchTime;
	}

	@Override
	public void setTemplatesFetchTime(final long timestamp) {
		this.templatesFetchTime = timestamp;
	}

	/**
	 * Synchronized on the cache instance rather than a list. Returns Long.MAX_VALUE until a
	 * nonzero fetch time is set, otherwise elapsed milliseconds, e.g. set at 10000 and read at
	 * 12500 gives 2500.
	 */
	@Override
	public synchronized long getTemplatesAge() {
		if(templatesFetchTime == 0)
			return Long.MAX_VALUE;
		else
			return System.currentTimeMillis() - templatesFetchTime;
	}

	/**
	 * Keeps job orders whose fetch timestamp equals or exceeds the cutoff; removal uses the
	 * iterator so the scan continues.
	 */
	@Override
	public void deleteOlderThan(final long timestamp) {
		synchronized (jobOrders) {
		for(Iterator<JobOrder> iter = this.jobOrders.iterator(); iter.hasNext(); ) {
			final JobOrder j = iter.next();
			if(j.getFetchTimestamp() < timestamp)
				iter.remove();
		}
		}
	}

}
