/*
 * Lets the user invite someone, by username or e-mail, to the service and optionally into one
 * group, with an optional personal message. onCreate checks that the core service and client are
 * ready, pre-fills the recipient and group from intent extras or the user's own groups, and
 * decides whether the group row is shown. Contacts and the group picker feed the recipient field
 * and the groupId field. The Send menu item reads these fields and posts the invite on a
 * background task, closing the screen only when that task reports no error.
 */
package se.talromex;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreDialogs.ChoiceListener;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.core.client.cache.InviteCache;
import se.talromex.core.client.entities.Group;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.UnexpectedResponseException;

@ContentView(R.layout.invite)
public class InviteActivity extends RoboActivity implements OnClickListener {

	/**
	 * Request code for the system contact picker; onActivityResult handles a result only when it
	 * carries this code.
	 */
	private final static int CONTACT_PICKER_RESULT = 1001;
	private static final int MENU_SEND = 1001;

	private CoreServiceConnection core;
	/**
	 * Group the invite is sent to; null means no group is sent with the invite.
	 */
	private Long groupId;
	/**
	 * Number of cached groups the user holds the "invite" permission for; it decides whether the
	 * group row is shown.
	 */
	private int groupCount=0;
	
	@InjectView(R.id.UsernameOrEmailText)
	private EditText usernameOrEmailText;

	@InjectView(R.id.PersonalMessageText)
	private EditText personalMessageText;

	@InjectView(R.id.ContactsButton)
	private Button contactsButton;

	@InjectView(R.id.GroupButton)
	private Button groupButton;
	
	@InjectView(R.id.InviteMessageText)
	private TextView messageText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		groupButton.setOnClickListener(this);
		contactsButton.setOnClickListener(this);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// A missing key counts as open, so the hint asks for a username or e-mail unless the site
		// is known to be closed.
		if(settings.getBoolean("siteInfo_registrationOpen", true)){
			// Open for registration
			usernameOrEmailText.setHint(R.string.inviteUsernameOrEmailHint);
		} else {
			// Not open for registration
			usernameOrEmailText.setHint(R.string.username);
		}

		if(getIntent().hasExtra("fromachievement")){
			messageText.setText(R.string.inviteFromAchievement);
			messageText.setVisibility(View.VISIBLE);
		}
		
		// The group row starts hidden and is shown only by one of the branches below.
		findViewById(R.id.GroupLayout).setVisibility(View.GONE);
		
		core = Application.getCore();

		CoreService service = core.service();
		
		// Without a running service and client nothing here can be filled in or sent, so the
		// screen closes at once.
		if(service == null || core.client() == null){
			finish();
		} else if(service != null) {
			// Pre-fills the recipient with that user's name from the user cache.
			if(getIntent().hasExtra("userId")){
				final long userId = getIntent().getLongExtra("userId", -1);
				this.usernameOrEmailText.setText(core.client().getUserCache().getUserName(userId));
			}
			
			if(getIntent().hasExtra("groupId")){
				final long groupId = getIntent().getLongExtra("groupId", -1);
				Group group = core.client().getGroupCache().getGroupById(groupId);
				
				// An unknown group id leaves the row hidden and groupId null, so the invite goes
				// out without a group.
				if(group != null) {
					findViewById(R.id.GroupLayout).setVisibility(View.VISIBLE);
					groupButton.setText(group.getName());
					this.groupId = groupId;
				}
			} else {
				// Group selection is visible only if user can invite to
				// at least one group or create new group.
				if(service != null && service.getCoreClient() != null && service.getCoreClient().getGroupCache()!=null){
					// Each permitted group is counted; if one of them is the user's primary group
					// it is also pre-selected, so a user with primary group 7 and invite rights to
					// it starts with group 7 chosen.
					groupCount = 0;
					for(Group group : service.getCoreClient().getGroupCache().getGroups()){
						if(service.hasGroupPermission(group.getId(), "invite")){
							groupCount++;
							
							if(core.client().getMe().getPrimaryGroupId() != null && core.client().getMe().getPrimaryGroupId().equals(group.getId())){
								// Default to user's primary group
								groupId=group.getId();
								groupButton.setText(group.getName());
							}
						}
					}
					
					// The row also appears with zero invitable groups when the user may create a
					// group.
					if(groupCount > 0 || service.hasPermission("create_group")){
						findViewById(R.id.GroupLayout).setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	public void onClick(View view) {
		switch(view.getId()){
		case R.id.ContactsButton:
			selectContacts();
			break;
			
		case R.id.GroupButton:
			if(core != null && core.service() != null){
				CoreDialogs.selectGroupDialog(this, core.service(), true, "", core.service().hasPermission("create_group"), "invite", new CoreDialogs.SelectIdListener() {
					
					@Override
					public void onSelected(Long selectedId) {
						// The picked id replaces the current one; a null pick clears the group and
						// the button shows the "none" label.
						groupId = selectedId;

						if(selectedId != null){
							final Group group = core.client().getGroupCache().getGroupById(selectedId);
							groupButton.setText(group.getName());
						} else {
							groupButton.setText(R.string.NoneSelection);
						}
					}
				}).show();
			}
			break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare call, so the old group is removed first to avoid a
		// second Send item.
		menu.removeGroup(Menu.FIRST);

		menu.add(Menu.FIRST, MENU_SEND, 0, R.string.Send)
		.setIcon(R.drawable.ic_action_send)
		.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case MENU_SEND:
			// A field holding only spaces counts as empty: the user is told and the field gets
			// focus instead of sending.
			if(usernameOrEmailText.getText().toString().trim().length() == 0){
				Toast.makeText(this, R.string.inviteNoRecipient, Toast.LENGTH_SHORT).show();
				usernameOrEmailText.requestFocus();
			} else {
				sendInvitation();
			}
			return true;

		case android.R.id.home:
			finish();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void selectContacts(){
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
		startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker only logs a warning and leaves the recipient field as it was.
		if(resultCode == RESULT_OK){
	        if(requestCode == CONTACT_PICKER_RESULT){
				// handle result
	        	String name="";
	        	int contactId=-1;
	        	
	    		Uri contactData = data.getData();
	    		Cursor c =  managedQuery(contactData, null, null, null, null);
	    		// If the contact row is missing, contactId stays -1 and the e-mail query below is
	    		// run with that id.
	    		if (c.moveToFirst()) {
	    		    name = c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
	    		    contactId = c.getInt(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
	    		    Log.d("CDN.invite", "picked "+name);
	    		}

	    		ContentResolver cr = getContentResolver();

	    		Uri emailUri = Email.CONTENT_URI;
	    		String selection = Email.CONTACT_ID + " = ?";
	    		// The selection argument filters the e-mail rows down to the picked contact.
	    		String[] selectionArgs = { Integer.toString(contactId) };

	    		final Cursor ec = cr.query(emailUri, null, selection, selectionArgs, null);
	    		
	    		final ArrayList<String> emails = new ArrayList<String>();
	    		while (ec.moveToNext()) {
	    		    String email = ec.getString(ec.getColumnIndex(Email.DATA1));
	    		    String type = ec.getString(ec.getColumnIndex(Email.DATA2));

	    		    // Repeated addresses are dropped, so a contact with the same address stored
	    		    // twice counts as having one and skips the choice dialog.
	    		    if(!emails.contains(email)){
	    		    	emails.add(email);
	    		    }
	    		    
	    		    Log.d("CDN.invite", "email " + email + " type " + type);
	    		}

	    		if(emails.size() == 1){
	    			addEmailAddress(emails.get(0));
	    		} else if(emails.size() > 1){
	    			// User may select one email address
	    			final LinkedHashMap<CharSequence, Integer> choices = new LinkedHashMap<CharSequence, Integer>();
	    			// Each address maps to its index in emails; the dialog reports that index
	    			// back, and the de-duplication above keeps every key distinct.
	    			for(int n=0; n<emails.size(); n++){
	    				choices.put(emails.get(n), n);
	    			}

	    			CoreDialogs.choiceDialog(this, null, choices, new ChoiceListener(){
						@Override
						public void onSelected(int choice) {
			    			addEmailAddress(emails.get(choice));
						}
	    			}).show();
	    		} else {
	    			Toast.makeText(this, R.string.NoEmailFoundForContact, Toast.LENGTH_SHORT).show();
	    		}

	    		ec.close();
	        }
		} else {
			Log.w("CDN.invite", "Warning: activity result not ok");
		}
	}

    private void addEmailAddress(final String email){
    	// This is a substring test on the whole field, so an address already appearing anywhere in
    	// the text is not added again.
    	if(usernameOrEmailText.getText().toString().contains(email)){
    		return;
    	}
    	
    	if(usernameOrEmailText.getText().toString().trim().length() > 0){
    		// There is already something in the field.
    		usernameOrEmailText.setText(usernameOrEmailText.getText() + ", " + email);

    		// Allow multi-line editing.
    	   	usernameOrEmailText.setInputType(
    				InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
    				| InputType.TYPE_TEXT_FLAG_MULTI_LINE);

    	    // With more than one address the field is switched to multi-line so the growing list
    	    // wraps.
    	    usernameOrEmailText.setSingleLine(false);
    	    usernameOrEmailText.requestLayout();
    	} else {
    		// adding to empty field
    		usernameOrEmailText.setText(email);
    	}
    	
    	// Puts the cursor after the last address so typing continues at the end.
    	usernameOrEmailText.setSelection(usernameOrEmailText.getText().length());
    }

	private void sendInvitation(){
		// The values are read on the UI thread before the task starts; the background thread only
		// uses these copies.
		final String to = usernameOrEmailText.getText().toString();
		final Long groupId = this.groupId;
		// An empty personal message is sent as null rather than as an empty string.
		final String message = (personalMessageText.getText().length() > 0) ? personalMessageText.getText().toString() : null;

		// Returns silently when the core is gone, so nothing is posted and the screen stays open.
		if(core == null || core.service() == null || core.client() == null){
			return;
		}

		new BackgroundTask(this){
			@Override
			protected Void doInBackground(Void... arg0) {
				Log.d("CDN.invite", "Sending invite to "+to+" group "+groupId);
				try {
					InviteCache.postInvite(core.client().getRestClient(), to, groupId, message );
				} catch(UnexpectedResponseException e){
					Log.e("CDN.invite", "Failed to send invite", e);
					
					// A plain-text error body with content is formatted with the last argument
					// true; every other failure passes false.
					if(e.getContentType().startsWith("text/plain") && e.getContent() != null){
						errorMessage = ErrorMessages.format(InviteActivity.this, null, e, true);
					} else {
						errorMessage = ErrorMessages.format(InviteActivity.this, null, e, false);
					}
				} catch(RestClientException e){
					Log.e("CDN.invite", "Failed to send invite", e);
					errorMessage = ErrorMessages.format(InviteActivity.this, null, e, false);
				}

				return null;
			}
			
			@Override
			protected void onPostExecute(Void r) {
				super.onPostExecute(r);

				// Only a run with no errorMessage shows the success toast and closes the screen;
				// on failure the form stays filled in.
				if(errorMessage == null){
					Toast.makeText(InviteActivity.this, R.string.invitationSent, Toast.LENGTH_SHORT).show();
					InviteActivity.this.finish();
				}
			}
		}.progressDialog(getString(R.string.PleaseWait)).cancelable().execute();
	}
}
