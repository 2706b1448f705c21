package se.talromex.core.client.factory;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Reservation;
import se.talromex.core.client.entities.ReservationEvent;
import se.talromex.core.client.entities.User;

/**
 * Builds new reservations from templates under the create_reservations permission.
 */
public class ReservationFactory {

    CoreClient coreClient;

    public ReservationFactory(CoreClient coreClient) {
        this.coreClient = coreClient;
    }

    /**
     * Convenience method for creating a brand new reservation based on a template.
     *
     * @param templateReservation A template reservation.
     * @return A brand new reservation generated from the specified template.
     */
    public Reservation createReservationFromTemplate(Reservation templateReservation) {
        // Only ids and uuids are removed. Title, state and every other field are copied from the
        // template unchanged.
        JSONSerializer jsonSerializer = new JSONSerializer().exclude("id",
                "uuid", "*.id", "*.uuid");
        // Nested collections must be mapped to their classes here to be rebuilt as those classes.
        JSONDeserializer<Reservation> jd =
                new JSONDeserializer<Reservation>()
                        .use(null, Reservation.class)
                        .use("customFields.values", CustomField.class)
                        .use("events.values", ReservationEvent.class)
                        .use("contact", Contact.class)
                        .use("contacts.values", Contact.class)
                        .use("documents.values", Document.class);
        // The JSON round trip gives a deep copy, so the template is left untouched.
        Reservation newReservation = jd.deserialize(jsonSerializer.deepSerialize(
                templateReservation));
        // The title is not reset here, unlike jobs and orders. Without a current user, the copied
        // group is kept.
        User me = coreClient.getMe();
        if (me != null) {
            // If the copied group does not allow creating reservations, look
            // for another group whose permissions to apply.
            
            if (
                newReservation.getGroupId() == null || 
                !coreClient.hasGroupPermission(
                    newReservation.getGroupId(), "create_reservations"
                )
            ) {
                // First of all try to use the primary group and if that is not
                // applicable the template's group as a fall-back.
                if (me.getPrimaryGroupId() != null &&
                        coreClient.hasGroupPermission(me.getPrimaryGroupId(),
                                "create_reservations")) {
                                    
                    newReservation.setGroupId(me.getPrimaryGroupId());
                    
                } else if (templateReservation.getGroupId() != null &&
                        coreClient.hasGroupPermission(templateReservation.getGroupId(),
                                "create_reservations")) {
                                    
                    newReservation.setGroupId(templateReservation.getGroupId());
                }
            }
        }
        // This is the only link to the template, since "id" is excluded.
        newReservation.setFromTemplateId(templateReservation.getId());
        return newReservation;
    }
}
