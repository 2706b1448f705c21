/*
 * Holds customers and customer templates in two synchronized in-memory lists behind CustomerCache.
 * Lookups scan a list while holding its monitor. merge replaces or drops a customer matched by
 * UUID and keeps its position. clear also resets lastModified and lastFetchTime, while
 * clearTemplates zeroes templatesFetchTime.
 */
package se.talromex.core.client.cache.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.cache.CustomerCache;
import se.talromex.core.client.entities.Customer;
import se.talromex.restclient.RestClient;

public class CustomerMemoryCache extends CustomerCache {
    private final List<Customer> customers = Collections.synchronizedList(new ArrayList<Customer>());
    private final List<Customer> templates = Collections.synchronizedList(new ArrayList<Customer>());

    public CustomerMemoryCache(RestClient restClient) {
    	super(restClient);		
	}
	    
	/**
	 * Unboxes each cached id with longValue, so every cached customer needs a non-null id.
	 */
	@Override
	public Customer getById(final long id) {
        synchronized (customers) {
            for (Customer customer : customers)
                if (customer.getId().longValue() == id)
                    return customer;
        }
		return null;
	}
	
	@Override
	public Customer getByUuid(final String uuid) {
		if(uuid == null)
			return null;

        synchronized (customers) {
            for (Customer customer : customers)
            	if(uuid.equals(customer.getUuid()))
            		return customer;
        }
		return null;
	}
	
	@Override
	public void addAll(final List<Customer> list) {
		customers.addAll(list);
	}

	/**
	 * Example: with [A, B, C] cached and B's UUID merged, B is removed and the new copy inserted
	 * at index 1; if the new copy is deleted the list becomes [A, C]. The argument must be
	 * non-null, since its UUID is read first.
	 */
	@Override
	public Customer merge(final Customer c) {
		synchronized (customers) {
		// getByUuid locks the same list again; the monitor is re-entrant, so the nested call does
		// not block.
		final Customer customer = this.getByUuid(c.getUuid());
		if(customer != null) {
			int index = customers.indexOf(customer);
			customers.remove(customer);
			if(!c.isDeleted())
				customers.add(index, c);
		} else
			if(!c.isDeleted())
				customers.add(c);
		}
		
		return c;
	}
	
	@Override
	public void remove(final Customer customer) {
    	customers.remove(customer);
    }
	
	public List<Customer> getCustomers() {
		return customers;
	}
		
	public void setCustomers(final List<Customer> customers) {
		this.customers.clear();
		this.customers.addAll(customers);
	}

	/**
	 * True as soon as one cached customer is inactive; false for an empty cache.
	 */
	@Override
	public boolean containsInactiveCustomers() {
		synchronized (customers) {
			for(Customer customer : customers) {
				if(!customer.isActive())
					return true;
			}
		}
		return false;
	}

	@Override
	public void clearTemplates() {
		templates.clear();
		templatesFetchTime = 0;
	}

	@Override
	public void addTemplates(final List<Customer> templates) {
		this.templates.addAll(templates);
	}

	@Override
	public List<Customer> getTemplates() {
		return templates;
	}

	/**
	 * Null for a null group id or when no template's group id equals it; otherwise the first
	 * match.
	 */
	@Override
	public Customer getTemplateForGroupId(final Long groupId) {
		if(groupId != null && templates != null) {
			synchronized (templates) {
				for(Customer c : templates)
					if(groupId.equals(c.getGroupId()))
						return c;
			}
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		return customers.isEmpty();
	}

	@Override
	public int size() {
		return customers.size();
	}

	@Override
	public void clear() {
		this.lastModified = null;
		customers.clear();
		lastFetchTime = 0;
	}

}
