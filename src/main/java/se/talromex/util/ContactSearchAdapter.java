/*
 * Backs an autocomplete contact field. The filter from getFilter takes the typed text on the
 * filter's worker thread and asks the server for matches through JobCache.searchContacts, using
 * the adapter's fixed narrowing uuids. It then hands that list to publishResults, which swaps it
 * in as the adapter's data. getView shows each contact's name over its details. Each search
 * replaces the list rather than merging into it, and a skipped or failed search gives an empty
 * list.
 */
package se.talromex.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.talromex.android.core.CoreServiceConnection;

import se.talromex.Application;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Contact;
import se.talromex.restclient.RestClientException;

/**
 * Name suggestions for a contact field: the typed text is searched among the server's contacts,
 * narrowed to the customer, customer project and asset uuids given (null means no narrowing).
 */
public class ContactSearchAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final String customerId;
    private final String customerProjectId;
    private final String assetId;
    /**
     * Starts empty, so getCount is 0 before the first search; publishResults replaces it whole.
     */
    private List<Contact> contacts = new ArrayList<Contact>();

    public ContactSearchAdapter(Context context, String customerId, String customerProjectId, String assetId) {
        this.context = context;
        this.customerId = customerId;
        this.customerProjectId = customerProjectId;
        this.assetId = assetId;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Contact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change from one search to the next.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; only a null convertView inflates the two-line platform layout.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        Contact contact = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(contact.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(details(contact));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call; it keeps no state beyond the adapter's fields.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread, so the server call is made here.
                FilterResults results = new FilterResults();
                List<Contact> found = new ArrayList<Contact>();
                CoreServiceConnection core = Application.getCore();
                // Null text, a missing core or a missing client skips the server call, so the
                // suggestions become empty.
                if (constraint != null && core != null && core.client() != null) {
                    try {
                        List<Contact> result = JobCache.searchContacts(core.client().getRestClient(),
                                constraint.toString(), customerId, customerProjectId, assetId);
                        // A null reply counts as no match.
                        if (result != null)
                            found = result;
                    } catch (RestClientException e) {
                        // A server failure is only logged and treated as no match, so the field
                        // shows no suggestions instead of an error.
                        Log.e("CDN.contactSearch", "Contact search failed", e);
                    }
                }
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                contacts = (List<Contact>) results.values;
                // A non-empty result refreshes the rows; an empty one marks the data as no longer
                // valid.
                if (results.count > 0)
                    notifyDataSetChanged();
                else
                    notifyDataSetInvalidated();
            }

            // A picked suggestion puts the contact's name in the text field.
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((Contact) resultValue).getName();
            }
        };
    }

    // Role, email and phone, those that are set, separated by commas.
    private static String details(Contact contact) {
        StringBuilder text = new StringBuilder();
        for (String part : new String[] { contact.getRole(), contact.getEmailAddress(), contact.getPhoneNo() }) {
            if (part != null && !part.isEmpty()) {
                // A separator goes only before the second and later parts: role "Driver", email
                // empty and phone "12" give "Driver, 12".
                if (text.length() > 0)
                    text.append(", ");
                text.append(part);
            }
        }
        return text.toString();
    }

}
