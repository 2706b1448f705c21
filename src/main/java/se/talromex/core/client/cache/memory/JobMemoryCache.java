/*
 * Holds jobs and job templates in two synchronized in-memory lists for JobCache, which is built
 * from a CoreClient. merge is the main update path: it stamps jobs that arrive with events, then
 * replaces, removes or appends by UUID under the list's lock. deleteOlderThan evicts jobs by fetch
 * timestamp. Templates are looked up by id or title, and their age is derived from
 * templatesFetchTime.
 */
package se.talromex.core.client.cache.memory;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Job;

public class JobMemoryCache extends JobCache {
    private final List<Job> jobs = Collections.synchronizedList(new ArrayList<Job>());
	private final List<Job> templates = Collections.synchronizedList(new ArrayList<Job>());

	public JobMemoryCache(CoreClient coreClient) {
    	super(coreClient);
	}


	@Override
	public boolean isEmpty() {
		return jobs.isEmpty();
	}

	@Override
	public int size() {
		return jobs.size();
	}

	@Override
	public void clear() {
		this.lastModified = null;
		jobs.clear();
	}

	@Override
	public void addAll(final List<Job> list) {
		jobs.addAll(list);
	}

	/**
	 * Returns the live list; iterate it only while synchronized on it.
	 */
	public List<Job> getAll() {
		return jobs;
	}
	
	@Override
	public void remove(final Job job) {
		jobs.remove(job);
	}

	@Override
	public void clearTemplates() {
		templates.clear();
	}

	@Override
	public void addTemplates(final List<Job> templates) {
		this.templates.addAll(templates);
	}

	/**
	 * The long argument is autoboxed for equals against each job's id; the first match wins.
	 */
	@Override
	public Job getById(final long id) {
		if(jobs == null)
			return null;
		synchronized (jobs) {
			for(Job j : jobs)
				if(j.getId().equals(id))
					return j;
		}
		return null;
	}

	@Override
	public Job getByUuid(final String uuid) {
		if(jobs == null)
			return null;
		synchronized (jobs) {
			for(Job j : jobs)
				if(uuid.equals(j.getUuid()))
					return j;
		}
		return null;
	}

	/**
	 * When the incoming job has events, detailVersion is set to its version. For an existing UUID,
	 * the cached and the incoming job both go through retainDetailsOnUpdate before the new one
	 * takes the old slot. A deleted job removes the slot, or is ignored if absent. Returns the
	 * argument.
	 */
	@Override
	public Job merge(final Job job) {
        if(job == null)
        	return null;
        // If we have events we have all info...
        if(job.getEvents() != null)
            job.setDetailVersion(job.getVersion());
        synchronized (jobs) {
	        boolean found = false;
	        for(ListIterator<Job> iter = jobs.listIterator(); iter.hasNext(); ) {
	        	Job j = iter.next();
	        	if(j.getUuid().equals(job.getUuid())) {
	                found = true;
	        		if(job.isDeleted())
	        			iter.remove();
	        		else {
	        			// Runs before iter.set, while the previous entry is still referenced.
	        			retainDetailsOnUpdate(j, job);
	        			iter.set(job);
	        		}
	        		break;
	        	}
	        }
	        if(!found && !job.isDeleted())
	        	jobs.add(job);		
			return job;
        }
	}

	/**
	 * Removes through the iterator, under the list's lock, every job fetched strictly before the
	 * cutoff; a job fetched exactly at the cutoff stays.
	 */
	@Override
	public void deleteOlderThan(final long timestamp) {
		synchronized (jobs) {
		for(Iterator<Job> iter = this.jobs.iterator(); iter.hasNext(); ) {
			final Job j = iter.next();
			if(j.getFetchTimestamp() < timestamp)
				iter.remove();
		}
		}
	}
	
	/**
	 * Leaves templatesAge out of the serialized form, since it is computed from the clock when
	 * read.
	 */
	@Override
	protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
		return super.parameterizeSerializer(serializer).exclude("templatesAge");
	}

	@Override
	public List<Job> getTemplates() {
		return templates;
	}
	
	@Override
	public Job getTemplateById(final Long id) {
		if(id == null)
			return null;
		synchronized (templates) {
	        for(Job t : templates)
	            if(id.equals(t.getId()))
	                return t;
		}
		return null;
	}

	@Override
	public Job getTemplateByTitle(final String title) {
		if(title == null)
			return null;
		synchronized (templates) {
	        for(Job t : templates)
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
	 * A fetch time of 0 means never fetched and yields Long.MAX_VALUE, which exceeds any finite
	 * limit; otherwise elapsed milliseconds, e.g. fetched at 1000 and read at 4000 gives 3000.
	 */
	@Override
	public synchronized long getTemplatesAge() {
		if(templatesFetchTime == 0)
			return Long.MAX_VALUE;
		else
			return System.currentTimeMillis() - templatesFetchTime;
	}

}
