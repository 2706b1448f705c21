package se.talromex.core.client.factory;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Follower;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobOrderEvent;
import se.talromex.core.client.entities.JobSpecification;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReportItem;

/**
 * Builds new, unsaved job orders from templates, with the group rules used by JobFactory under the
 * create_orders permission.
 */
public class JobOrderFactory {

    CoreClient coreClient;

    public JobOrderFactory(CoreClient coreClient) {
        this.coreClient = coreClient;
    }

    /**
     * Convenience method for creating a brand new job order based on a template job order.
     *
     * @param templateJobOrder A template job order.
     * @return A brand new job order generated from the specified template.
     */
    public JobOrder createJobOrderFromTemplate(JobOrder templateJobOrder) {
        // Only identity, numbering, state and discrepancy fields are excluded. Unlike jobs, fields
        // such as done or invoicing data on nested items are copied as they stand.
        JSONSerializer jsonSerializer = new JSONSerializer().exclude("id",
                "uuid", "title", "*.id", "*.uuid", "jobOrderNo", "deleted",
                "template", "discrepancy", "unconfirmedDiscrepancy", "state");
        // Each nested collection must be mapped to its class here, or its elements are not rebuilt
        // as that class.
        JSONDeserializer<JobOrder> jd =
                new JSONDeserializer<JobOrder>()
                        .use(null, JobOrder.class)
                        .use("jobSpecifications.values", JobSpecification.class)
                        .use("workItems.values", WorkItem.class)
                        .use("items.values", WorkReportItem.class)
                        .use("customFields.values", CustomField.class)
                        .use("followers.values", Follower.class)
                        .use("events.values", JobOrderEvent.class)
                        .use("contact", Contact.class)
                        .use("contacts.values", Contact.class)
                        .use("documents.values", Document.class);
        // The JSON round trip gives a deep copy that is independent of the template.
        JobOrder newJobOrder = jd.deserialize(jsonSerializer.deepSerialize(
                templateJobOrder));
        // The title is excluded above, so the empty title is set explicitly.
        newJobOrder.setTitle("");
        // With no current user, the copied group stays even if it cannot create orders.
        User me = coreClient.getMe();
        if (me != null) {
            // If the copied group does not allow creating orders, look for
            // another group whose permissions to apply.
            if (newJobOrder.getGroupId() == null || !coreClient.hasGroupPermission(
                    newJobOrder.getGroupId(), "create_orders")) {
                // First of all try to use the primary group and if that is not
                // applicable the template's group as a fall-back.
                if (me.getPrimaryGroupId() != null &&
                        coreClient.hasGroupPermission(me.getPrimaryGroupId(),
                                "create_orders")) {
                    newJobOrder.setGroupId(me.getPrimaryGroupId());
                } else if (templateJobOrder.getGroupId() != null &&
                        coreClient.hasGroupPermission(templateJobOrder
                                        .getGroupId(), "create_orders")) {
                    newJobOrder.setGroupId(templateJobOrder.getGroupId());
                }
            }
        }
        // The template id is the only link back, because "id" is not copied.
        newJobOrder.setFromTemplateId(templateJobOrder.getId());
        return newJobOrder;
    }
}
