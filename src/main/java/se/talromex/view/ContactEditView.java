/*
 * A composite view for editing one contact: name with delayed search suggestions, email, phone and
 * role, plus optional remove and pick-from-device-contacts buttons. Callers set the ids, host and
 * contact, then call updateViews. On first use it runs setupViews to configure the role widgets
 * and listeners, then copies the contact into the fields. commit copies the fields back into the
 * same Contact object. isDirty compares fields with the contact and keeps a sticky flag from
 * earlier commits until clearDirty. Picking a device contact needs the host to forward
 * onActivityResult.
 */
package se.talromex.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import net.talromex.android.common.view.DelayAutoCompleteTextView;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.Application;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.Group;
import se.talromex.util.ContactSearchAdapter;

@ContentView(R.layout.contact_edit)
public class ContactEditView extends CustomCompositeView implements View.OnClickListener {

    @InjectView(R.id.nameEdit)
    DelayAutoCompleteTextView nameEdit;

    @InjectView(R.id.emailEdit)
    EditText emailEdit;

    @InjectView(R.id.phoneEdit)
    EditText phoneEdit;

    @InjectView(R.id.roleEdit)
    AutoCompleteTextView roleEdit;

    @InjectView(R.id.nameLoadingIndicator)
    ProgressBar nameLoadingIndicator;

    /**
     * Shown by updateViews only when a remove listener is set.
     */
    @InjectView(R.id.removebutton)
    private ImageButton removeButton;

    @InjectView(R.id.contactsButton)
    ImageButton contactsButton;

    @InjectView(R.id.roleButton)
    Button roleButton;

    /**
     * Preferred host for permission requests and starting the contact picker when set.
     */
    private Fragment fragment;

    /**
     * Used for permission checks, starting the picker without a fragment, and the contact queries
     * in onActivityResult.
     */
    private Activity activity;

    /**
     * The contacts button is shown only when this is above zero, and onActivityResult ignores
     * results with any other code.
     */
    private int contactsRequestCode;

    /**
     * Kept non-null by setContact; commit writes into this object rather than creating a new one.
     */
    private Contact contact = new Contact();

    /**
     * setupViews reads these only once, so they must be set before the first updateViews.
     */
    private Long groupId;
    private String customerId;
    private String customerProjectId;
    private String assetId;

    private OnRemoveListener onRemoveListener;

    /**
     * Guards setupViews so listeners, role setup and the search adapter are created only once.
     */
    private boolean haveSetupViews = false;

    /**
     * Sticky dirty state. After commit the fields equal the contact, so field comparison alone
     * would no longer show the edit. This stays true until clearDirty.
     */
    private boolean dirty = false;

    public ContactEditView(Context context) {
        super(context);
    }

    public ContactEditView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private ContactSearchAdapter contactSearchAdapter;
    /**
     * Merged role names for the group and its ancestors; stays null unless the group configures
     * use_contact_roles.
     */
    private List<String> roles;

    protected void setupViews() {
        // Both role widgets start hidden and reappear only for groups configured for contact
        // roles.
        roleEdit.setVisibility(View.GONE);
        roleButton.setVisibility(View.GONE);
        if (groupId != null) {
            CoreServiceConnection core = Application.getCore();
            if (core != null && core.client() != null && core.client().getGroupCache() != null) {
                Group group = core.client().getGroupCache().getGroupById(groupId);
                if (group != null && group.configured("use_contact_roles")) {
                    roles = new ArrayList<>();
                    // Roles are merged in the order the ancestor ids come back, with duplicates
                    // dropped. For example, lists [A, B] then [B, C] give [A, B, C].
                    for (Long groupAncestorId : core.client().getGroupCache().getGroupAndAncestors(groupId)) {
                        Group ancestor = core.client().getGroupCache().getGroupById(groupAncestorId);
                        if (ancestor != null && ancestor.getContactRoles() != null) {
                            for (String contactRole : ancestor.getContactRoles()) {
                                if (!roles.contains(contactRole))
                                    roles.add(contactRole);
                            }
                        }
                    }
                    // Locked roles can only be picked from a dialog via the button; otherwise the
                    // role is free text with the roles as suggestions.
                    if (group.configured("lock_contact_roles"))
                        roleButton.setVisibility(View.VISIBLE);
                    else {
                        roleEdit.setVisibility(View.VISIBLE);
                        roleEdit.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, (List) roles));
                    }
                }
            }
        }

        roleEdit.setOnClickListener(this);
        roleButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        contactsButton.setOnClickListener(this);
        // The search adapter captures the customer, project and asset ids as they are now.
        contactSearchAdapter = new ContactSearchAdapter(getContext(), customerId, customerProjectId, assetId);
        // Suggestions are searched only once two characters have been typed.
        nameEdit.setThreshold(2);
        nameEdit.setAdapter(contactSearchAdapter);
        nameEdit.setLoadingIndicator(nameLoadingIndicator);
        nameEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a suggestion copies all four values into the fields, then commits so
                // the contact and dirty flag update at once.
                Contact contact = (Contact)parent.getItemAtPosition(position);
                roleEdit.setText(contact.getRole());
                roleButton.setText(contact.getRole());
                nameEdit.setText(contact.getName());
                phoneEdit.setText(contact.getPhoneNo());
                emailEdit.setText(contact.getEmailAddress());
                nameEdit.reset();
                commit();
            }
        });

        haveSetupViews = true;
    }

    /**
     * Overwrites whatever is in the fields with the contact's values, so uncommitted edits are
     * lost.
     */
    public void updateViews() {
        if (!haveSetupViews)
            setupViews();
        roleEdit.setText(contact.getRole());
        roleButton.setText(contact.getRole());
        nameEdit.setText(contact.getName());
        nameEdit.reset();
        emailEdit.setText(contact.getEmailAddress());
        phoneEdit.setText(contact.getPhoneNo());
        removeButton.setVisibility(onRemoveListener != null ? View.VISIBLE: View.GONE);
        contactsButton.setVisibility(contactsRequestCode > 0 ? View.VISIBLE : View.GONE);
    }

    public void commit() {
        // Dirty must be computed before the fields are copied in; afterwards fields and contact
        // match and the difference would be gone.
        dirty = isDirty();
        // Empty fields are stored as null, so an empty field and a null value count as the same.
        contact.setRole(roleEdit.length() > 0 ? roleEdit.getText().toString() : null);
        contact.setName(nameEdit.length() > 0 ? nameEdit.getText().toString() : null);
        contact.setEmailAddress(emailEdit.length() > 0 ? emailEdit.getText().toString() : null);
        contact.setPhoneNo(phoneEdit.length() > 0 ? phoneEdit.getText().toString() : null);
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact == null ? new Contact() : contact;
    }

    @Override
    public boolean isDirty() {
        // A field counts as changed when its text differs from the contact value, except when the
        // field is empty and the value is null. Empty with null is unchanged, "Ann" with null is
        // changed, and "Ann" with "Anna" is changed. Role is compared too.
        return  !nameEdit.getText().toString().equals(contact.getName()) && (nameEdit.length() != 0 || contact.getName() != null)
                || !emailEdit.getText().toString().equals(contact.getEmailAddress()) && (emailEdit.length() != 0 || contact.getEmailAddress() != null)
                || !phoneEdit.getText().toString().equals(contact.getPhoneNo()) && (phoneEdit.length() != 0 || contact.getPhoneNo() != null)
                || !roleEdit.getText().toString().equals(contact.getRole()) && (roleEdit.length() != 0 || contact.getRole() != null)
                || dirty;
    }

    /**
     * Only way to reset the sticky flag set by commit.
     */
    public void clearDirty() {
        dirty = false;
    }

    /**
     * Role alone does not count as a value.
     */
    public boolean hasValue() {
        return nameEdit.length() > 0 || emailEdit.length() > 0 || phoneEdit.length() > 0;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.removebutton :
                if (onRemoveListener != null)
                    onRemoveListener.onRemove(this);
                break;
            case R.id.contactsButton:
                // The permission is checked against the fragment's activity when a fragment is
                // set. The grant result goes to the host's permission callback, not to this view,
                // so the picker is not opened on that path; selectContact is public for that
                // reason.
                if (ContextCompat.checkSelfPermission(fragment != null ? fragment.getActivity() : activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    if (fragment != null)
                        fragment.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 180);
                    else
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 180);
                } else
                    selectContact();
                break;
            case R.id.roleEdit :
                // Tapping the role field shows all suggestions without typing.
                roleEdit.showDropDown();
                break;
            case R.id.roleButton :
                selectRole();
                break;
        }
    }

    /**
     * Only reached from the role button, which is made visible only after roles has been built.
     */
    private void selectRole() {
        final ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, (List) roles);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The chosen role goes to both role widgets so either one can be read by commit.
                String role = roles.get(which);
                roleEdit.setText(role);
                roleButton.setText(role);
            }
        });
        builder.show();
    }

    /**
     * Does nothing if neither a fragment nor an activity host was set.
     */
    public void selectContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        if (fragment != null)
            fragment.startActivityForResult(intent, contactsRequestCode);
        else if (activity != null)
            activity.startActivityForResult(intent, contactsRequestCode);
    }

    /**
     * The host must forward its results here. A cancelled or non-OK result leaves the fields
     * untouched. The fields are not committed here, so the contact changes only on a later commit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != contactsRequestCode)
            return;
        if (resultCode == Activity.RESULT_OK) {
            Uri contactData = data.getData();
            Cursor cursor =  activity.managedQuery(contactData, null, null, null, null);
            // Stays -1 if the picked contact row is missing, so the email and phone queries below
            // match nothing and both fields end up empty.
            int id = -1;
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                id = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                Log.d("CDN.invite", "picked " + name);
                nameEdit.setText(name);
                nameEdit.reset();
            }
            // The field is cleared first, then each row overwrites it, so the last email row
            // returned is the one shown.
            emailEdit.setText("");
            Cursor emailCursor = activity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{Integer.toString(id)}, null);
            List<String> emails = new ArrayList<>();
            while (emailCursor.moveToNext()) {
                String email = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                int emailType = emailCursor.getInt(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                if (!emails.contains(email))
                    emails.add(email);

                Log.d("CDN.invite", "email " + email + " type " + emailType);
                emailEdit.setText(email);
            }
            emailCursor.close();
            // Same as email: cleared, then the last phone row returned wins.
            phoneEdit.setText("");
            Cursor phoneCursor = activity.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{Integer.toString(id)}, null);

            while (phoneCursor.moveToNext()) {
                String phoneNo = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                Log.d("CDN.invite", "phone " + phoneNo + " type " + phoneType);
                phoneEdit.setText(phoneNo);
            }
            phoneCursor.close();
        }
    }

    /**
     * Sets only the activity; a fragment set earlier stays and still takes precedence.
     */
    public void setActivityAndContactsRequestCode(Activity activity, int contactsRequestCode) {
        this.activity = activity;
        this.contactsRequestCode = contactsRequestCode;
    }

    public void setFragmentAndContactsRequestCode(Fragment fragment, int contactsRequestCode) {
        this.fragment = fragment;
        // The activity is taken from the fragment now and later used for the contact queries.
        this.activity = fragment.getActivity();
        this.contactsRequestCode = contactsRequestCode;
    }

    public interface OnRemoveListener {

        public void onRemove(ContactEditView contactView);
    }

    /**
     * Shows the remove button at once, without waiting for updateViews, and returns the listener
     * just stored.
     */
    public OnRemoveListener setOnRemoveListener(OnRemoveListener onRemoveListener) {
        removeButton.setVisibility(View.VISIBLE);
        return this.onRemoveListener = onRemoveListener;
    }

    /**
     * Focuses the free-text role field when it is shown, otherwise the name.
     */
    public void focus() {
        if (roleEdit.getVisibility() == View.VISIBLE)
            roleEdit.requestFocus();
        else
            nameEdit.requestFocus();
    }

    public EditText getRoleEdit() {
        return roleEdit;
    }

    public EditText getNameEdit() {
        return nameEdit;
    }

    public EditText getEmailEdit() {
        return emailEdit;
    }

    public EditText getPhoneEdit() { return phoneEdit; }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * Read only by setupViews, so a change after the first updateViews has no effect on the role
     * widgets.
     */
    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCustomerProjectId(String customerProjectId) {
        this.customerProjectId = customerProjectId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }
}
