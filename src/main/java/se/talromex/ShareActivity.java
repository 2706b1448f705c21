/*
 * Lets the user share a job or a custom form by e-mail, or a job link by SMS or the system share
 * chooser, and sets the screen up for a staff ledger project too. onCreate reads the intent
 * extras, fills in recipients from the job's contacts, restores the last chosen switches from
 * shared preferences and applies group settings. updateViews then hides or forces switches for the
 * case at hand. The action bar menu is rebuilt whenever the PDF switch changes and routes to
 * shareJobEmail, shareSMS or shareIntent. Each of these calls the server inside a BackgroundTask
 * and finishes the activity on success.
 */
package se.talromex;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.restclient.RestClientException;

/**
 * The fields job, form and customerProject are set from intent extras in onCreate and pick the
 * mode updateViews shows; more than one can be set, and updateViews checks form first, then
 * customerProject.
 */
@ContentView(R.layout.share)
public class ShareActivity extends RoboActivity implements View.OnClickListener
	{
	// Codes for asynchronous requests
	private static final int REQUEST_CONTACT = 1;
	/**
	 * Any result for REQUEST_SHARE finishes the activity, whatever its result code.
	 */
	private static final int REQUEST_SHARE = 2;
	
	// Custom menu items
	public static final int MENU_SEND = 1001;
	/**
	 * All three ids go in menu group 1, which onPrepareOptionsMenu clears and rebuilds on each
	 * call.
	 */
	public static final int MENU_SMS = 1002;
	public static final int MENU_MORE = 1003;
	
	/**
	 * Shared service connection; every server call below goes through core.client().
	 */
	private CoreServiceConnection core;
	private Job job;
	private CustomForm form;
	
	/**
	 * Set only from the "staffLedgerProject" extra; when non-null, Send routes to
	 * shareStaffLedgerEmail instead of the job path.
	 */
	private CustomerProject customerProject;
	
	@InjectView(R.id.email)
	private EditText emailEdit;
	
	@InjectView(R.id.message)
	private EditText messageEdit;
	
	@InjectView(R.id.ContactsButton)
	private ImageButton contactsButton;
	
	@InjectView(R.id.includeFormsSwitch)
	private Switch includeFormsSwitch;
	
	@InjectView(R.id.includeImagesSwitch)
	private Switch includeImagesSwitch;
	
	@InjectView(R.id.shareWarningText)
	private TextView shareWarningText;
	
	@InjectView(R.id.imageWarningText)
	private TextView imageWarningText;
	
	@InjectView(R.id.internalInfoSwitch)
	private Switch internalInfoSwitch;
	
	@InjectView(R.id.pdfSwitch)
	private Switch pdfSwitch;
	
	@InjectView(R.id.xmlSwitch)
	private Switch xmlSwitch;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// onClick acts only on the contacts button and the PDF switch; clicks on the other
		// registered switches fall through its switch with no effect.
		contactsButton.setOnClickListener(this);
		pdfSwitch.setOnClickListener(this);
		xmlSwitch.setOnClickListener(this);
		includeFormsSwitch.setOnClickListener(this);
		includeImagesSwitch.setOnClickListener(this);
		
		// Hide XML
		xmlSwitch.setVisibility(View.GONE);
		
		core = Application.getCore();
		// Without a service and client no cache lookup below can work, so the activity closes
		// before any view is filled.
		if (core.service() == null || core.client() == null)
			{
			finish();
			return;
			}
		
		if (getIntent().hasExtra("jobUuid"))
			{
			job = core.client().getJobCache().getByUuid(getIntent().getStringExtra("jobUuid"));
			if (job == null)
				finish();
			else
				{
				// Fill in any available contact e-mails
				if (job.getContacts() != null && job.getContacts().size() > 0)
					{
					String email = "";
					for (Iterator<Contact> it = job.getContacts().iterator(); it.hasNext();)
						{
						Contact contact = it.next();
						if (contact.getEmailAddress() != null)
							{
							if (email.length() > 0)
								email += ", ";
							email += contact.getEmailAddress();
							}
						}
					emailEdit.setText(email);
					}
				
				// Default to previously selected options
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				// Saved choices are applied first so the group settings below can override them;
				// the keys match those written in shareJobEmail.
				pdfSwitch.setChecked(sp.getBoolean("shareJob_pdf", false));
				includeFormsSwitch.setChecked(sp.getBoolean("shareJob_includeForms", false));
				includeImagesSwitch.setChecked(sp.getBoolean("shareJob_includeImages", false));
				
				// Hide or configure GUI based on group configuration
				Group group = job.getGroupId() != null ? core.client().getGroupCache().getGroupById(job.getGroupId()) : null;
				if (group != null)
					{
					if (group.configured("no_sharing_internal"))
						{
						internalInfoSwitch.setChecked(false);
						internalInfoSwitch.setVisibility(View.GONE);
						}
					// sharing_pdf_only forces PDF on and hides the switch so it can't be turned
					// off, while sharing_pdf_default only checks it.
					if (group.configured("sharing_pdf_only"))
						{
						pdfSwitch.setChecked(true);
						pdfSwitch.setVisibility(View.GONE);
						}
					else if (group.configured("sharing_pdf_default"))
						pdfSwitch.setChecked(true);
					
					if (group.configured("share_forms_default"))
						includeFormsSwitch.setChecked(true);
					if (group.configured("share_images_default"))
						includeImagesSwitch.setChecked(true);
					}
				}
			}
		
		if (getIntent().hasExtra("form"))
			{
			// Only the title changes here; which fields show for a form is decided in updateViews.
			form = (CustomForm) getIntent().getSerializableExtra("form");
			setTitle(R.string.ShareForm);
			}
		
		if (getIntent().hasExtra("staffLedgerProject"))
			{
			customerProject = (CustomerProject) getIntent().getSerializableExtra("staffLedgerProject");
			setTitle(R.string.ShareStaffLedger);
			if (getActionBar() != null)
				getActionBar().setSubtitle(customerProject.getName());
			}
		
		// Runs after all extras are read so the mode is known; selecting the prefilled addresses
		// lets typing replace them.
		updateViews();
		emailEdit.selectAll();
		}
	
	@Override
	public void onClick(View view)
		{
		switch (view.getId())
			{
			case R.id.ContactsButton:
				selectContacts();
				break;
			
			// Toggling PDF changes which items onPrepareOptionsMenu adds, so the menu is
			// invalidated and the dependent switches are shown or hidden again.
			case R.id.pdfSwitch:
				invalidateOptionsMenu();
				updateViews();
				break;
			}
		}
	
	private void updateViews()
		{
		// Reset on each call so the image warning shows only while the current state still fails
		// the size check.
		imageWarningText.setVisibility(View.GONE);
		
		// A form is always sent as PDF, so the switch is forced on and hidden along with the
		// job-only options.
		if (form != null)
			{
			pdfSwitch.setChecked(true);
			pdfSwitch.setVisibility(View.GONE);
			xmlSwitch.setVisibility(View.GONE);
			includeFormsSwitch.setVisibility(View.GONE);
			includeImagesSwitch.setVisibility(View.GONE);
			shareWarningText.setVisibility(View.GONE);
			((TextView) findViewById(R.id.shareInfoText)).setText(R.string.ShareFormInfo);
			}
		else if (customerProject != null)
			{
			// Staff ledger mode keeps PDF on and shows the XML switch that onCreate hid.
			pdfSwitch.setChecked(true);
			xmlSwitch.setVisibility(View.VISIBLE);
			internalInfoSwitch.setVisibility(View.GONE);
			includeFormsSwitch.setVisibility(View.GONE);
			includeImagesSwitch.setVisibility(View.GONE);
			shareWarningText.setVisibility(View.GONE);
			findViewById(R.id.shareInfoText).setVisibility(View.GONE);
			}
		else
			{
			xmlSwitch.setVisibility(View.GONE);
			// Job mode: with PDF off the share warning shows and the forms and images switches
			// hide; with PDF on it is the reverse.
			shareWarningText.setVisibility(pdfSwitch.isChecked() ? View.GONE : View.VISIBLE);
			includeFormsSwitch.setVisibility(pdfSwitch.isChecked() ? View.VISIBLE : View.GONE);
			includeImagesSwitch.setVisibility(pdfSwitch.isChecked() ? View.VISIBLE : View.GONE);
			// When the job's images fail imageSizeCorrect, images are unchecked and the switch is
			// locked, overriding a saved or group default.
			if (pdfSwitch.isChecked() && !imageSizeCorrect())
				{
				includeImagesSwitch.setChecked(false);
				includeImagesSwitch.setEnabled(false);
				imageWarningText.setVisibility(View.VISIBLE);
				}
			}
		}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		// This runs again after each invalidateOptionsMenu, so group 1 is cleared first to keep
		// items from being added twice.
		menu.removeGroup(1);
		menu.add(1, MENU_SEND, 10, R.string.Send)
			.setIcon(R.drawable.ic_action_send)
			.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		// SMS and the chooser share only a job link, so they appear only for a job with PDF off;
		// the order values 0, 5 and 10 put More options first, then SMS, then Send.
		if (!pdfSwitch.isChecked() && job != null)
			{
			menu.add(1, MENU_SMS, 5, "SMS").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(1, MENU_MORE, 0, R.string.MoreOptions).setIcon(R.drawable.ic_action_social_share)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		
		return super.onPrepareOptionsMenu(menu);
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		switch (item.getItemId())
			{
			case android.R.id.home:
				finish();
				return true;
			
			case MENU_SEND:
				// A blank recipient field stops here with a toast and focus on the field; nothing
				// is sent.
				if (emailEdit.getText().toString().trim().length() == 0)
					{
					Toast.makeText(ShareActivity.this, R.string.inviteNoRecipient, Toast.LENGTH_SHORT).show();
					emailEdit.requestFocus();
					return true;
					}
				// shareJobEmail handles both job and form sharing, but sends only when a job was
				// loaded.
				if (customerProject != null)
					shareStaffLedgerEmail();
				else
					shareJobEmail();
				return true;
			
			case MENU_SMS:
				shareSMS();
				return true;
			
			case MENU_MORE:
				shareIntent();
				return true;
			
			default:
				return super.onOptionsItemSelected(item);
			}
		}
	
	private void selectContacts()
		{
		// When permission is missing only the request is made; after a grant,
		// onRequestPermissionsResult calls this method again and the picker opens.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			{
			// This value must match the case label checked in onRequestPermissionsResult.
			int PERMISSIONS_REQUEST_READ_CONTACTS = 180;
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.READ_CONTACTS },
					PERMISSIONS_REQUEST_READ_CONTACTS);
			}
		else
			startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT);
		}
	
	/**
	 * The deprecation warning is suppressed for managedQuery, whose cursor the activity manages,
	 * unlike the resolver cursor closed further down.
	 */
	@SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		switch (requestCode)
			{
			case REQUEST_CONTACT:
				if (resultCode == RESULT_OK)
					{
					// Stays -1 if the picked contact's cursor has no row, and the e-mail query
					// below is then run with -1.
					int contactId = -1;
					Uri contact = data.getData();
					Cursor c = managedQuery(contact, null, null, null, null);
					if (c.moveToFirst())
						{
						// Get name and contact id
						String name = c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
						contactId = c.getInt(c.getColumnIndexOrThrow(Contacts._ID));
						Log.d("CDN.invite", "picked " + name);
						}
					
					// Find e-mail using the contact id
					ContentResolver resolver = getContentResolver();
					c = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
						new String[] { Integer.toString(contactId) },
						null);
					// Final so the dialog callback can index into it after this method returns.
					final List<String> emails = new ArrayList<String>();
					while (c.moveToNext())
						{
						// Contact may have multiple e-mails
						String email = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
						String type = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
						// A contact may list the same address more than once; each distinct
						// address is kept once, in query order.
						if (!emails.contains(email))
							emails.add(email);
						Log.d("CDN.invite", "email " + email + " type " + type);
						}
					// One address is added directly, several open a choice dialog whose ids are
					// list indexes, and none shows a toast; choosing the second of [a, b] passes 1
					// and adds b.
					if (emails.size() == 1)
						addEmailAddress(emails.get(0));
					else if (emails.size() > 1)
						{
						Map<CharSequence, Integer> choices = new LinkedHashMap<CharSequence, Integer>();
						for (int i = 0; i < emails.size(); i++)
							choices.put(emails.get(i), i);
						CoreDialogs.choiceDialog(ShareActivity.this, null, choices, new CoreDialogs.ChoiceListener()
							{
							@Override
							public void onSelected(int id)
								{
								addEmailAddress(emails.get(id));
								}
							}).show();
						}
					else
						Toast.makeText(this, R.string.NoEmailFoundForContact, Toast.LENGTH_SHORT).show();
					c.close();
					}
				break;
			
			case REQUEST_SHARE:
				// Finish activity after send had been initiated
				finish();
				break;
			}
		}
	
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults)
		{
		switch (requestCode)
			{
			// Only the first result is checked, since a single permission was requested.
			case 180:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					selectContacts();
			}
		}
	
	private void addEmailAddress(String email)
		{
		// Checked as a plain substring of the field text, so adding an address already present
		// leaves the field unchanged.
		if (emailEdit.getText().toString().contains(email))
			return;
		
		if (emailEdit.getText().toString().trim().length() > 0)
			{
			emailEdit.setText(emailEdit.getText() + ", " + email);
			emailEdit.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			emailEdit.setSingleLine(false);
			emailEdit.requestLayout();
			}
		else
			emailEdit.setText(email);
		// Puts the cursor after the last address so further typing appends.
		emailEdit.setSelection(emailEdit.getText().length());
		}
	
	private void shareStaffLedgerEmail()
		{
		Toast.makeText(this, "TODO", Toast.LENGTH_SHORT).show();
		finish();
		}
	
	private void shareJobEmail()
		{
		// Store settings for future invocations
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
		// Choices are stored before the send, so they are kept even if the send fails.
		editor.putBoolean("shareJob_pdf", pdfSwitch.isChecked());
		editor.putBoolean("shareJob_includeForms", includeFormsSwitch.isChecked());
		editor.putBoolean("shareJob_includeImages", includeImagesSwitch.isChecked());
		editor.apply();
		
		// Share job over e-mail
		if (core != null && core.client() != null && job != null)
			{
			// Parameters we need to invoke on separate thread
			final String recipients = emailEdit.getText().toString();
			// A blank message is passed as null rather than as whitespace.
			final String message = messageEdit.getText() != null && messageEdit.getText().toString().trim().length() > 0 ?
				messageEdit.getText().toString() : null;
			final boolean internalInfo = internalInfoSwitch.isChecked();
			final boolean pdf = pdfSwitch.isChecked();
			// The list always starts with "job"; forms on and images off gives [job, forms]. It is
			// sent only when pdf is true, otherwise null.
			final List<String> types = new ArrayList<String>();
			types.add("job");
			if (includeFormsSwitch.isChecked())
				types.add("forms");
			if (includeImagesSwitch.isChecked())
				types.add("images");
			
			new BackgroundTask(this)
				{
				@Override
				protected Void doInBackground(Void... v)
					{
					try
						{
						// Form sharing ignores the PDF and type switches and always passes true in
						// the last argument.
						if (form != null)
							core.client().getCustomFormCache().shareByEmail(form, recipients, message, internalInfo, true);
						else
							core.client().getJobCache().shareByEmail(job, recipients, message, internalInfo, pdf, pdf ? types : null);
						}
					catch (RestClientException e)
						{
						// The error is stored rather than thrown; onPostExecute then skips the
						// toast and finish, so the screen stays open.
						errorMessage = ErrorMessages.format(ShareActivity.this, R.string.Failed, e, false);
						}
					
					return null;
					}
				
				@Override
				protected void onPostExecute(Void v)
					{
					super.onPostExecute(v);
					if (errorMessage == null && !isCancelled())
						{
						// The switch is read again on completion to pick between the PDF and plain
						// e-mail confirmation.
						Toast.makeText(ShareActivity.this, pdfSwitch.isChecked() ? R.string.SharePdfSent : R.string.ShareEmailSent, Toast.LENGTH_SHORT).show();
						finish();
						}
					}
				}.progressDialog(getString(R.string.PleaseWait)).cancelable().execute();
			}
		}
	
	public void shareSMS()
		{
		// Get pre-filled SMS body text containing link as a shareable alternative to e-mail
		final boolean internalInfo = internalInfoSwitch.isChecked();
		new BackgroundTask(this)
			{
			String link = null;
			
			@Override
			protected Void doInBackground(Void... v)
				{
				try
					{
					// The label sent with the link is the user's short name, "SMS" and the current
					// date.
					link = core.client().getJobCache().fetchShareLink(job, core.client().getMe().shortName() + ": SMS " + Formatting.date(new Date(), null, true), internalInfo, false);
					}
				catch (RestClientException e)
					{
					errorMessage = ErrorMessages.format(context, R.string.Failed, e, false);
					}
				
				return null;
				}
			
			@Override
			protected void onPostExecute(Void v)
				{
				super.onPostExecute(v);
				if (errorMessage == null && !isCancelled())
					{
					if (link != null)
						{
						Intent sendIntent = new Intent(Intent.ACTION_VIEW);
						// With no contact phone number the URI is just "sms:", so the messaging
						// app opens with no recipient filled in.
						sendIntent.setData(Uri.parse("sms:"
							+ (job.getContact() != null && job.getContact().getPhoneNo() != null ? job.getContact().getPhoneNo() : "")));
						sendIntent.putExtra("sms_body", job.getTitleExtended() + "\n" + link);
						try
							{
							// With REQUEST_SHARE, onActivityResult finishes this activity when the
							// messaging app returns; if the start fails, the error is only logged
							// and this screen stays open.
							startActivityForResult(sendIntent, REQUEST_SHARE);
							}
						catch (Throwable e)
							{
							Log.e("ShareJobActivity", e.getMessage(), e);
							}
						}
					}
				}
			}.progressDialog(getString(R.string.FetchingShareLink)).cancelable().execute();
		}
	
	public void shareIntent()
		{
		// Fetch a share link and offer it through the system share chooser
		final boolean internalInfo = internalInfoSwitch.isChecked();
		new BackgroundTask(this)
			{
			String link = null;
			
			@Override
			protected Void doInBackground(Void... v)
				{
				try
					{
					link = core.client().getJobCache().fetchShareLink(job, core.client().getMe().shortName() + ": " + Formatting.date(new Date(), null, true), internalInfo, false);
					}
				catch (RestClientException e)
					{
					// Unlike shareSMS, the error text is built on the FetchingShareLink string.
					errorMessage = ErrorMessages.format(context, R.string.FetchingShareLink, e, false);
					}
				
				return null;
				}
			
			@Override
			protected void onPostExecute(Void v)
				{
				super.onPostExecute(v);
				if (errorMessage == null && !isCancelled() && link != null)
					{
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, job.getTitleExtended());
					// Message "Hi" and link L give "Hi\n\nL", and an empty field gives just L;
					// unlike shareJobEmail, a message of only spaces is kept.
					sendIntent.putExtra(Intent.EXTRA_TEXT, (messageEdit.length() > 0 ? messageEdit.getText() + "\n\n" : "") + link);
					sendIntent.setType("text/plain");
					startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.ShareJob)), REQUEST_SHARE);
					}
				}
			}.progressDialog(getString(R.string.PleaseWait)).cancelable().execute();
		}
	
	private boolean imageSizeCorrect()
		{
		// Limit the combined size of all image attachments
		if (job != null && job.getDocuments() != null && job.getDocuments().size() > 0)
			{
			// Only documents whose MIME type starts with "image" count toward the total.
			long size = 0;
			for (Document document : job.getDocuments())
				{
				if (document.getMimeType().startsWith("image"))
					size += document.getSize();
				}
			// The total must be above zero and under 23000000 in the units Document.getSize uses;
			// images of 10000000 and 14000000 sum to 24000000 and fail.
			return size > 0 && size < 23000000;
			}
		// No job, or a job without documents, passes the check.
		return true;
		}
	}
