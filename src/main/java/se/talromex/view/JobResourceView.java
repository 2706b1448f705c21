/*
 * Shows one resource of a job as a row: the person's avatar and name, a state label with a
 * matching background, a list of assets, and a remove button whose visibility follows publication,
 * resource state and the current user's rights. A context menu, compact or full, is built from the
 * same rights, and its selections open vehicle or asset pickers, a state dialog, a work report or
 * user details. The asset list is one object shared with JobResourceAssetAdapter and, when
 * present, with the resource itself, so each change is followed by notifyDataSetChanged and mostly
 * by updateViews. An optional listener and fragment change how refreshes and report screens are
 * started.
 */
package se.talromex.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.cache.AssetSqliteCache;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.JobActions;
import se.talromex.JobViewPagerFragment;
import se.talromex.JobsFragment;
import se.talromex.UserViewPagerActivity;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.cache.UserCache;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.AssetResource;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.restclient.RestClientException;

@ContentView(R.layout.job_view_resource_item)
public class JobResourceView extends CustomCompositeView implements View.OnClickListener {
	/**
	 * These menu item ids are shared by onCreateContextMenu, which adds them, and
	 * onContextItemSelected, which dispatches on them.
	 */
	public static final int MENU_REPORT_FOR = 1;
	public static final int MENU_UNSCHEDULE = 2;
	public static final int MENU_SCHEDULE = 3;
	public static final int MENU_DELETE = 4;
	public static final int MENU_SET_STATE = 5;
	public static final int MENU_SHOW_DETAILS = 6;
	public static final int MENU_SCHEDULE_VEHICLE = 7;
	public static final int MENU_SCHEDULE_ASSET = 8;
	
	@InjectView(R.id.avatar) ImageView imageView;
	@InjectView(androidx.media.R.id.title) TextView titleText;
	@InjectView(R.id.subtitle) TextView subtitleText;
	@InjectView(R.id.removebutton) ImageButton removeButton;
	@InjectView(R.id.asset_recyclerview) RecyclerView assetRecyclerView;
	@InjectView(R.id.innerLayout) LinearLayout innerLayout;

	/**
	 * A negative value means there is no request code, and a report is then started with
	 * context.startActivity instead of for a result.
	 */
	private int requestCode = -1;
	private Fragment fragment;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	private JobResource resource;
	private Job job;
	private List<WorkReport> reports;
	private CoreServiceConnection core;
	private JobResourceViewListener listener = null;
	/**
	 * This is the same list object the asset adapter holds, so adding to it and calling
	 * notifyDataSetChanged shows the new row.
	 */
	private List<AssetResource> assets;

	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView.Adapter assetAdapter;
	
	/**
	 * Opens the vehicle picker with selectedVehicleId preselected; the asset adapter passes a
	 * row's asset type id here. Picking a vehicle queues an assignment only when the resource
	 * already has a server id, but always records the vehicle id locally. Clearing queues an
	 * unassignment of the previous vehicle id under the same condition.
	 */
	protected void scheduleVehicle(final Long selectedVehicleId) {
		AlertDialog.Builder builder = CoreDialogs.selectVehicleByTypeDialog(context, core.service(), true, selectedVehicleId, 
				new CoreDialogs.SelectIdListener() {			
					@Override
					public void onSelected(Long id) {
						try {
							if (id != null) {
								if (resource.getId() != null)
									core.client().getJobCache().queueAssignResourceAsset(job, resource, core.client().getAssetCache().getById(id));
								resource.setVehicleId(id);
							} else {
								if (resource.getVehicleId() != null) {
									if (resource.getId() != null)
										core.client().getJobCache().queueUnassignResourceAsset(
											job, resource, resource.getVehicleId().toString());
								}
								resource.setVehicleId(null);
							}
						} catch (RestClientException e) {
							Log.e("CDN.resource", "Error scheduling vehicle", e);
						}
						
						// Both refreshes also run after a failed queue call, since the catch only
						// logs.
						assetAdapter.notifyDataSetChanged();
						updateViews();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling changes nothing but still redraws the row.
				updateViews();
			}
		});
		builder.show();
	}
	
	/**
	 * Uses the same picker, but a chosen asset is only appended to the local asset list as a new
	 * row. Its asset uuid is left unset, so the adapter treats that row as unfilled when tapped
	 * and as a type row when deleted.
	 */
	public void scheduleAsset(final Long selectAssetId) {
		
		AlertDialog.Builder builder = CoreDialogs.selectVehicleByTypeDialog(context, core.service(), true, selectAssetId, 
				new CoreDialogs.SelectIdListener() {			
					@Override
					public void onSelected(Long id) {
						try {
							if (id != null) {
								// Without a client or an asset cache, the selection is dropped
								// without any message.
								if (core.client() != null && core.client().getAssetCache() != null) {
									Asset asset = core.client().getAssetCache().getById(id);
									
									AssetResource ar = new AssetResource();
									ar.setAsset(asset);
									ar.setAssetTypeId(asset.getAssetTypeId());
									ar.setAssetTypeUuid(asset.getAssetTypeUuid());
									ar.setAssetTypeName(asset.getAssetTypeName());
									
									assets.add(ar);
								}
							} else {
								if (resource.getVehicleId() != null) {
									if (resource.getId() != null)
										core.client().getJobCache().queueUnassignResourceAsset(
											job, resource, resource.getVehicleId().toString());
								}
								resource.setVehicleId(null);
							}
						} catch (RestClientException e) {
							Log.e("CDN.resource", "Error scheduling vehicle", e);
						}
						
						assetAdapter.notifyDataSetChanged();
						updateViews();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				updateViews();
			}
		});
		builder.show();
	}

	
	/**
	 * Makes sure the resource's vehicle appears as an asset row. It returns early when there is no
	 * vehicle id, when the cache has no such vehicle, or when a row with its id is already listed,
	 * so repeated calls add it at most once. The cast requires the client's asset cache to be an
	 * AssetSqliteCache.
	 */
	public void setupInVehicle() {
		if (resource.getVehicleId() == null)
			return;
		
		Asset vehicle = ((AssetSqliteCache) core.client().getAssetCache()).getById(resource.getVehicleId());
		
		if (vehicle == null || vehicle.getId() == null)
			return;
		
		// Check in list
		for(AssetResource i : assets)
			if (i != null && vehicle.getId().equals(i.getAssetId()))
				return;
		
		// Create vehicle as asset
		AssetResource ar = new AssetResource();
		ar.setAsset(vehicle);
		ar.setAssetId(vehicle.getId());
		ar.setAssetUuid(vehicle.getUuid());
		ar.setAssetName(vehicle.getName());
		ar.setAssetTypeId(vehicle.getAssetTypeId());
		ar.setAssetTypeUuid(vehicle.getAssetTypeUuid());
		ar.setAssetTypeName(vehicle.getAssetTypeName());
		assets.add(ar);
		assetAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The adapter must exist before setupInVehicle runs, because setupInVehicle notifies it.
	 */
	public JobResourceView(Context context, CoreServiceConnection core, ImageLoader imageLoader, DisplayImageOptions imageOptions, Job job, JobResource resource, List<WorkReport> reports) {
		super(context);
		this.context = context;
		this.core = core;
		this.imageLoader = imageLoader;
		this.imageOptions = imageOptions;
		this.job = job;
		this.resource = resource;
		this.reports = reports;
		
		innerLayout.setOnClickListener(this);
		imageView.setOnClickListener(this);
		
		assets = new ArrayList<AssetResource>();
		
		// A resource's own asset list is shared rather than copied, so rows added or removed here
		// change the resource too; otherwise an empty list is used.
		if (this.resource.getAssets() != null)
			assets = this.resource.getAssets();
		
		// Job resource assets RecyclerView
		layoutManager = new LinearLayoutManager(context);
		assetRecyclerView.setLayoutManager(layoutManager);
		assetAdapter = new JobResourceAssetAdapter(this, assets, core, job, this.resource);
		assetRecyclerView.setAdapter(assetAdapter);
		
		updateViews();
		setupInVehicle();
	}
	
	public void setJobResourceViewListener(JobResourceViewListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Hides the whole row when the resource or any part of the core connection is missing, so the
	 * steps below can dereference them.
	 */
	public void updateViews() {
		if (resource == null || this.core == null || core.client() == null || core.service() == null) {
			setVisibility(View.GONE);
			return;
		}

		setVisibility(View.VISIBLE);
		
		if (resource.getUserId() != null) {
			titleText.setText(resource.longName());
			
			imageView.setVisibility(View.VISIBLE);
			if (resource.getAvatarUrl() != null) {
				final String url = UserCache.buildAvatarUrlForSize(core.client().getRestClient(), resource.getAvatarUrl(), 60);
				imageLoader.displayImage(url, imageView, imageOptions);
			} else
				imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_mm));
		} else {
			titleText.setText("");
		}

		String stateName = Translations.jobResourceState(context, resource.getState());
		subtitleText.setText(stateName);
		Integer drawableResId = JobsFragment.drawableIdForResourceState(resource.getState());
		if (drawableResId != null)
			subtitleText.setBackgroundDrawable(context.getResources().getDrawable(drawableResId));

		User user = core.client().getMe();
		
		// An unsaved job, one without an id, always shows the remove button. Otherwise the button
		// needs a published job and a saved resource whose known state is not active, finished or
		// reported. The user must also have created a job without a group, hold the group's
		// dispatch permission, or be this resource in a self-scheduled job.
		if (job.getId() == null) {
			this.removeButton.setVisibility(View.VISIBLE);
		} else if(job.published() && resource.getId() != null && 
				(resource.getState() != null && !resource.active() &&
				resource.getState() != WorkResourceState.FINISHED &&
				!resource.isReported()) &&
				(user != null && 
				((job.getGroupId() == null && user.getId().equals(job.getCreatorId())) ||
						(core.service().hasGroupPermission(job.getGroupId(), "dispatch")) ||
						(job.isSelfScheduled() && resource.getUserId() != null && resource.getUserId().equals(user.getId())))))
			this.removeButton.setVisibility(View.VISIBLE);
		else
			this.removeButton.setVisibility(View.GONE);
		
	}
	
	/**
	 * Fills menu with items under group menuId. With tight, the compact set uses
	 * MENU_SCHEDULE_ASSET as its vehicle item, while the full set adds status, report, scheduling
	 * and MENU_SCHEDULE_VEHICLE. Nothing is added when there is no current user.
	 */
	public void onCreateContextMenu(int menuId, final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo, boolean tight) {
		boolean showOnJobDetail = (listener != null && listener.isShowingOnJobDetail());
		boolean admin;
		User me = core.client().getMe();
		if (me == null)
			return;
		// admin covers the creator of any job, while dispatch below covers the creator only for
		// jobs without a group: the creator of a group job who lacks both permissions is admin but
		// not dispatch.
		if (me.getId().equals(job.getCreatorId()) ||
		    core.service().hasGroupPermission(job.getGroupId(), "admin_jobs"))
			admin = true;
		else
			admin = false;
		
		boolean dispatch;
		if ((job.getGroupId() == null && me != null && me.getId().equals(job.getCreatorId())) ||
		    core.service().hasGroupPermission(job.getGroupId(), "dispatch"))
			dispatch = true;
		else
			dispatch = false;
		
		menu.setHeaderTitle(resource.assigned() ? resource.shortName() : context.getString(R.string.UnassignedResource));
		
		if (tight) {
			if (resource.assigned() && resource.getUserId() != null)
				menu.add(menuId, MENU_SHOW_DETAILS, 0, R.string.ShowDetails);
			
			// The vehicle item needs dispatch rights, an unattested job, and either a vehicle
			// already set or at least one known vehicle name.
			if(dispatch && 
			   (resource.getVehicleId() != null || !core.client().getVehicleCache().getVehicleNames().isEmpty()) &&
				job.getAttestedById() == null) {
				menu.add(menuId, MENU_SCHEDULE_ASSET, 0, R.string.ScheduleVehicle);
			}

			// Unscheduling an assigned person needs dispatch rights or self-scheduling by that
			// person, and a resource that is not reported, active or finished.
			if (resource.assigned() && resource.getUserId() != null && job.getAttestedById() == null) {
				if ((dispatch || (me.getId().equals(resource.getUserId()) && job.isSelfScheduled())) &&
					(!resource.isReported() &&
					 !resource.active() &&
					 resource.getState() != WorkResourceState.FINISHED)) {
					menu.add(menuId, MENU_UNSCHEDULE, 0, R.string.Unschedule);
				}
			} else {
				// Remove new or own resources
				if (!resource.assigned() && job.getAttestedById() == null && (dispatch || job.getResource(me) != null) &&resource.getId() != null)
					menu.add(menuId, MENU_DELETE, 0, R.string.Delete);
			}

		} else {
			if (resource.assigned() && resource.getUserId() != null) {
				menu.add(menuId, MENU_SHOW_DETAILS, 0, R.string.ShowDetails);
				// Setting the status and reporting are offered only when the listener says the
				// view is on the job detail screen.
				if ((admin || me.getId().equals(resource.getUserId())) && showOnJobDetail && job.getAttestedById() == null)
					menu.add(menuId, MENU_SET_STATE, 0, R.string.SetStatus);
				if ((admin || me.getId().equals(resource.getUserId())) && job.published()) {
					if(showOnJobDetail && job.isToBeReported() && job.getAttestedById() == null) {
						// Reporting for someone else needs the group's report_for_others
						// permission, so in a job without a group only one's own resource
						// qualifies; jobs with multiple reports label the item as a new report.
						if (resource.getUserId().equals(me.getId()) || 
						   (job.getGroupId() != null && 
						    core.service().hasGroupPermission(job.getGroupId(), "report_for_others"))) {
							menu.add(menuId, MENU_REPORT_FOR, 0, job.isMultipleReports() ? R.string.NewWorkReport : R.string.JobReport);
						}
					}
				}
			} else if(!resource.assigned() && job.getAttestedById() == null && dispatch && showOnJobDetail)
				menu.add(menuId, MENU_SCHEDULE, 0, R.string.Schedule);
			
			if(dispatch && 
			   (resource.getVehicleId() != null || !core.client().getVehicleCache().getVehicleNames().isEmpty()) &&
				job.getAttestedById() == null) {
				menu.add(menuId, MENU_SCHEDULE_VEHICLE, 0, R.string.ScheduleVehicle);
			}

			if (resource.assigned() && resource.getUserId() != null && job.getAttestedById() == null) {
				if ((dispatch || (me.getId().equals(resource.getUserId()) && job.isSelfScheduled())) &&
					(!resource.isReported() &&
					 !resource.active() &&
					 resource.getState() != WorkResourceState.FINISHED)) {
					menu.add(menuId, MENU_UNSCHEDULE, 0, R.string.Unschedule);
				}
			} else {
				// Remove new or own resources
				if (!resource.assigned() && job.getAttestedById() == null && (dispatch || job.getResource(me) != null) &&resource.getId() != null)
					menu.add(menuId, MENU_DELETE, 0, R.string.Delete);
			}
		}
	}
	
	/**
	 * Returns true for each id it handles, including MENU_SCHEDULE when the fragment is not a
	 * JobViewPagerFragment, and false otherwise so that other handlers can take the item.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SCHEDULE_VEHICLE:
				scheduleVehicle(null);
				return true;
			case MENU_SCHEDULE_ASSET:
				scheduleAsset(null);
				return true;
			case MENU_REPORT_FOR:
			{
				Intent intent = JobActions.reportWorkIntent(context, job, resource.getUserId());
				if (fragment != null && requestCode >= 0)
					fragment.startActivityForResult(intent, requestCode);
				else
					context.startActivity(intent);
				return true;
			}

			case MENU_UNSCHEDULE: case MENU_DELETE:
				// Both reuse whatever click listener is attached to the remove button, which
				// getRemoveButton exposes.
				removeButton.performClick();
				return true;

			case MENU_SCHEDULE:
				if (fragment instanceof JobViewPagerFragment)
					((JobViewPagerFragment) fragment).schedule();
				return true;
			case MENU_SET_STATE:
				CoreDialogs.selectJobResourceStateDialog(context, core.service(), job, new CoreDialogs.SelectJobResourceStateListener() {
					@Override
					public void onSelect(final WorkResourceState state, final String description) {
						// When the resource is the current user, the change goes through a
						// confirmation first; for anyone else it is queued directly.
						if (core.client().getMe() != null && 
							core.client().getMe().getId().equals(resource.getUserId())) {
							JobActions.confirmStateChange(fragment.getActivity(), core, job, state, new Runnable() {								
								@Override
								public void run() {
									try {
										core.client().getJobCache().queueUserState(job, resource.getUserId(), state, null, description, null, null, null);
									} catch (RestClientException e) {
										Toast.makeText(
												context, 
												ErrorMessages.format(context, R.string.Failed, e, false), 
												Toast.LENGTH_LONG)
												.show();
									}
									// The refresh is handed to the listener when one is set, and
									// otherwise only this row is redrawn; this also happens after
									// a failure toast.
									if (listener != null)
										listener.notifyUpdateView();
									else
										updateViews();
								}
							});
						} else {
							try {
								core.client().getJobCache().queueUserState(job, resource.getUserId(), state, null, description, null, null, null);
							} catch (RestClientException e) {
								Toast.makeText(
										context, 
										ErrorMessages.format(context, R.string.Failed, e, false), 
										Toast.LENGTH_LONG)
										.show();
							}
							if (listener != null)
								listener.notifyUpdateView();
							else
								updateViews();
						}
					}
				}).show();
				return true;
			case MENU_SHOW_DETAILS: {
				showDetails();
			return true;
			}
			default: break;
		}
		return false;
	}
	
	public ImageButton getRemoveButton() {
		return removeButton;
	}

	/**
	 * Tapping the avatar opens the person's details, and tapping the inner layout opens this
	 * view's context menu.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.avatar)
			showDetails();
		else if (id == R.id.innerLayout)
			showContextMenu();
	}

	public void showDetails() {
		// The user id is passed as the userId extra as it is, even when an unassigned resource has
		// none.
		Intent intent = new Intent(getContext(), UserViewPagerActivity.class);
		intent.putExtra("userId", resource.getUserId());
        getContext().startActivity(intent);
	}

	/**
	 * Optional; it enables startActivityForResult for reports and provides the fragment that
	 * MENU_SCHEDULE and the confirmed MENU_SET_STATE path rely on.
	 */
	public void setFragmentAndRequestCode(Fragment fragment, int requestCode) {
		this.fragment = fragment;
		this.requestCode = requestCode;
	}

	/**
	 * Lets an owner take over refreshing and tell the view whether it sits on the job detail
	 * screen, which gates the status, report and schedule items.
	 */
	public interface JobResourceViewListener {
		public void notifyUpdateView();
		public boolean isShowingOnJobDetail();
	}

}
