/*
 * Finds the price list id for a job or a customer. The overloads that take a connection check for
 * nulls and look the customer up in the client's customer cache. The Customer overload then
 * prefers the given project's price list and falls back to the customer's own. A null connection,
 * client, job, customer id or customer gives null.
 */
package se.talromex.util;

import net.talromex.android.core.CoreServiceConnection;

import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Job;

public class PriceUtil {

    public static Long getPriceListId(CoreServiceConnection core, Job job) {
        if (job == null || job.getCustomerId() == null || core == null || core.client() == null)
            return null;
        return getPriceListId(core, job.getCustomerId(), job.getCustomerProjectId());
    }

    public static Long getPriceListId(CoreServiceConnection core, Long customerId, Long customerProjectId) {
        if (core == null || core.client() == null || customerId == null)
            return null;
        return getPriceListId(core.client().getCustomerCache().getById(customerId.longValue()), customerProjectId);
    }

    public static Long getPriceListId(Customer customer, Long customerProjectId) {
        if (customer == null)
            return null;
        CustomerProject customerProject = customer.getProjectById(customerProjectId);
        // The project's list wins only when the project exists and has a price list id set.
        if (customerProject != null && customerProject.getPriceListId() != null)
            return customerProject.getPriceListId();
        // Fallback to the customer-level list, which may itself be null.
        return customer.getPriceListId() != null ? customer.getPriceListId() : null;
    }

}
