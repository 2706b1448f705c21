/*
 * Wraps the invite endpoints under "/core/invite" as static methods, each taking the caller's
 * RestClient and issuing one request; nothing is stored between calls.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.talromex.core.client.entities.Invite;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

/**
 * Performs requests to the invite API.
 */
public class InviteCache {
    

    public static RestResponse postInvite(RestClient restClient, String emailTo, Long groupId, String message) throws RestClientException {

        // "to" is always sent, while "groupId" and "message" are added only when non-null, so
        // absent values are left out of the body rather than sent as nulls.
        Map<String, Object> values = new HashMap<>();
        values.put("to", emailTo); 

        if (groupId != null) {
            values.put("groupId", groupId);
        }
        if (message != null) {
            values.put("message", message);
        }

        return restClient.resource("/core/invite")
                .post(values);
    }

    /**
     * Reads the "in" sub-path as a list of Invite objects.
     */
    public static List<Invite> fetchIncomingInvites(RestClient restClient) throws RestClientException {
        return restClient.resource("/core/invite")
                .path("in")
                .get(ArrayList.class, Invite.class);
    }

    /**
     * Ignoring is a DELETE on the invite id; a null inviteId throws on toString before any
     * request.
     */
    public static void ignoreInvite(RestClient restClient, Long inviteId) throws RestClientException {
        restClient.resource("/core/invite")
                .path(inviteId.toString())
                .delete();
    }

    /**
     * Accepting is a bodiless PUT on "<id>/accept".
     */
    public static void acceptInvite(RestClient restClient, Long inviteId) throws RestClientException {
        restClient.resource("/core/invite")
                .path(inviteId.toString())
                .path("accept")
                .put();
    }

    public static Invite getInviteByToken(RestClient restClient, String token) throws RestClientException {
        return restClient.resource("/core/invite")
                .path("token")
                .path(token)
                .get(Invite.class);
    }
}
