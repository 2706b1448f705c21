/*
 * Talks to the /core/form REST resource to fetch, list, save, delete and share custom forms, and
 * keeps an in-memory list of template forms. Most operations exist as a static method taking a
 * RestClient, and several also as an instance method that passes in the client given to the
 * constructor. Saves go through a shared serializer that keeps the listed server-side fields out
 * of the JSON body. Templates are loaded by fetchTemplates, which replaces the list and stamps the
 * fetch time that getTemplatesAge measures from.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import se.talromex.common.Formatting;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public class CustomFormCache extends GenericCache<CustomForm> {
    
    /**
     * Shared by save and queueSave: the listed fields, including id and jobId, are left out of the
     * request body, and the trailing include("*") has flexjson write the remaining fields, nested
     * collections included.
     */
    private static JSONSerializer jsonSerializer = new JSONSerializer()
            .exclude("*.class", "id", "creatorId", "creationTimeStamp", "deleted", "jobId")
            .include("*");
    
    /**
     * Milliseconds since the epoch of the last template fetch; 0 means never fetched or cleared,
     * which getTemplatesAge reports as Long.MAX_VALUE.
     */
    private long templatesFetchTime;
    
    /**
     * Synchronized wrapper so adds and clears from different threads don't interleave; iterating
     * it still requires holding its lock, as getTemplateById does.
     */
    private final List<CustomForm> templates = Collections.synchronizedList(new ArrayList<CustomForm>());
    
    private RestClient restClient;
    
    public CustomFormCache(RestClient restClient) {
        this.restClient = restClient;
    }
    
    /**
     * Create a new form instance from a template. This does not persist the form - use
     * the form cache save operation for that.
     */
    public static CustomForm createFromTemplate(CustomForm form) {
        return new CustomForm(form);
    }
        
    public CustomForm fetch(String uuid) throws RestClientException {
        return fetch(restClient, uuid);
    }
    
	public CustomForm fetchForJob(String uuid, String jobId) throws RestClientException {
        return fetchForJob(restClient, uuid, jobId);
	}

    public static CustomForm fetchForJob(RestClient restClient, String uuid, String jobId) throws RestClientException {
        return restClient.resource("/core/form").path(uuid).queryParam("job", jobId).get(CustomForm.class);
	}
	
	public static CustomForm fetch(RestClient restClient, String uuid) throws RestClientException {
        return restClient.resource("/core/form").path(uuid).get(CustomForm.class);
    }
	
	/**
	 * Builds GET /core/form/list, adding the job segment and each filter only when set; dates go
	 * as epoch milliseconds and the reply is read as a list of CustomForm.
	 */
	public static List<CustomForm> fetchList(RestClient restClient, String job, ListQuery query) throws RestClientException {
		RestResource resource = restClient.resource("/core/form");
		resource.path("list");
		if (job != null) {
		    resource.path(job);
		}
		if (query.from != null) {
		    resource.queryParam("from", query.from.getTime());
		}
		if (query.to != null) {
		    resource.queryParam("to", query.to.getTime());
		}
		if (query.limit != null) {
		    resource.queryParam("limit", query.limit);
		}
		if (query.offset != null) {
		    resource.queryParam("offset", query.offset);
		}
		if (query.lastModified != null) {
		    resource.queryParam("modified", query.lastModified.getTime());
		}
		// Unlike the other filters, states is always sent, joined with commas; a fresh ListQuery
		// holds the name of every CustomForm.State.
		resource.queryParam("states", Formatting.join(query.states, ","));
		return resource.get(ArrayList.class, CustomForm.class);
	}

    public CustomForm save(CustomForm form) throws RestClientException {
        return save(restClient, form);
    }
    
    public static CustomForm save(RestClient restClient, CustomForm form) throws RestClientException {
        RestResource resource = restClient.resource("/core/form");
        // The serializer is set before put so the body leaves out the excluded fields.
        resource.setJsonSerializer(jsonSerializer);
        return resource.path(form.getUuid()).json().put(CustomForm.class, form);
    }
    
    /**
     * Same URL and serializer as save, but the form goes to queuePut and nothing is returned, so
     * the caller gets no saved copy back.
     */
    public void queueSave(CustomForm form) throws RestClientException {
        RestResource resource = restClient.resource("/core/form");
        resource.setJsonSerializer(jsonSerializer);
        resource.path(form.getUuid()).queuePut(form);
    }
    
    public RestResponse delete(String uuid) throws RestClientException {
        return restClient.resource("/core/form").path(uuid).delete();
    }
    
    public void queueDelete(String uuid) throws RestClientException {
        restClient.resource("/core/form").path(uuid).queueDelete();
    }
	
	/**
	 * POSTs to <uuid>/share/link and returns the path from the response; internal is always sent,
	 * as "true" or "false", while to is sent only when a recipient is given.
	 */
	public String fetchShareLink(CustomForm form, String recipient, boolean keepOpen) throws RestClientException {
        RestResource resource = restClient.resource("/core/form");
        
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (recipient != null) {
            params.put("to", recipient);
        }
        params.put("internal", Boolean.toString(keepOpen));
        
        String path = resource.path(form.getUuid() + "/share/link").post(params).getPath();
        return path;
	}
	
	/**
	 * Unlike fetchShareLink, internal and pdf are added only when true, so a false flag means the
	 * key is absent.
	 */
	public String shareByEmail(CustomForm form, String recipient, String message, boolean keepOpen, boolean usePdf) 
	        throws RestClientException {
		RestResource resource = restClient.resource("/core/form");
		
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (recipient != null) {
		    params.put("to", recipient);
		}
		if (message != null) {
            params.put("message", message);
        }
		if (keepOpen) {
            params.put("internal", "true");
        }
        if (usePdf) {
            params.put("pdf", "true");
        }
		
		return resource.path(form.getUuid() + "/share/email").post(params).getPath();
	}
    
    public List<CustomForm> fetchTemplates() throws RestClientException {
        // The time is stamped before and after the request because clearTemplates resets it to 0;
        // the second stamp leaves a nonzero time once the list is refilled, and if the request
        // throws, the old list and the first stamp remain.
        templatesFetchTime = System.currentTimeMillis();
        List<CustomForm> list = restClient.resource("/core/form").path("templates").get(ArrayList.class, CustomForm.class);
        clearTemplates();
        addTemplates(list);
        templatesFetchTime = System.currentTimeMillis();
        return list;
    }

    public void clearTemplates() {
        templates.clear();
        templatesFetchTime = 0;
    }
    
    public void addTemplates(List<CustomForm> list) {
        this.templates.addAll(list);
    }
    
    /**
     * Linear scan under the list's lock; templates without an id never match, and a null
     * templateId returns null.
     */
    public CustomForm getTemplateById(Long templateId) {
        synchronized (templates) {
            for (CustomForm form : templates) {
                if (form.getId() != null && form.getId().equals(templateId)) {
                    return form;
                }
            }
        }
        return null;
    }    
    
    /**
     * Returns the live synchronized list rather than a copy, so callers see later fetches and must
     * lock it while iterating.
     */
    public List<CustomForm> getTemplates() {
        return templates;
    }
    
    @Override
    public void clear() {
    }    
    
    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public List refresh() throws RestClientException {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }
    
    public long getTemplatesFetchTime() {
        return templatesFetchTime;
    }

    public void setTemplatesFetchTime(long templatesFetchTime) {
        this.templatesFetchTime = templatesFetchTime;
    }
    
    /**
     * Example: fetched at 10,000 ms and called at 25,000 ms gives 15,000; never fetched or cleared
     * gives Long.MAX_VALUE, so any age limit treats the list as stale.
     */
    public synchronized long getTemplatesAge() {
        if (templatesFetchTime == 0) {
            return Long.MAX_VALUE;
        }
        return System.currentTimeMillis() - templatesFetchTime;
    }

    public static class ListQuery {
        public ListQuery() {
            // Defaults to every state so a plain query sends all of them; callers narrow it by
            // editing states.
            for (CustomForm.State state : CustomForm.State.values()) {
                states.add(state.toString());
            }
        }
        
        public Date from;
        public Date to;
        public Date lastModified;
        public Integer limit;
        public Integer offset;
        public ArrayList<String> states = new ArrayList<String>();
    }
}
