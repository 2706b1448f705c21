/*
 * Shows the details of one job order in a table of rows, hiding each row whose value is absent.
 * Once the core client exists, the order is taken from the arguments: a serialized object, then an
 * id or uuid lookup in the cache, and if that fails a server fetch with a progress dialog. After
 * that, updateViews fills every section. Job specifications are shown one at a time through a
 * chooser dialog, and the chosen index survives recreation. The state row lets editors change and
 * queue the order state, and an Edit action opens the edit screen through the parent pager
 * fragment.
 */
package se.talromex;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Formatting;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobSpecification;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;
import se.talromex.view.ContactView;
import se.talromex.view.CustomFieldView;
import se.talromex.view.DocumentView;
import se.talromex.view.JobSpecificationView;

/**
 * Receives clicks from both the state row and the job specification chooser button, and onClick
 * tells them apart by view id.
 */
public class JobOrderViewFragment extends RoboFragment implements View.OnClickListener {
	/**
	 * The same id is used to add the menu item, to look it up when preparing the menu, and to
	 * handle its selection.
	 */
	public static final int MENU_EDIT = 10001;

	private CoreServiceConnection core;

	/**
	 * Can be set from the arguments, from the cache or server lookup, from updateJobOrder or from
	 * FetchJobOrderTask. Most rendering code reads it without a null check, so updateViews must
	 * only run once it has been resolved.
	 */
	JobOrder jobOrder;
	/**
	 * Copy of the jobOrderId argument; the lookup in onViewCreated reads the bundle again rather
	 * than this field.
	 */
	Long jobOrderId;
	/**
	 * Only set when the host is MainActivity; otherwise it stays false.
	 */
	private boolean twoPane;
	/**
	 * True only while FetchJobOrderTask is running, between its onPreExecute and onPostExecute.
	 */
	private boolean refreshing;
	/**
	 * Must be set through setParentFragment before haveDetails can return true and before Edit can
	 * start the edit activity.
	 */
	JobOrderViewPagerFragment parentFragment;

	@InjectView(R.id.tv_job_order_detail_title)
	TextView orderTitle;
	@InjectView(R.id.tv_job_order_detail_labels)
	TextView labelsTextView;

	@InjectView(R.id.ContactsListLayout)
	LinearLayout contactsListLayout;
	@InjectView(R.id.CustomFieldsLayout)
	LinearLayout customFieldsLayout;

	@InjectView(R.id.OrderNoText)
	TextView orderNoText;
	@InjectView(R.id.GroupText)
	TextView groupText;
	@InjectView(R.id.StateText)
	TextView stateText;
	@InjectView(R.id.CustomerNoText)
	TextView customerNoText;
	@InjectView(R.id.CustomerText)
	TextView customerText;
	@InjectView(R.id.CustomerProjectNoText)
	TextView customerProjectNoText;
	@InjectView(R.id.CustomerProjectText)
	TextView customerProjectText;
	@InjectView(R.id.AssetNoText)
	TextView assetNoText;
	@InjectView(R.id.AssetText)
	TextView assetText;
	@InjectView(R.id.OrderedByText)
	TextView orderedByText;
	@InjectView(R.id.StartTimeText)
	TextView startTimeText;
	@InjectView(R.id.EndTimeText)
	TextView endTimeText;
	@InjectView(R.id.DurationText)
	TextView durationText;
	@InjectView(R.id.SingleOrRecurringText)
	TextView singleOrRecurringText;
	@InjectView(R.id.GroupRow)
	TableRow groupRow;
	@InjectView(R.id.StateRow)
	TableRow stateRow;
	@InjectView(R.id.CustomerRow)
	TableRow customerRow;
	@InjectView(R.id.CustomerProjectRow)
	TableRow customerProjectRow;
	@InjectView(R.id.AssetRow)
	TableRow assetRow;
	@InjectView(R.id.OrderedByRow)
	TableRow orderedByRow;
	@InjectView(R.id.StartTimeRow)
	TableRow startTimeRow;
	@InjectView(R.id.EndTimeRow)
	TableRow endTimeRow;
	@InjectView(R.id.DurationRow)
	TableRow durationRow;
	@InjectView(R.id.SingleOrRecurringRow)
	TableRow singleOrRecurringRow;

	@InjectView(R.id.momentCountLabel)
	TextView momentCountLabel;
	@InjectView(R.id.momentSpinner)
	Button momentSpinner;
	@InjectView(R.id.momentSpinnerLayout)
	LinearLayout momentSpinnerLayout;
	@InjectView(R.id.ll_job_order_contact_layout)
	LinearLayout contactContainerView;
	@InjectView(R.id.ContactsHeader)
	TextView contactsHeader;
	@InjectView(R.id.jobSpecificationLayout)
	LinearLayout jobSpecificationLayout;
	@InjectView(R.id.ll_job_order_documents_layout)
	LinearLayout documentsContainer;

	/**
	 * Written to the saved state and restored in onViewCreated; setupJobSpecificationView clamps
	 * it to the current list size.
	 */
	Integer jobSpecificationIndex = 0; // selected job spec index

    /**
     * Looked up again from the group cache on each updateViews; null when the order has no group
     * or the cache has no entry.
     */
    Group group;

	/**
	 * Injected in onCreate and used to render custom fields; onCreateView uses its own parameter
	 * instead.
	 */
	@Inject
	LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only non-view members can be injected here, because the layout does not exist yet; the
		// views are injected in onViewCreated.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

		core = Application.getCore();
		setHasOptionsMenu(true);
		// The arguments may carry the whole order; an id alone is kept for later lookup.
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("jobOrder"))
				jobOrder = (JobOrder)args.getSerializable("jobOrder");
			if (args.containsKey("jobOrderId"))
				jobOrderId = args.getLong("jobOrderId");
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Must run before any @InjectView field is touched, such as stateRow and momentSpinner
		// below.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
		
		// Restores the selected job specification after recreation, with 0 as the default.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("jobSpecificationIndex"))
				jobSpecificationIndex = savedInstanceState.getInt(
						"jobSpecificationIndex", 0);
		}

		stateRow.setOnClickListener(this);
		momentSpinner.setOnClickListener(this);

		if (getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			twoPane = mainActivity.isTwoPane();
		}

		// Defers resolution until the core client exists, since the cache lookups and fetches
		// below need core.client().
		core.runOnInitState(new CoreService.InitStateRunnable(
				CoreService.InitState.CLIENT_CREATED) {
			@Override
			public void run() {
				final Bundle args = getArguments();
				// Tries the serialized order first, then the cached id, then the cached uuid. Only
				// the presence of a key decides the branch, so a jobOrderId key that misses in the
				// cache does not fall through to the uuid lookup.
				if (jobOrder == null) {
					if (args != null && args.containsKey("jobOrder"))
						jobOrder = (JobOrder)args.getSerializable("jobOrder");
					else if (args != null && args.containsKey("jobOrderId"))
						jobOrder = core.client().getJobOrderCache()
								.getById(args.getLong("jobOrderId"));
					else if (args != null && args.containsKey("jobOrderUuid"))
						jobOrder = core.client().getJobOrderCache()
								.getByUuid(args.getString("jobOrderUuid"));
				}
				
				// Nothing was found locally, so the order is fetched from the server off the UI
				// thread.
				if (jobOrder == null) {
					
					BackgroundTask fetchTask = new BackgroundTask(getActivity()) {
						@Override
						protected Void doInBackground(Void... params) {
							try {
								// The fetch prefers the uuid over the id, which is the reverse of
								// the cache lookup order above.
								if (args.containsKey("jobOrderUuid"))
									jobOrder = core.client().getJobOrderCache()
									  .fetch(args.getString("jobOrderUuid"));
								else {
									if (args.containsKey("jobOrderId"))
										jobOrder = core.client().getJobOrderCache()
											.fetch(args.getLong("jobOrderId"));
								}
							} catch (RestClientException e) {
								// Stores the formatted failure so that onPostExecute can take the
								// error branch.
								errorMessage = ErrorMessages.format(
										getActivity(), R.string.Failed, e,
										false);
							}
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							// The views are rendered only when the fetch did not record an error.
							if (errorMessage == null)
								updateViews();
							else {
								// Close on error
								if (getActivity() != null
										&& !(getActivity() instanceof MainActivity))
									getActivity().finish();
							}
						}
					};

					// Cancelling the progress dialog finishes a standalone host activity, but not
					// MainActivity, where this fragment is only one pane.
					fetchTask.progressDialog(getString(R.string.FetchingDetails))
							.onCancel(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									if (getActivity() != null
											&& !(getActivity() instanceof MainActivity))
										getActivity().finish();
								}
							}).execute();
				} else {
					// The order was resolved without network access, so it can be rendered right
					// away.
					updateViews();
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keeps the chosen job specification so onViewCreated can restore it.
		savedInstanceState.putInt("jobSpecificationIndex", jobSpecificationIndex);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_job_order_detail_main, container,
				false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Always added and shown as an action with its text; whether it is visible is decided in
		// onPrepareOptionsMenu.
		menu.add(Menu.FIRST, MENU_EDIT, 100, R.string.Edit)
				.setIcon(R.drawable.ic_action_edit).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// Until the core is connected and the order is resolved, the menu is left unchanged, so
		// the Edit item keeps its default visibility.
		if (core == null || core.service() == null || core.client() == null
				|| jobOrder == null) {
			super.onPrepareOptionsMenu(menu);
			return;
		}
		
		User me = core.client().getMe();
		int userLevel = 0;
		if (me != null && me.getUserLevel()!=null)
			userLevel = me.getUserLevel().ordinal();

		// A user may edit if they created the order or hold the admin_orders permission in the
		// order's group.
		boolean canEdit = ((me != null && me.getId().equals(
				jobOrder.getCreatorId()))
				|| core.service().hasGroupPermission(jobOrder.getGroupId(),
				"admin_orders"));

        if (jobOrder.getGroupId() != null) {
            if (core.client().hasGroupPermission(jobOrder.getGroupId(), "share")){
                Group group = core.client().getGroupCache().getGroupById(jobOrder.getGroupId());
                if (group != null)
                    group.configured("no_sharing");
            }
        }

		// Edit appears only for editors, only when the order is not DELIVERED, and only when
		// haveDetails reports that events are loaded.
		menu.findItem(MENU_EDIT).setVisible(canEdit && jobOrder.getState() != JobOrder.State.DELIVERED && haveDetails() == true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EDIT:
			// Passes the full order when its details are loaded, and otherwise only its uuid.
			Intent intent = new Intent(getActivity(), JobOrderEditActivity.class);
			if (haveDetails())
				intent.putExtra("jobOrder", jobOrder);
			else
				intent.putExtra("jobOrderUuid", jobOrder.getUuid());
			// Started through the pager fragment with request code 1, so the result goes back to
			// that fragment; parentFragment must not be null here.
			parentFragment.startActivityForResult(intent, 1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a parent pager is attached and the order has at least one event. The Edit
	 * visibility and the extra passed to the edit activity both depend on this.
	 */
	public boolean haveDetails() {
		if (parentFragment == null)
			return false;

		if (jobOrder != null
				&& jobOrder.getEvents() != null
				&& jobOrder.getEvents().size() > 0)
			return true;
		return false;
	}

	/**
	 * Used by FetchJobOrderTask to swap in a freshly fetched order and redraw every section.
	 */
	public void updateJobOrder(JobOrder jobOrder) {
		this.jobOrder = jobOrder;
		updateViews();
	}

	public void updateViews() {
		Log.d("updateViews","isAdded:"+isAdded());
		// Returns early while detached or hidden, and nothing is queued, so a later call must
		// redraw the views.
		if (!isAdded() || !isVisible())
			return;
		if (core == null || core.client() == null)
			return;

		// Makes onPrepareOptionsMenu run again, so the Edit visibility reflects the order now
		// shown.
		getActivity().invalidateOptionsMenu();
		User me = core.client().getMe();

		boolean canEdit = ((me != null && me.getId().equals(
				jobOrder.getCreatorId()))
				|| core.service().hasGroupPermission(jobOrder.getGroupId(),
				"admin_orders"));

		// The chooser is hidden for zero or one specification. It is shown for two or more, and
		// also when the list is null, which goes to the else branch.
		if (jobOrder != null
				&& jobOrder.getJobSpecifications() != null
				&& jobOrder.getJobSpecifications().size() <= 1) {
			momentSpinnerLayout.setVisibility(View.GONE);
		} else {
			momentSpinnerLayout.setVisibility(View.VISIBLE);
		}
		orderTitle.setText(jobOrder.getTitleExtended());
		if (jobOrder.getLabels() != null)
			labelsTextView.setText(TextUtils.join(", ",jobOrder.getLabels()));

		if (jobOrder.getOrderNo() != null) {
			orderNoText.setText("#" + jobOrder.getOrderNo());
			orderNoText.setVisibility(View.VISIBLE);
		} else
			orderNoText.setVisibility(View.GONE);

		// Only editors can tap the state row to open the state dialog in onClick.
		stateRow.setClickable(canEdit == true);
		if (jobOrder.getState() != null) {
			stateText.setText(Translations.jobOrderState(getContext(), jobOrder.getState()));
			stateRow.setVisibility(View.VISIBLE);
		} else
			stateRow.setVisibility(View.GONE);

		// Colours the state badge with the same per-state drawable as the job order list; no
		// drawable is set when the mapping returns null.
		Integer drawableId = JobOrdersFragment
				.drawableIdForState(jobOrder.getState());
		if (drawableId != null)
			stateText.setBackground(getResources().getDrawable(drawableId));

		group = jobOrder.getGroupId() != null
				? core.client().getGroupCache().getGroupById(jobOrder.getGroupId()) : null;
		if (group != null) {
            String groupHeader = getString(R.string.group).substring( 0, 1 ).toUpperCase() +
                    getString(R.string.group).substring(1).toLowerCase();
			groupText.setText(group.getName());
			groupRow.setVisibility(View.VISIBLE);
		} else
			groupRow.setVisibility(View.GONE);

		// The customer row appears if any of the name, the number text or the numeric number is
		// present. The text number wins: for example, an empty text with number 42 shows "#42".
		if (!TextUtils.isEmpty(jobOrder.getCustomerName())
				|| !TextUtils.isEmpty(jobOrder.getCustomerNoText())
				|| jobOrder.getCustomerNo() != null) {
			String text = jobOrder.getCustomerNoText();
			if (TextUtils.isEmpty(text) && jobOrder.getCustomerNo() != null)
				text = jobOrder.getCustomerNo().toString();
			if (text != null)
				customerNoText.setText("#" + text);
			if (!TextUtils.isEmpty(jobOrder.getCustomerName()))
				customerText.setText(jobOrder.getCustomerName());
			customerRow.setVisibility(View.VISIBLE);
		} else
			customerRow.setVisibility(View.GONE);

		// The customer project row follows the same rules as the customer row.
		if (!TextUtils.isEmpty(jobOrder.getCustomerProjectName())
				|| !TextUtils.isEmpty(jobOrder.getCustomerProjectNoText())
				|| jobOrder.getCustomerProjectNo() != null) {
			String text = jobOrder.getCustomerProjectNoText();
			if (TextUtils.isEmpty(text)
					&& jobOrder.getCustomerProjectNo() != null)
				text = jobOrder.getCustomerProjectNo().toString();
			if (text != null)
				customerProjectNoText.setText("#" + text);
			if (!TextUtils.isEmpty(jobOrder.getCustomerProjectName()))
				customerProjectText.setText(jobOrder.getCustomerProjectName());
			customerProjectRow.setVisibility(View.VISIBLE);
		} else
			customerProjectRow.setVisibility(View.GONE);

		// The asset row appears only when the order references an asset, and the number prefix is
		// added only when a number exists.
		if (jobOrder.getAssetId() != null) {
			if (jobOrder.getAssetNo() != null)
				assetNoText.setText("#" + jobOrder.getAssetNo().toString());
			assetText.setText(jobOrder.getAssetName());
			assetRow.setVisibility(View.VISIBLE);

			// With the asset_primary configuration, the asset row is moved directly above the
			// customer row.
			if (me != null && me.getPrimaryGroupId() != null) {
				if (core.client().primaryGroupHasConfiguration(
						"asset_primary")) {
					TableLayout table = (TableLayout) assetRow.getParent();
					// A view can have only one parent, so it is removed first. The index is then
					// read after removal: if the customer row is at 3 and the asset row at 5, the
					// asset row is inserted at 3 and the customer row moves to 4.
					table.removeView(assetRow);
					table.addView(assetRow, table.indexOfChild(customerRow));
				}
			}
		} else
			assetRow.setVisibility(View.GONE);

		// The condition reduces to "no orderer set and the current user created the order". Only
		// then is the row hidden; otherwise the orderer, or failing that the creator, is shown.
		if ((jobOrder.getOrdererId() == null)
				&& (jobOrder.getOrdererId() != null || (jobOrder.getCreatorId() != null
						&& me != null && jobOrder.getCreatorId().equals(me.getId())))) {
			orderedByRow.setVisibility(View.GONE);
		} else {
			orderedByRow.setVisibility(View.VISIBLE);
			Long userId = null;
			if(jobOrder.getOrdererId() !=null)
				userId = jobOrder.getOrdererId();
			else if (jobOrder.getCreatorId() != null)
				userId = jobOrder.getCreatorId();
			// Black marks an explicit orderer, and gray marks the fallback to the creator.
			if(jobOrder.getOrdererId() !=null)
				orderedByText.setTextColor(Color.BLACK);
			else if (jobOrder.getCreatorId() != null)
				orderedByText.setTextColor(Color.GRAY);
			if (userId != null) {
				// Prefers the long name and falls back to the short name when the long one is
				// null, empty or "?".
				String shortName = core.client().getUserCache()
						.longName(userId);
				if (shortName == null || shortName.length() <= 0 || "?".equals(shortName)) 
					shortName = core.client().getUserCache()
							.shortName(userId);
				orderedByText.setText(shortName);
			} else
				orderedByRow.setVisibility(View.GONE);
		}

		// Relative day labels come from formatTime.
		if (jobOrder.getStartDate() != null) {
			startTimeText.setText(formatTime(jobOrder.getStartDate()));
			startTimeText.setTextColor(Color.BLACK);
			startTimeText.setTypeface(Typeface.DEFAULT);
			startTimeRow.setVisibility(View.VISIBLE);
		} else
			startTimeRow.setVisibility(View.GONE);
		// The duration row is always hidden, whatever the order holds.
		durationRow.setVisibility(View.GONE);
		if (jobOrder.getEndDate() != null) {
			endTimeText.setText(formatTime(jobOrder.getEndDate()));
			endTimeRow.setVisibility(View.VISIBLE);
			startTimeText.setTextColor(Color.BLACK);
			startTimeText.setTypeface(Typeface.DEFAULT);
		} else
			endTimeRow.setVisibility(View.GONE);

		// Shows the recurring or single label based on isRecurring.
		singleOrRecurringText
				.setText((jobOrder.isRecurring() ? getString(R.string.recurring)
						: getString(R.string.single)));

		/////////////// Custom Fields ////////////
		CustomFieldView.renderCustomFields(getActivity(), inflater,
				jobOrder.getCustomFields(), customFieldsLayout);

		/////////////// Contacts ////////////
		setupContactView();

        // Re-renders the saved or last chosen specification, which keeps the selection when the
        // view is redrawn.
        setupJobSpecificationView(jobSpecificationIndex);

		/////////////// Documents ////////////
		setupDocuemntsView();
	}
	/**
	 * Returns Today, Tomorrow or Yesterday when the time falls in that day's window, each window
	 * running from its start up to the next start. The day after tomorrow starts 86,400,000 ms
	 * after tomorrow, so tomorrow at 23:00 gives "Tomorrow". Any other time gives the full weekday
	 * name from the "cccc" pattern, followed by the first space-separated part of Formatting.date.
	 */
	private String formatTime(Date time) {
		if (time == null)
			return "";
		Date today = WorkReportsFragment.startOfToday();
		Date tomorrow = WorkReportsFragment.startOfTomorrow();
		Date yesterday = WorkReportsFragment.startOfYesterday();
		Date dayAfterTomorrow = new Date(tomorrow.getTime()
				+ (3600 * 24 * 1000));
		return (time.getTime() >= today.getTime() && time.getTime() < tomorrow
				.getTime()) ? getResources().getString(R.string.Today)
				: (time.getTime() >= tomorrow.getTime() && time.getTime() < dayAfterTomorrow
						.getTime()) ? getResources().getString(R.string.Tomorrow)
						: (time.getTime() >= yesterday.getTime() && time
								.getTime() < today.getTime()) ? getResources().getString(R.string.Yesterday)
								: (new SimpleDateFormat("cccc").format(time)
										+ " " + Formatting.date(time,
										new Date(), false).split(" ")[0]);
	}
	
	/**
	 * Clamps the index to the list size: with 3 specifications, index 5 becomes 2. With an empty
	 * list the index becomes -1 and the method returns, leaving the previous view in place.
	 * Otherwise it replaces the shown view with a new JobSpecificationView.
	 */
	private void setupJobSpecificationView(int index) {
		jobSpecificationIndex = index;  //curent screen state comes first, then checked for error
		
		if (jobOrder.getJobSpecifications() == null)
		{
			return;
		}

		int jobSpecCount = jobOrder.getJobSpecifications().size();
		if (jobSpecificationIndex >= jobSpecCount)
		{	
			jobSpecificationIndex = jobSpecCount -1;
		}

		if(jobSpecificationIndex < 0 && jobSpecCount>0)
		{
			jobSpecificationIndex=0;
		}

		if (jobSpecificationIndex < 0)
		{
			return;
		}
		
		JobSpecification jobSpec = jobOrder.getJobSpecifications().get(jobSpecificationIndex);
	
		JobSpecificationView specView = new JobSpecificationView(getContext(), Application.getCore(), jobSpec);
		specView.setParentFragment(parentFragment);
		jobSpecificationLayout.removeAllViews();
		jobSpecificationLayout.addView(specView);

		
		// Uses the spec's title, or a 1-based fallback such as "JobSpecification 2" when the title
		// is null or empty.
		momentSpinner.setText(jobSpec.getTitle() != null && !jobSpec.getTitle().isEmpty() ? jobSpec.getTitle() : getContext().getString(R.string.JobSpecification) + " " + (jobSpecificationIndex + 1));
		// Shows the position and the total, for example "2(3)" for the second of three.
		momentCountLabel.setText(jobOrder.getJobSpecifications().indexOf(jobSpec) + 1 + "(" + jobOrder.getJobSpecifications().size() + ")");
		jobSpecificationLayout.setVisibility(View.VISIBLE);
	}


	private void setupDocuemntsView(){
		// Shows a placeholder while loading and for empty URIs, and caches images in memory and on
		// disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.placeholder)
				.showImageForEmptyUri(R.drawable.placeholder)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		List<Document> docs = jobOrder.getDocuments();
		// The whole documents section is hidden when the order has no documents.
		if(docs == null || docs.isEmpty()){
			documentsContainer.setVisibility(View.GONE);
			return;
		}
		for (Document doc : docs) {
			DocumentView view = new DocumentView(getContext(), Application.getCore(), ImageLoader.getInstance(), options, null, doc, false, false);
			documentsContainer.setVisibility(View.VISIBLE);

			documentsContainer.removeAllViews(); //Ensure the view only has one document at a time
			documentsContainer.addView(view);
		}

	}

	/**
	 * Hides the section when there are no contacts. Otherwise it rebuilds the list from scratch on
	 * each call, so repeated updateViews calls do not duplicate entries.
	 */
	private void setupContactView(){
		if (jobOrder == null || jobOrder.getContacts() == null || jobOrder.getContacts().isEmpty()) {
			contactContainerView.setVisibility(View.GONE);
			return;
		}

		contactContainerView.setVisibility(View.VISIBLE);
		// The plural header is used only for more than one contact.
		contactsHeader.setText(jobOrder.getContacts().size() > 1? R.string.Contacts : R.string.JobContact);
		contactsListLayout.removeAllViews();

		for(Contact contact : jobOrder.getContacts()) {
			ContactView view = new ContactView(getContext());
			view.setContact(contact);
			view.updateViews();
			contactsListLayout.addView(view);
		}
	}
	/**
	 * Maps each listed state to its string resource, and returns an empty string when the fragment
	 * has no activity.
	 */
	@SuppressWarnings("unused")
	private String getDisplayableStateForOrder(JobOrder.State state) {
		int text = 0;
		switch (state) {
		case INITIAL:
			text = R.string.job_order_state_initial;
			break;
		case DRAFT:
			text = R.string.job_order_state_draft;
			break;
		case INACTIVE:
			text = R.string.job_order_state_inactive;
			break;
		case PENDING:
			text = R.string.job_order_state_pending;
			break;
		case CONFIRMED:
			text = R.string.job_order_state_confirmed;
			break;
		case PUBLISHED:
			text = R.string.job_order_state_published;
			break;
		case SCHEDULED:
			text = R.string.job_order_state_scheduled;
			break;
		case ACTIVE:
			text = R.string.job_order_state_active;
			break;
		case DELIVERED:
			text = R.string.job_order_state_delivered;
			break;
		case CANCELED:
			text = R.string.job_order_state_canceled;
			break;
		}
		return getActivity() == null ? "" : getActivity().getString(text);
	}

	/**
	 * Supplies the pager used by haveDetails, by Edit and by each JobSpecificationView.
	 */
	public void setParentFragment(JobOrderViewPagerFragment parentFragment) {
		this.parentFragment = parentFragment;
	}

	@Override
	public void onClick(View v) {

		// LinkedHashMap keeps the dialog entries in list order, with the same title fallback as
		// the chooser button. The chosen index goes back through setupJobSpecificationView, which
		// clamps it.
		if (v.getId() == R.id.momentSpinner){
			if ((jobOrder != null && jobOrder.getJobSpecifications() != null)) {
				LinkedHashMap<String,Integer> tasks = new LinkedHashMap<String,Integer>();
				for (int i=0; i<jobOrder.getJobSpecifications().size(); i++) {
					JobSpecification task = jobOrder.getJobSpecifications().get(i);
					tasks.put(task.getTitle() != null && !task.getTitle().isEmpty() ? task.getTitle() : getContext().getString(R.string.JobSpecification) + " " +(i +1),i);
				}

				CoreDialogs.choiceDialog(getContext(), getContext().getString(R.string.ChooseJobSpecification), tasks,
						new CoreDialogs.ChoiceListener() {
							public void onSelected(int choice) {
								setupJobSpecificationView(choice);
							}
						}
				).show();
			}
		}
		else if (v.getId() == R.id.StateRow) {
			// Sets the new state first, then queues it through the cache. If queuing throws, the
			// old state is restored and the error is shown as a toast. The view is redrawn in both
			// cases.
			CoreDialogs.selectJobOrderStateDialog(getActivity(), core.service(),
					jobOrder, new CoreDialogs.SelectJobOrderStateListener() {
						@Override
						public void onSelect(JobOrder.State state, String comment) {
							JobOrder.State oldState = jobOrder.getState();
							jobOrder.setState(state);
							try {
								core.client().getJobOrderCache().queueJobOrderState(jobOrder);
							} catch (RestClientException e) {
								jobOrder.setState(oldState);
								Toast.makeText(
										getActivity(),
										ErrorMessages
												.format(getActivity(), R.string.Failed, e,
														false), Toast.LENGTH_LONG).show();
							}
							updateViews();
						}
					}).show();
		}	
	}

	/**
	 * Refetches an order by id, turning the id into a string for the cache fetch. The refreshing
	 * flag and the indeterminate progress indicator are set while it runs.
	 */
	class FetchJobOrderTask extends BackgroundTask {
		private long id;

		public FetchJobOrderTask(long id) {
			super(getActivity());
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				// The menu is invalidated after refreshing changes, so it can be rebuilt for the
				// new state.
				getActivity().setProgressBarIndeterminateVisibility(true);
				refreshing = true;
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();
			}
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// If this throws, jobOrder keeps its previous value and only errorMessage is set.
				jobOrder = core.client().getJobOrderCache()
						.fetch(Long.toString(id));
			} catch (RestClientException e) {
				errorMessage = ErrorMessages.format(getActivity(), null, e,
						false);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The result is ignored once the fragment has lost its activity.
			if (getActivity() != null) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				refreshing = false;
				if (getActivity() != null)
					getActivity().invalidateOptionsMenu();

				// Redraws with the current order if there is one, and finishes the host activity
				// if jobOrder is still null.
				if (jobOrder != null)
					updateJobOrder(jobOrder);
				else
					getActivity().finish();
			}
		}
	}
}
