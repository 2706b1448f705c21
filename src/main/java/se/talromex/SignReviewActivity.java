/*
 * Shows a review screen before signing one or more jobs. It restores the job, job list, work
 * reports and typed name and comment from saved state or the launching intent. It then renders
 * either a plain list of job titles (more than one job) or a detailed view of one job: customer,
 * order, resources with their report summaries, items, totals, custom fields, documents and notes.
 * The static name and comment are kept current by the TextWatcher and written back into the fields
 * after each render. Signing goes through SignActivity, whose returned signature is queued on each
 * job before the screen closes.
 */
package se.talromex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Signature;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.restclient.RestClientException;
import se.talromex.view.CustomFieldView;
import se.talromex.view.DocumentView;
import se.talromex.view.JobResourceView;
import se.talromex.view.NoteView;
import se.talromex.view.WorkReportSummaryView;
import se.talromex.view.WorkReportTotalsView;

@ContentView(R.layout.sign_review)
public class SignReviewActivity extends RoboActivity implements View.OnClickListener,  TextWatcher {
	/**
	 * Request code matched in onActivityResult to pick out the result coming back from
	 * SignActivity.
	 */
	private static final int REQUEST_SIGN = 1;
	/**
	 * Offset by 1000 so the id stays apart from other ids in the Menu.FIRST group (Menu.FIRST is
	 * 1, so this is 1001); onOptionsItemSelected turns it into a sign button click.
	 */
	private static final int MENU_SIGN = Menu.FIRST + 1000;
	
    /**
     * Only one of these two sections is visible at a time: the jobs list when more than one job is
     * reviewed, the detailed section otherwise.
     */
    @InjectView(R.id.detailedInfoSection) LinearLayout detailedInfoSection;
    @InjectView(R.id.jobsListSection) LinearLayout jobsListSection;
    @InjectView(R.id.JobInfoText) TextView infoText;
	@InjectView(R.id.SignInfoText) TextView signInfoText;
	@InjectView(R.id.NameEdit) EditText nameEdit;
	@InjectView(R.id.CommentEdit) EditText commentEdit;
	@InjectView(R.id.SignButton) Button signButton;
	
     @InjectView(R.id.CustomerText) TextView customerText;
     @InjectView(R.id.CustomerNoText) TextView customerNoText;
    @InjectView(R.id.CustomerProjectRow) TableRow customerProjectRow;
     @InjectView(R.id.CustomerProjectText) TextView customerProjectText;
     @InjectView(R.id.CustomerProjectNoText) TextView customerProjectNoText;
    @InjectView(R.id.OrderRow) TableRow orderRow;
     @InjectView(R.id.OrderText) TextView orderText;
     @InjectView(R.id.OrderNoText) TextView orderNoText;
     @InjectView(R.id.WorkText) TextView workText;
     @InjectView(R.id.ResourcesListLayout) LinearLayout resourcesListLayout;
     
    @InjectView(R.id.ItemsLayout) LinearLayout itemsLayout;
     @InjectView(R.id.ItemsListLayout) LinearLayout itemsListLayout;
	 
	 @InjectView(R.id.NotesLayout) LinearLayout notesLayout;
	  @InjectView(R.id.NotesListLayout) LinearLayout notesListLayout;
	 
	 @InjectView(R.id.DocumentsLayout) LinearLayout documentsLayout;
	  @InjectView(R.id.DocumentsListLayout) LinearLayout documentsListLayout;
	 
	 @InjectView(R.id.CustomFieldsLayout) LinearLayout customFieldsLayout;
 
	@Inject LayoutInflater inflater;

     /**
      * The loader is a process-wide singleton; the options show the placeholder while loading or
      * for an empty URI and cache in memory and on disk, and are handed to the resource, document
      * and note views.
      */
     protected ImageLoader imageLoader = ImageLoader.getInstance();
     protected DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.placeholder)
        .showImageForEmptyUri(R.drawable.placeholder)
        .cacheInMemory()
        .cacheOnDisc()
     	.build();
	
	/**
	 * Set in onStart rather than onCreate; updateViews returns early while it or its client is
	 * null.
	 */
	private CoreServiceConnection core;
	private Job job;
	/**
	 * Null means no reports have been supplied or fetched yet, which is what makes onStart start
	 * FetchReportsTask.
	 */
	private List<WorkReport> reports;
	private List<Job> jobs;
	
	/**
	 * Static, so the values outlive this instance; onCreate fills them from saved state or from
	 * the intent, afterTextChanged keeps them in step with the fields, and updateViews copies them
	 * back into the fields.
	 */
	private static String name;
	private static String comment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.getActionBar().setDisplayHomeAsUpEnabled(true);

		// Saved state wins over the intent, so a recreated screen keeps what the user typed
		// instead of prefilling from the signature again.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("job"))
				job = (Job)savedInstanceState.getSerializable("job");
			
			if (savedInstanceState.containsKey("jobs"))
				jobs = (List<Job>)savedInstanceState.getSerializable("jobs");
			
			if (savedInstanceState.containsKey("reports"))
				reports = (List<WorkReport>)savedInstanceState.getSerializable("reports");
			
			// getString returns null for a missing key, which leaves the field empty after
			// updateViews.
			name = savedInstanceState.getString("name");
			comment = savedInstanceState.getString("comment");
		} else {
			// A previous signature prefills its name and comment so re-signing starts from them;
			// without one, the contact name is offered and the comment starts empty.
			if (getIntent().hasExtra("job")) {
				job = (Job)getIntent().getSerializableExtra("job");
				if (job.getSignature() != null) {
					name = job.getSignature().getFullName();
					comment =  job.getSignature().getComment();
				} else {
					name = job.getContact() != null && job.getContact().getName() != null ? job.getContact().getName() : null;
					comment = null;
				}
			} else if (getIntent().hasExtra("jobs")) {
				jobs = (List<Job>)getIntent().getSerializableExtra("jobs");
				name = null;
				comment = null;
				// Only a one-job list is promoted to the single job and prefilled; with several
				// jobs, job stays null and both fields start empty.
				if (jobs != null && jobs.size() == 1) {
					job = jobs.get(0);
					if (job.getSignature() != null) {
						name = job.getSignature().getFullName();
						comment =  job.getSignature().getComment();
					} else {
						name = job.getContact() != null && job.getContact().getName() != null ? job.getContact().getName() : null;
						comment = null;
					}
				}
			}
			// Reports are read whichever job extra was given.
			if (getIntent().hasExtra("reports"))
				reports = (List<WorkReport>)getIntent().getSerializableExtra("reports");
		}
		
		Log.d("CDN.sign", "onCreate " + name);
		
		signButton.setOnClickListener(this);
		
		nameEdit.addTextChangedListener(this);
		commentEdit.addTextChangedListener(this);

		// The Go key on the comment keyboard runs the same path as the sign button; returning true
		// consumes the action.
		commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_GO) {
					signButton.performClick();

					return true;
				}
		 
				return false;
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    // finish() does not end this method, so the steps below still run after it is called.
	    core = Application.getCore();
	    if (!core.isBound())
	    	finish();
		
		// Reports are fetched only for a single known job, since only the detailed view shows
		// them.
		if (reports == null && job != null)
			new FetchReportsTask().execute();

		updateViews();
		
		// Posting defers the work until after layout, so fullScroll sees the final content height;
		// it scrolls to the bottom where the name field is and selects its text so typing replaces
		// the prefilled name.
		final ScrollView scrollView = (ScrollView)findViewById(R.id.ScrollView);
		scrollView.post(new Runnable() {
		    public void run() {
		        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		        nameEdit.selectAll();
		        nameEdit.requestFocus();
		    }
		});
	}
	
	@Override
	protected void onResume() {
		Log.d("CDN.sign", "onResume " + name);

		super.onResume();
	}

	/**
	 * One watcher serves both fields, so the changed field is found by comparing the Editable
	 * instance.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (s == nameEdit.getEditableText())
			name = s.toString();
		else if (s == commentEdit.getEditableText())
			comment = s.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * A non-blank name tints the button: the filter multiplies each colour channel by 0x66/0xFF
	 * and adds nothing, so white 0xFF becomes 0x66; a null filter restores the plain background.
	 * Names of only spaces count as blank because of trim().
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (nameEdit.getText().toString().trim().length() > 0)
			signButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xAA000000));
		else
			signButton.getBackground().setColorFilter(null);
	}
	
	/**
	 * job is stored even when null, while jobs and reports are stored only when present; onCreate
	 * checks containsKey for each.
	 */
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putSerializable("job", job);
		if (jobs != null)
			savedInstanceState.putSerializable("jobs", (Serializable)jobs);
		if (reports != null)
			savedInstanceState.putSerializable("reports", (Serializable)reports);
		savedInstanceState.putString("name", name);
		savedInstanceState.putString("comment", comment);
		super.onSaveInstanceState(savedInstanceState);
	}
		
	/**
	 * Runs from onStart and again when the report fetch ends, so every section clears its old
	 * child views before adding new ones.
	 */
	private void updateViews() {
		if (core == null || core.client() == null)
			return;
		
		if (job == null && (jobs == null || jobs.size() == 0))
			return;
    	
    	if (jobs != null && jobs.size() > 1) {
    		detailedInfoSection.setVisibility(View.GONE);
    		jobsListSection.setVisibility(View.VISIBLE);
    		// Keeps the first child and removes the rest; with four children it removes indices 3,
    		// 2 and 1, so repeated calls do not stack titles.
    		for (int i = jobsListSection.getChildCount(); i > 1; i--) {
    			jobsListSection.removeViewAt(i - 1);
    		}
    		// Converts 5 dp to pixels, rounding to nearest: density 2.0 gives (10 + 0.5) cast to
    		// 10. Only the left padding uses it; the other sides are 5 raw pixels.
    		final float scale = getResources().getDisplayMetrics().density;
    		final int padding = (int) ((5 * scale) + 0.5f); 
    		
    		for (Job idxJob : jobs) {
    			TextView text = new TextView(getBaseContext());
    			text.setPadding(padding, 5, 5, 5);
    			text.setTextColor(Color.BLACK);
				text.setTextAppearance(this, android.R.style.TextAppearance_Medium);
				text.setText(idxJob.getTitle());
				jobsListSection.addView(text);
    		}
    	} else {
    		detailedInfoSection.setVisibility(View.VISIBLE);
    		jobsListSection.setVisibility(View.GONE);
    		setTitle(getString(R.string.Sign) + ": " + job.getTitleExtended());
    		
    		// The invoiced state, checked with the customer looked up by uuid in the cache, gates
    		// whether amounts and prices appear below.
    		boolean isInvoiced = JobActions.isJobInvoiced(core, job, core.client().getCustomerCache().getByUuid(job.getCustomerUuid()));
	    	
	        infoText.setVisibility(View.GONE);
	
	        if (job.getCustomerId() != null) {
	        	customerText.setText(job.getCustomerName());
	        	
	            customerText.setClickable(true);
	            
	            if (job.getCustomerNoText() != null) {
	                customerNoText.setText(job.getCustomerNoText());
	            } else {
	                customerNoText.setText(job.getCustomerNo() != null ? job.getCustomerNo() + "" : "");
	            }
	            
	            if (job.getCustomerProjectId() != null) {
	                customerProjectRow.setVisibility(View.VISIBLE);
	                customerProjectText.setText(job.getCustomerProjectName());
	                
	                if (job.getCustomerProjectNoText() != null) {
	                    customerProjectNoText.setText(job.getCustomerProjectNoText());
	                } else {
	                    customerProjectNoText.setText(job.getCustomerProjectNo() != null ? job.getCustomerProjectNo() + "" : "");
	                }
	            } else {
	                customerProjectRow.setVisibility(View.GONE);                
	            }
	        } else {
	        	customerText.setText(R.string.NoneSelection);
	            customerNoText.setText("");
	            
	            customerText.setClickable(false);
	            customerProjectRow.setVisibility(View.GONE);
	        }
	        
	        if (job.getOrderId() != null) {
	            orderRow.setVisibility(View.VISIBLE);
	            orderText.setText(job.getOrderTitle());
	            orderNoText.setText(job.getOrderNo() != null ? job.getOrderNo() + "" : "");     
	        } else {
	            orderRow.setVisibility(View.GONE);
	        }

	        workText.setText(job.getDescription());

        	// Amounts need an invoiced job with "invoicingAmounts" not excluded; prices are hidden
        	// when either "pricing" or "pricingExternal" is excluded. A null exclusion list hides
        	// nothing.
        	boolean isInvoiceAmountVisible = (isInvoiced && (job.getExcludedFields() == null || !job.getExcludedFields().contains("invoicingAmounts")));
        	boolean isPricingVisible = (isInvoiced && (job.getExcludedFields() == null || (!job.getExcludedFields().contains("pricing") && !job.getExcludedFields().contains("pricingExternal"))));
	        
	        resourcesListLayout.removeAllViews();
	    	if (job.getResources() != null) {
	    		for (JobResource resource : job.getResources()) {
					JobResourceView resourceView = new JobResourceView(this, core, imageLoader, imageOptions, job, resource, reports);
					// The review is read-only, so removing a resource is not offered.
					resourceView.getRemoveButton().setVisibility(View.GONE);
					resourcesListLayout.addView(resourceView);
					
					if (reports != null)
						for (WorkReport report : reports) {
							// A report is shown under the resource whose user id matches it; a
							// resource with a null user id gets no summaries, and reports matching
							// no resource appear only in the totals.
							if (resource.getUserId() != null && resource.getUserId().equals(report.getUserId())) {
								WorkReportSummaryView summary = new WorkReportSummaryView(this, core, job, report, isInvoiceAmountVisible, isPricingVisible, true, true);
								resourcesListLayout.addView(summary);
							}
						}	    			
	    		}
	    	}
	    	
	        // When the job has items, they are wrapped in a synthetic WorkReport carrying the
	        // job's customer, project, group, invoicing flag and currency so they render like a
	        // report and can feed the totals; it stays null otherwise.
	        WorkReport jobItemsReport = null;
	    	if (job.getItems() == null || job.getItems().isEmpty())
	    		itemsLayout.setVisibility(View.GONE);
	    	else {
	    		itemsLayout.setVisibility(View.VISIBLE);
		        itemsListLayout.removeAllViews();
		    	if (job.getItems() != null && !job.getItems().isEmpty()) {
		    		jobItemsReport = new WorkReport();
		    		jobItemsReport.setItems(job.getItems());
		    		jobItemsReport.setCustomerId(job.getCustomerId());
		    		jobItemsReport.setCustomerUuid(job.getCustomerUuid());
		    		jobItemsReport.setCustomerProjectId(job.getCustomerProjectId());
		    		jobItemsReport.setCustomerProjectUuid(job.getCustomerProjectUuid());
		    		jobItemsReport.setGroupId(job.getGroupId());
		    		jobItemsReport.setToBeInvoiced(job.isToBeInvoiced());
		    		jobItemsReport.setCurrency(job.getCurrency());

		    		WorkReportSummaryView summary = new WorkReportSummaryView(this, core, job, jobItemsReport, isInvoiceAmountVisible, isPricingVisible, true, true);
        			summary.setJobItemsReport(true);
		        	itemsListLayout.addView(summary);
		        	summary.setTag(jobItemsReport);
		        	
		        	// The items section is hidden again if the summary produced no rows.
		        	if (summary.getRowCount() == 0)
		        		itemsLayout.setVisibility(View.GONE);
		    	} else
		    		jobItemsReport = null;
	    	}

	        LinearLayout totalsLayout = (LinearLayout)findViewById(R.id.TotalsLayout);
	    	// Totals appear with more than one report, or with reports plus job items; with
	    	// reports still null the section is hidden even when items exist. The old totals view
	    	// is found by its tag and removed first so renders do not stack it.
	    	if (reports != null && (reports.size() > 1 || jobItemsReport != null)) {
	    	    View existingTotals = totalsLayout.findViewWithTag("totals");
	    	    if (existingTotals != null)
	    	        totalsLayout.removeView(existingTotals);

	            WorkReportTotalsView totalsView = new WorkReportTotalsView(this, reports, jobItemsReport, isInvoiceAmountVisible, isPricingVisible, true);
    			totalsView.setTag("totals");
	        	totalsLayout.addView(totalsView);
	        	// The section takes the visibility the totals view chose for itself.
	        	totalsLayout.setVisibility(totalsView.getVisibility());
	    	} else
	    		totalsLayout.setVisibility(View.GONE);
      
	    	CustomFieldView.renderCustomFields(this, inflater, job.getCustomFields(), customFieldsLayout);
	        
	    	if (job.getDocuments() == null || job.getDocuments().isEmpty())
	    		documentsLayout.setVisibility(View.GONE);
	    	else {
		        documentsListLayout.removeAllViews();
		        int shownDocuments = 0;
		    	// Walks the list from its last entry to its first and skips internal documents;
		    	// the section shows only if at least one document was added.
		    	for (int idxDoc = job.getDocuments().size() - 1; idxDoc >= 0; idxDoc--) {
		    		Document doc = job.getDocuments().get(idxDoc);
		    		
		    		if (doc.isInternal())
		    			continue;
		    		
		        	DocumentView documentView = new DocumentView(this, core, imageLoader, imageOptions, job, doc, false, true);

		        	documentsListLayout.addView(documentView);
		        	shownDocuments++;
		    	}
		    	
		    	if (shownDocuments > 0)
		    		documentsLayout.setVisibility(View.VISIBLE);
		    	else
		    		documentsLayout.setVisibility(View.GONE);
	    	}
	    	
	    	// A null list hides the notes; an empty one goes through the loop, adds nothing and is
	    	// hidden below.
	    	if (job.getEvents() == null)
	    		notesLayout.setVisibility(View.GONE);
	    	else {
		        notesListLayout.removeAllViews();
		        int shownNotes = 0;
		        for (int idxEvent = job.getEvents().size() - 1; idxEvent >= 0; idxEvent--) {
		            JobEvent event = job.getEvents().get(idxEvent);

		            // Only events whose type string equals the NOTE enum name and that are not
		            // internal are shown.
		            if (!event.getType().equals(JobEvent.Type.NOTE.name()) || event.isInternal())
		                continue;
		            
		            NoteView noteView = new NoteView(this, core, imageLoader, imageOptions, job, event, true);

		            notesListLayout.addView(noteView);
		            shownNotes++;
				}		            
		            
                if (shownNotes > 0)
                    notesLayout.setVisibility(View.VISIBLE);
                else
                    notesLayout.setVisibility(View.GONE);
	    	}
	        
	    	// The group's configuration can replace the sign info text; with no group,
	    	// configuration or key, the layout's text stays.
	    	if (job.getGroupId() != null) {
	            Group group = core.client().getGroupCache().getGroupById(job.getGroupId());
	            if (group != null && group.getConfiguration() != null) {
	            	String signatureInfoText = group.getConfiguration().get("signature_info_text");
	            	if (signatureInfoText != null)
	            		signInfoText.setText(signatureInfoText);
	            }
	    	}
    	}
        
        // The static values are written back after every render, so the fields show what was typed
        // or prefilled; a null value leaves the field empty.
        nameEdit.setText(name);
        commentEdit.setText(comment);

        if (nameEdit.getText().toString().trim().length() > 0)
            signButton.getBackground().setColorFilter(new LightingColorFilter(0x66666666, 0xAA000000));
        else
            signButton.getBackground().setColorFilter(null);
    }
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.SignButton) {
			name = nameEdit.getText().toString();
			// Only an empty name is rejected here; a name of spaces passes on to signing.
			if (name.length() == 0)
				Toast.makeText(this, R.string.SignatureNeedsName, Toast.LENGTH_SHORT).show(); 
			else	{
				comment = commentEdit.getText().toString();
				// Sign
		    	Intent signIntent = new Intent(this, SignActivity.class);
	    		// A jobs list is forwarded whenever present, even with one job, so the result is
	    		// applied through the list branch in onActivityResult.
	    		if (jobs != null &&  jobs.size() >= 1)
	    			signIntent.putExtra("jobs", (Serializable)jobs);
	    		else
					signIntent.putExtra("job", job);
		    	
		    	// The comment is sent only when typed; the name is always sent.
		    	if (commentEdit.getText().length() > 0)
		    		signIntent.putExtra("comment", commentEdit.getText().toString());
		    	signIntent.putExtra("name", nameEdit.getText().toString());
		    	startActivityForResult(signIntent, REQUEST_SIGN);
			}
		}
	}
	

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
    	// The group is removed before adding so each menu preparation leaves a single sign item.
    	menu.removeGroup(Menu.FIRST);
    	
        menu.add(Menu.FIRST, MENU_SIGN, 10, R.string.Sign)
        	.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	
    	return super.onPrepareOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SIGN:
            	signButton.performClick();
            	return true;
            case android.R.id.home:
            	// Up navigation goes through the same unsaved-changes check as the back key.
            	if (isDirty()) {
                	notifyUnsavedChanges();
            	} else
            		finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
			case (REQUEST_SIGN): {
				// Cancelling, or a result without data, leaves the screen open so the user can try
				// again.
				if (resultCode == Activity.RESULT_OK && intent != null) {	
					Signature signature = (Signature)intent.getSerializableExtra("signature");
					
					// Each job gets the signature queued separately; a RestClientException is
					// logged and the loop moves on, and setSignature runs only after queuing
					// succeeds. The screen closes in every case.
					if (jobs != null)
						for (Job idxJob : jobs)
							try {
								core.client().getJobCache().queuePostSignature(idxJob, signature);
								idxJob.setSignature(signature);
							} catch (RestClientException e) {
								Log.e("CDN.sign", "Failed to post signature", e);
							}
					else if (job != null)
						try {
							core.client().getJobCache().queuePostSignature(job, signature);
							job.setSignature(signature);
						} catch (RestClientException e) {
							Log.e("CDN.sign", "Failed to post signature", e);
						}
					
					finish();
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (isDirty())
			notifyUnsavedChanges();
		else
			super.onBackPressed();
	}
	
	/**
	 * With an existing signature, changes are measured against its name and comment: an emptied
	 * name when the signature had "A B" counts as a change. Without one, any comment counts, and a
	 * name counts unless it equals the contact name.
	 */
	private boolean isDirty() {
		if (job != null && job.getSignature() != null)	
			return (nameEdit.length() == 0 && job.getSignature().getFullName() != null && job.getSignature().getFullName().length() > 0) ||
					(nameEdit.length() > 0 && !nameEdit.getText().toString().equals(job.getSignature().getFullName())) ||
					(commentEdit.length() == 0 && job.getSignature().getComment() != null && job.getSignature().getComment().length() > 0) ||
					(commentEdit.length() > 0 && !commentEdit.getText().toString().equals(job.getSignature().getComment()));
		else
			return (nameEdit.length() > 0 && (job == null || job.getContact() == null || !nameEdit.getText().toString().equals(job.getContact().getName()))) || commentEdit.length() > 0;
	}

	/**
	 * Discard closes the screen, cancel keeps editing, and sign runs the sign button path, which
	 * still requires a name.
	 */
	private void notifyUnsavedChanges() {
		AlertDialog.Builder notifyDialog = new AlertDialog.Builder(this);
		notifyDialog.setMessage(R.string.SignReviewUnsavedChanges);
		notifyDialog.setNegativeButton(R.string.DiscardChanges, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        finish();
		    }
		});
		notifyDialog.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		});
		notifyDialog.setPositiveButton(R.string.Sign, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	signButton.performClick();
		    }
		});
		notifyDialog.show();
	}
	
	
	/**
	 * Loads the work reports for the single job and then redraws.
	 */
	private class FetchReportsTask extends BackgroundTask {
		public FetchReportsTask() {
        	super(SignReviewActivity.this);
		}

    	@Override
    	protected Void doInBackground(Void... params) {
    		try {
    			// If the fetch throws, reports keeps its earlier value or is left null, the error
    			// is logged, and the redraw shows no report summaries.
    			reports = core.client().getWorkReportCache().fetchByJob(job.getId());
    			Log.d("CDN.signReview", reports.size() + " reports");
    		} catch (Exception e) {
    			Log.e("CDN.signReview", "Failed to fetch reports", e);
    		}
    		
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		
    		// Redraws so the resource summaries and totals use the fetched reports.
    		updateViews();
    	}		
	}
}
