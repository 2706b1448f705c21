/*
 * Builds a new Job from a template. The template is deep-serialized to JSON with its identity,
 * numbering, state, completion and invoicing fields left out, and that JSON is then deserialized
 * into a fresh Job graph. The copy then gets an empty title and, when the current user is known, a
 * group in which that user may create jobs. It is finally linked back to the template's id, and
 * the template itself is only read.
 */
package se.talromex.core.client.factory;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Follower;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobCustomForm;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.RouteData;
import se.talromex.core.client.entities.Signature;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReportItem;

public class JobFactory {

    CoreClient coreClient;

    public JobFactory(CoreClient coreClient) {
        this.coreClient = coreClient;
    }

    /**
     * Convenience method for creating a brand new job based on a template job.
     *
     * @param templateJob A template job.
     * @return A brand new job generated from the specified template.
     */
    public Job createJobFromTemplate(Job templateJob) {
        // Unprefixed names drop top-level properties only, while the "*." patterns drop those
        // fields on nested objects too, so copied resources, destinations and items lose their ids
        // and completion marks. Fields not listed, such as groupId, are carried over.
        JSONSerializer jsonSerializer = new JSONSerializer().exclude("id", "uuid", "title",
                "*.id", "*.uuid", "jobNo", "deleted", "template", "discrepancy",
                "unconfirmedDiscrepancy", "state", "*.done", "*.doneByUserId",
                "*.doneTimeStamp", "*.formId", "*.formUuid", "*.formState",
                "invoicedTimeStamp", "invoicedById", "invoiceId",
                "totalInvoicedPrice");
        // The null path binds the root to Job, and a ".values" suffix binds the elements of the
        // collection at that path, so each listed collection is rebuilt with the named entity
        // class.
        JSONDeserializer<Job> jd = new JSONDeserializer<Job>()
                .use(null, Job.class)
                .use("resources.values", JobResource.class)
                .use("destinations.values", Destination.class)
                .use("destinations.values.location", Location.class)
                .use("destinations.values.routeData", RouteData.class)
                .use("destinations.values.workItems.values", WorkItem.class)
                .use("destinations.values.customFields.values", CustomField.class)
                .use("workItems.values", WorkItem.class)
                .use("items.values", WorkReportItem.class)
                .use("customFields.values", CustomField.class)
                .use("followers.values", Follower.class)
                .use("forms.values", JobCustomForm.class)
                .use("events.values", JobEvent.class)
                .use("signature", Signature.class)
                .use("contact", Contact.class)
                .use("contacts.values", Contact.class)
                .use("documents.values", Document.class);
        // The serialize and deserialize round trip builds new objects, so changing the new job's
        // collections does not touch the template.
        Job newJob = jd.deserialize(jsonSerializer.deepSerialize(templateJob));
        // The title was excluded above, and this gives it an explicit empty value.
        newJob.setTitle("");
        User me = coreClient.getMe();
        // Without a current user no permission check runs and the group copied from the template
        // is kept. For example, if copied group G lacks create_jobs and primary group P has it,
        // groupId becomes P. If neither group qualifies, G stays.
        if (me != null) {
            // If the copied group does not allow creating jobs, look for
            // another group whose permissions to apply.
            if (newJob.getGroupId() == null || !coreClient.hasGroupPermission(
                    newJob.getGroupId(), "create_jobs")) {
                // First of all try to use the primary group and if that is not
                // applicable the template's group as a fall-back.
                if (me.getPrimaryGroupId() != null &&
                        coreClient.hasGroupPermission(me.getPrimaryGroupId(),
                                "create_jobs")) {
                    newJob.setGroupId(me.getPrimaryGroupId());
                } else if (templateJob.getGroupId() != null &&
                        coreClient.hasGroupPermission(templateJob.getGroupId(),
                                "create_jobs")) {
                    newJob.setGroupId(templateJob.getGroupId());
                }
            }
        }
        // The template's id was excluded from the copy, so this field is the new job's only
        // reference to its source.
        newJob.setFromTemplateId(templateJob.getId());
        return newJob;
    }
}
