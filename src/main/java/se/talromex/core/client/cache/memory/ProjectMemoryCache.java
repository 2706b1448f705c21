/*
 * Caches projects and project templates in two synchronized in-memory lists for ProjectCache,
 * constructed with a CoreClient. Single-element reads hold the list's monitor while scanning.
 * merge keys updates on UUID and stamps detailVersion for projects that come with events, and
 * deleteOlderThan evicts by fetch timestamp. The template list is filled through clearTemplates
 * and addTemplates, read by id or title, and aged from templatesFetchTime.
 */
package se.talromex.core.client.cache.memory;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.ProjectCache;
import se.talromex.core.client.entities.Project;

public class ProjectMemoryCache extends ProjectCache {
    private final List<Project> projects = Collections.synchronizedList(new ArrayList<Project>());
	private final List<Project> templates = Collections.synchronizedList(new ArrayList<Project>());

	public ProjectMemoryCache(CoreClient coreClient) {
    	super(coreClient);
	}


	@Override
	public boolean isEmpty() {
		return projects.isEmpty();
	}

	@Override
	public int size() {
		return projects.size();
	}

	@Override
	public void clear() {
		this.lastModified = null;
		projects.clear();
	}

	@Override
	public void addAll(final List<Project> list) {
		projects.addAll(list);
	}

	/**
	 * Returns the live list; iterate it only while synchronized on it.
	 */
	public List<Project> getAll() {
		return projects;
	}
	
	@Override
	public void remove(final Project project) {
		projects.remove(project);
	}

	/**
	 * Empties the template list but keeps templatesFetchTime, so getTemplatesAge still reports the
	 * age of the last fetch.
	 */
	public void clearTemplates() {
		templates.clear();
	}

	public void addTemplates(final List<Project> templates) {
		this.templates.addAll(templates);
	}

	/**
	 * The long argument is autoboxed for equals against each project's id; the first match is
	 * returned.
	 */
	@Override
	public Project getById(final long id) {
		if(projects == null)
			return null;
		synchronized (projects) {
			for(Project j : projects)
				if(j.getId().equals(id))
					return j;
		}
		return null;
	}

	@Override
	public Project getByUuid(final String uuid) {
		if(projects == null)
			return null;
		synchronized (projects) {
			for(Project j : projects)
				if(uuid.equals(j.getUuid()))
					return j;
		}
		return null;
	}

	/**
	 * An existing UUID is either removed, when the incoming project is deleted, or replaced in
	 * place after retainDetailsOnUpdate has seen the old and the new copy. A new UUID is appended
	 * unless deleted. The argument is returned in every non-null case, even when nothing was
	 * stored.
	 */
	@Override
	public Project merge(final Project project) {
        if(project == null)
        	return null;
        // If we have events we have all info...
        if(project.getEvents() != null)
            project.setDetailVersion(project.getVersion());
        synchronized (projects) {
	        boolean found = false;
	        for(ListIterator<Project> iter = projects.listIterator(); iter.hasNext(); ) {
	        	Project j = iter.next();
	        	if(j.getUuid().equals(project.getUuid())) {
	                found = true;
	        		if(project.isDeleted())
	        			iter.remove();
	        		else {
	        			// Must run before iter.set, while the previous entry is still at hand.
	        			retainDetailsOnUpdate(j, project);
	        			iter.set(project);
	        		}
	        		break;
	        	}
	        }
	        if(!found && !project.isDeleted())
	        	projects.add(project);		
			return project;
        }
	}

	@Override
	protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
		return super.parameterizeSerializer(serializer).exclude("templatesAge");
	}

	public List<Project> getTemplates() {
		return templates;
	}
	
	/**
	 * A null id returns null at once; otherwise the first template whose id equals it.
	 */
	public Project getTemplateById(final Long id) {
		if(id == null)
			return null;
		synchronized (templates) {
	        for(Project t : templates)
	            if(id.equals(t.getId()))
	                return t;
		}
		return null;
	}

	public Project getTemplateByTitle(final String title) {
		if(title == null)
			return null;
		synchronized (templates) {
	        for(Project t : templates)
	            if(title.equals(t.getTitle()))
	                return t;
		}
		return null;
	}

	/**
	 * Accessors over the inherited templatesFetchTime; a value of 0 marks templates as never
	 * fetched for getTemplatesAge.
	 */
	public long getTemplatesFetchTime() {
		return this.templatesFetchTime;
	}

	public void setTemplatesFetchTime(final long timestamp) {
		this.templatesFetchTime = timestamp;
	}

	/**
	 * Long.MAX_VALUE when never fetched, else milliseconds since the fetch, e.g. fetched at 5000
	 * and read at 8000 gives 3000.
	 */
	public synchronized long getTemplatesAge() {
		if(templatesFetchTime == 0)
			return Long.MAX_VALUE;
		else
			return System.currentTimeMillis() - templatesFetchTime;
	}

	/**
	 * Projects with a fetch timestamp strictly below the cutoff are removed under the list's lock;
	 * the rest keep their order.
	 */
	@Override
	public void deleteOlderThan(final long timestamp) {
		synchronized (projects) {
		for(Iterator<Project> iter = this.projects.iterator(); iter.hasNext(); ) {
			final Project j = iter.next();
			if(j.getFetchTimestamp() < timestamp)
				iter.remove();
		}
		}
	}

}
