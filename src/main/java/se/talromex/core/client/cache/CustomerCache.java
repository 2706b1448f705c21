/*
 * Keeps a local cache of customers from the /core/customer REST resource and offers calls for
 * lookups, search, counts, projects and templates. Customers arrive page by page through
 * fetchPage, 100 per page with currentPage tracked, or in bulk through fetch, which walks the
 * server in 500-row chunks and either replaces the cache or, once a lastModified mark exists,
 * merges only rows changed since then. Every load moves lastModified to the newest timestamp seen,
 * which refresh then uses as its filter. Saves and deletes also update the local cache, and
 * subclasses supply template storage and clearing.
 */
package se.talromex.core.client.cache;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Price;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public abstract class CustomerCache extends GenericPersistentCache<Customer> implements PaginatedCache<Customer> {
    
    /**
     * Used by save and queueSave and replaceable for all instances through setJsonSerializer; the
     * listed fields are kept out of the PUT body.
     */
    private static JSONSerializer jsonSerializer = new JSONSerializer()
            .exclude("*.class", "id", "creatorId", "creationTimeStamp", "deleted", "template", "emailInvoice");   
    
    /**
     * Row count per request in the bulk fetch loop; a chunk shorter than this ends the loop.
     */
    private static final long limit = 500;
    
    /**
     * Rows per page for fetchPage and for getTotalPages.
     */
    private static final  int pageSize = 100;
    
    /**
     * Newest lastModified among customers loaded so far; null until a load sees one, which makes
     * refresh fall back to a full fetch.
     */
    protected Date lastModified;
    
    /**
     * 1-based page last loaded; 0 before any page or after an empty one, so fetchNextPage then
     * asks for page 1.
     */
    private int currentPage;
    
    protected long templatesFetchTime;
    
    /**
     * Last value from fetchTotalCount; null if never fetched or the server sent no body.
     */
    protected Long totalCount;
    protected long totalCountFetchTime;
    
    /**
     * When true, the list, page and count requests add an inactive query parameter with an empty
     * value.
     */
    protected boolean includeInactive;
    
    private RestClient restClient;
    
    public CustomerCache(RestClient restClient) {
        this.restClient = restClient;
    }
    
    public abstract void clear();

    public abstract void clearTemplates();

    public abstract void addTemplates(List<Customer> list);

    public abstract List<Customer> getTemplates();
    
    public abstract Customer getTemplateForGroupId(Long groupId);
    
    public abstract boolean containsInactiveCustomers();
    
    @Override
    public Long fetchTotalCount() throws RestClientException {
        RestResource resource = restClient.resource("/core/customer").path("count");
        if (includeInactive) {
            resource.queryParam("inactive", "");
        }
        String countString = resource.get(String.class);
        if (countString != null) {
            // The body is trimmed so a trailing newline doesn't break parsing; a non-numeric body
            // still throws NumberFormatException.
            totalCount = Long.parseLong(countString.trim());
        } else {
            totalCount = null;
        }
        totalCountFetchTime = System.currentTimeMillis();
        return totalCount;
    }
    
    @Override
    public List<Customer> fetchFirstPage() throws RestClientException {
        return fetchPage(1);
    }
    
    @Override
    public List<Customer> fetchNextPage() throws RestClientException {
        return fetchPage(currentPage + 1);
    }

    /**
     * Example: page 3 asks for limit 100 at offset (3 - 1) * 100 = 200; the offset is computed as
     * a long so large page numbers don't overflow int.
     */
    public List<Customer> fetchPage(int pageNumber) throws RestClientException {
        lastFetchTime = System.currentTimeMillis();
        List<Customer> list = fetch(restClient, includeInactive, (long) pageSize, (pageNumber - 1) * (long) pageSize, null);
        if (list != null) {
            for (Customer customer : list) {
                // Pages are merged rather than replacing the cache, so earlier pages stay cached.
                merge(customer);
            }
            updateLastModified(list);
            // An empty page means the end was passed, so currentPage drops to 0 and the next
            // fetchNextPage restarts at page 1; a null result leaves currentPage unchanged.
            if (list.isEmpty()) {
                currentPage = 0;
            } else {
                currentPage = pageNumber;
            }
        }
        lastFetchTime = System.currentTimeMillis();
        return list;
    }
    
    @Override
    public int getPageSize() {
        return pageSize;
    }
    
    @Override
    public List refresh() throws RestClientException {
        // Refresh asks for a modified-only load, which runs as a full reload while lastModified is
        // null.
        return fetch(true);
    }    

    public List<Customer> fetch() throws RestClientException {
        return fetch(false);
    }
    
    public List<Customer> fetch(boolean fromModifiedOnly) throws RestClientException {
        lastFetchTime = System.currentTimeMillis();
        // A delta load needs a known mark; without one the full branch runs even when
        // fromModifiedOnly is true.
        boolean modifiedOnly = fromModifiedOnly && lastModified != null;
        List<Customer> list = null;
        Long offset;
        if (modifiedOnly) {
            offset = 0L;
            // The mark is captured once because updateLastModified moves lastModified forward
            // while paging; the copy keeps the same filter for every chunk.
            Date modifiedSince = lastModified;
            do {
                list = fetch(restClient, includeInactive, limit, offset, modifiedSince);
                if (list != null) {
                    for (Customer customer : list) {
                        merge(customer);
                    }
                    updateLastModified(list);
                    offset += limit;
                }
            } while (list != null && list.size() == limit);
        } else {
            offset = 0L;
            do {
                list = fetch(restClient, includeInactive, limit, offset, null);
                if (list != null) {
                    // The cache is cleared only once the first chunk has arrived, so a null or
                    // failing first request leaves the old contents in place.
                    if (offset == 0) {
                        clear();
                    }
                    addAll(list);
                    updateLastModified(list);
                    offset += limit;
                }
            } while (list != null && list.size() == limit);
        }
        lastFetchTime = System.currentTimeMillis();
        // Returns only the last chunk requested, which may be empty or null.
        return list;
    }

    /**
     * Keeps the newest timestamp seen; customers without lastModified are skipped and an older
     * value never replaces a newer one.
     */
    private void updateLastModified(List<Customer> list) {
        for (Customer customer : list) {
            if (customer.getLastModified() != null) {
                if (lastModified == null || customer.getLastModified().getTime() > lastModified.getTime()) {
                    lastModified = customer.getLastModified();
                }
            }
        }
    }
    
    /**
     * Builds GET /core/customer, adding each filter only when set; modified is sent as epoch
     * milliseconds.
     */
    public static List<Customer> fetch(RestClient restClient, boolean inactive, Long limit, Long offset, Date modified) throws RestClientException {
        RestResource resource = restClient.resource("/core/customer").json();
        if (inactive) {
           resource.queryParam("inactive", "");
        }
        if (limit != null) {
            resource.queryParam("limit", limit);
        }
        if (offset != null) {
            resource.queryParam("offset", offset);
        }
        if (modified != null) {
            resource.queryParam("modified", modified.getTime());
        }
        return resource.get(ArrayList.class, Customer.class);        
    }
    
    /**
     * Same request as the other overload plus a groups filter when groupId is set.
     */
    public static List<Customer> fetch(RestClient restClient, String groupId, boolean inactive, Long limit, Long offset, Date modified) throws RestClientException {
        RestResource resource = restClient.resource("/core/customer").json();
        if (inactive) {
           resource.queryParam("inactive", "");
        }
        if (limit != null) {
            resource.queryParam("limit", limit);
        }
        if (offset != null) {
            resource.queryParam("offset", offset);
        }
        if (modified != null) {
            resource.queryParam("modified", modified.getTime());
        }
        if (groupId != null) {
            resource.queryParam("groups", groupId);
        }
        return resource.get(ArrayList.class, Customer.class);        
    }

    public Customer fetch(String uuid) throws RestClientException {
        Customer customer = fetch(restClient, uuid);
        merge(customer);
        return customer;
    }
    
    public static Customer fetch(RestClient restClient, String uuid) throws RestClientException {
        return restClient.resource("/core/customer").path(uuid).get(Customer.class);
    }

    public static Customer fetchByCustomerNo(RestClient restClient, String customerNo) throws RestClientException {
        return restClient.resource("/core/customer").path("no").path(customerNo).get(Customer.class);
    }
    
    public static Customer fetchByGroupCustomerNo(RestClient restClient, String groupId, String customerNo) throws RestClientException {
        return restClient.resource("/core/customer").path("group").path(groupId).path("no").path(customerNo).get(Customer.class);
    }

    /**
     * Returns null when the server sends no body; otherwise parses the trimmed text, throwing
     * NumberFormatException if it is not a number.
     */
    public static Long fetchCountInGroup(RestClient restClient, String groupId, boolean inactive) throws RestClientException {
        RestResource resource = restClient.resource("/core/customer").path("group").path(groupId).path("count");
        if (inactive) {
           resource.queryParam("inactive", "");
        }
        String countString = resource.get(String.class);
        if (countString != null) {
            return Long.parseLong(countString.trim());
        }
        return null;
    }    
    
    /**
     * Searches always send the inactive parameter, whatever includeInactive holds, and their
     * results are not merged into the cache.
     */
    public List<Customer> search(String query) throws RestClientException {
        return restClient.resource("/core/customer").path("search").queryParam("q", query).queryParam("inactive", "").get(ArrayList.class, Customer.class);
    }      

    public List<Customer> searchByProject(String query) throws RestClientException {
        return restClient.resource("/core/customer").path("search/project").queryParam("q", query).queryParam("inactive", "").get(ArrayList.class, Customer.class);
    }      

    public List<CustomerProject> searchProject(String query) throws RestClientException {
        return restClient.resource("/core/customer").path("project/search").queryParam("q", query).queryParam("inactive", "").get(ArrayList.class, CustomerProject.class);
    }      

    public List<Customer> fetchTemplates() throws RestClientException {
        // Stamped before and after because the second stamp records completion after
        // clearTemplates and addTemplates have run; if the request throws, neither runs and only
        // the first stamp is kept.
        templatesFetchTime = System.currentTimeMillis();
        List<Customer> list = restClient.resource("/core/customer").path("templates").get(ArrayList.class, Customer.class);
        clearTemplates();
        addTemplates(list);
        templatesFetchTime = System.currentTimeMillis();
        return list;
    }
    
    public Customer save(Customer customer) throws RestClientException {
        // The copy returned by the server, not the argument, is merged, so the cache holds what
        // the server sent back.
        Customer saved = save(restClient, customer);
        merge(saved);
        return saved;
    }

    public static Customer save(RestClient restClient, Customer customer) throws RestClientException {
        RestResource resource = restClient.resource("/core/customer");
        resource.setJsonSerializer(jsonSerializer);
        return resource.path(customer.getUuid()).json().put(Customer.class, customer);
    }
    
    public void queueSave(Customer customer) throws RestClientException {
        // The customer is merged before the request is queued, so the cache shows the change at
        // once.
        merge(customer);
        RestResource resource = restClient.resource("/core/customer");
        resource.setJsonSerializer(jsonSerializer);
        resource.path(customer.getUuid()).queuePut(customer);
    }
    
    public void queueDelete(String uuid) throws RestClientException {
        // The local copy is removed before the request is made, so it stays removed even if the
        // call throws.
        Customer customer = getByUuid(uuid);
        if (customer != null) {
            remove(customer);
        }
        restClient.resource("/core/customer").path(uuid).queueDelete();
    }
    
    public void delete(String uuid) throws RestClientException {
        // As in queueDelete, the local copy is removed first and stays removed if the request
        // throws.
        Customer customer = getByUuid(uuid);
        if (customer != null) {
            remove(customer);
        }
        restClient.resource("/core/customer").path(uuid).delete();
    }

    /**
     * Static only: the local cache is not touched.
     */
    public static RestResponse undelete(RestClient restClient, String uuid) throws RestClientException {
        return restClient.resource("/core/customer").path(uuid).path("undelete").put();
    }
    
    public CustomerProject fetchProject(String customerUuid, long projectId) throws RestClientException {
        CustomerProject project = restClient.resource("/core/customer")
            .path(customerUuid)
            .path("project")
            .path(Long.toString(projectId))
            .get(CustomerProject.class);
        mergeProject(customerUuid, project);
        return project;
    }    
    
    public CustomerProject saveProject(String customerUuid, CustomerProject project) throws RestClientException {
        CustomerProject saved = saveProject(restClient, customerUuid, project);
        mergeProject(customerUuid, saved);
        return saved;
    }

    public static CustomerProject saveProject(RestClient restClient, String customerUuid, CustomerProject project) throws RestClientException {
        // A project without an id is created with POST to the project collection; one with an id
        // is updated with PUT to its numeric id.
        return (project.getId() == null)
            ? restClient.resource("/core/customer").path(customerUuid).path("project").post(CustomerProject.class, project)
            : restClient.resource("/core/customer").path(customerUuid).path("project").path(Long.toString(project.getId())).put(CustomerProject.class, project);
    }
    
    public void queueSaveProject(String customerUuid, CustomerProject project) throws RestClientException {
        mergeProject(customerUuid, project);
    	// Queued saves address the project by uuid, unlike saveProject, and the cache is updated
    	// before queuing.
    	restClient.resource("/core/customer").path(customerUuid).path("project").path(project.getUuid()).queuePut(project);
    }
    
    public void queueDeleteProject(String customerUuid, String projectUUuid) throws RestClientException {
        restClient.resource("/core/customer").path(customerUuid).path("project").path(projectUUuid).queueDelete();
        Customer customer = getByUuid(customerUuid);
        if (customer != null && customer.getProjects() != null)  {
            CustomerProject project = customer.getProjectByUuid(projectUUuid);
            customer.getProjects().remove(project);
            // Puts the modified customer back into the cache, as mergeProject does.
            merge(customer);
        }
    }

    /**
     * Replaces the cached customer's project that has the same uuid, keeping its position, or
     * appends it through addProject; nothing happens if the customer is not cached.
     */
    public void mergeProject(String customerUuid, CustomerProject project) {
        Customer customer = getByUuid(customerUuid);
        if (customer != null) {
        	CustomerProject existing = customer.getProjectByUuid(project.getUuid());
        	// Example: with projects [A, B, C] and a new B, index 1 is found, the old B is removed
        	// and the new one inserted at 1, giving [A, B', C].
        	int index = (customer.getProjects() != null) ? customer.getProjects().indexOf(existing) : -1;
        	if (index >= 0) {
        		customer.getProjects().remove(existing);
        		customer.getProjects().add(index, project);
        	} else {
        		customer.addProject(project);
        	}
        	merge(customer);
        }
    }

    /**
     * Create a new customer instance from a template. This does not persist the customer - use
     * customer cache save operation for that.
     */
    public Customer createCustomerFromTemplate(Customer template) {
        // Copies through a deep JSON round trip with identity fields, numbering, the deleted and
        // template flags and projects left out, so the copy carries none of these from the
        // template.
        JSONSerializer js = new JSONSerializer()
            .exclude("id", "uuid", "name", "*.id", "*.uuid", "customerNo", "customerNoText", "deleted", "template", "projects");
        return new JSONDeserializer<Customer>()
            .use(null, Customer.class)
            .use("prices.values", Price.class)
            .use("documents.values", Document.class)
            .use("customFields.values", CustomField.class)
            .deserialize(js.deepSerialize(template));    
    }    

    /**
     * Create a new project instance from the customer's "#template" project, or an empty
     * project if there is none. This does not persist the project.
     */
    public CustomerProject createProjectFromCustomerTemplate(Customer customer) {
    	if (customer == null) {
    		return new CustomerProject();
    	}
    	CustomerProject projectTemplate = null;
    	// The first project named exactly "#template" is used; a customer with no projects or no
    	// such project yields an empty project.
    	if (customer.getProjects() != null) {
    		for (CustomerProject project : customer.getProjects()) {
    			if ("#template".equals(project.getName())) {
    				projectTemplate = project;
    				break;
    			}
    		}
    	}
    	if (projectTemplate == null) {
    		return new CustomerProject();
    	} 
    	
        // Same round trip as for customers: the copy keeps the template's other fields but not its
        // ids, uuids, name, project number or deleted flag.
        JSONSerializer js = new JSONSerializer()
            .exclude("id", "uuid", "name", "*.id", "*.uuid", "projectNo", "projectNoText", "deleted");
        return new JSONDeserializer<CustomerProject>()
            .use(null, CustomerProject.class)
            .use("prices.values", Price.class)
            .use("documents.values", Document.class)
            .use("customFields.values", CustomField.class)
            .deserialize(js.deepSerialize(projectTemplate));    
    }    

    public long getTemplatesFetchTime() {
        return templatesFetchTime;
    }

    public void setTemplatesFetchTime(long templatesFetchTime) {
        this.templatesFetchTime = templatesFetchTime;
    }
    
    /**
     * Long.MAX_VALUE when templates were never fetched, so any age limit treats them as stale;
     * otherwise milliseconds since the last stamp.
     */
    public synchronized long getTemplatesAge() {
        if (templatesFetchTime == 0) {
            return Long.MAX_VALUE;
        }
        return System.currentTimeMillis() - templatesFetchTime;
    }
    
    public boolean isIncludeInactive() {
        return includeInactive;
    }

    public void setIncludeInactive(boolean includeInactive) {
        this.includeInactive = includeInactive;
    }
    
    public Long getTotalCount() {
        return totalCount;
    }

    /**
     * Example: a count fetched 60,000 ms ago gives 60000; one never fetched gives Long.MAX_VALUE.
     */
    public long getTotalCountAge() {
        if (totalCountFetchTime == 0) {
            return Long.MAX_VALUE;
        }
        return System.currentTimeMillis() - totalCountFetchTime;
    }    
    
    public long getTotalCountFetchTime() {
        return totalCountFetchTime;
    }

    public void setTotalCountFetchTime(long totalCountFetchTime) {
        this.totalCountFetchTime = totalCountFetchTime;
    }    

    @Override
    public Integer getTotalPages() {
        // Example: 250 customers at 100 per page gives ceil(2.5) = 3 pages; a count of 0 gives 0,
        // and an unknown count gives null.
        return (totalCount == null) ? null : (int) Math.ceil(totalCount / (double) pageSize);
    }
    
    @Override
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }
    
    @Override
    public int getCurrentPage() {
        return currentPage;
    }    
    
    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public static JSONSerializer getJsonSerializer() {
        return jsonSerializer;
    }

    /**
     * Static, so the replacement applies to every instance's save and queueSave.
     */
    public static void setJsonSerializer(JSONSerializer jsonSerializer) {
        CustomerCache.jsonSerializer = jsonSerializer;
    }

}
