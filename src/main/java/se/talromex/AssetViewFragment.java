/*
 * Read-only detail screen for one asset. The asset comes from the arguments, either serialized
 * under "asset" or as "assetUuid". A uuid is looked up in the asset cache, and on a cache miss it
 * is fetched in the background behind a progress dialog. Loading waits until the core reaches
 * CLIENT_CREATED. updateViews fills every section, hiding fields named in the asset type's
 * excluded fields. It runs on resume, after loading, after geocoding and from updateAsset, and it
 * also reloads the list in a two-pane MainActivity. geocodeIfNeeded looks up a place name when the
 * location lacks one, with at most one task at a time.
 */
package se.talromex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.inject.Inject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;

import roboguice.RoboGuice;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.AssetType;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Group;
import se.talromex.restclient.RestClientException;
import se.talromex.util.GroupPermissionUtil;
import se.talromex.view.ContactView;
import se.talromex.view.CustomFieldView;
import se.talromex.view.DestinationView;
import se.talromex.view.DocumentView;

public class AssetViewFragment extends RoboFragment implements View.OnClickListener {

	/**
	 * Null until the init callback or background fetch loads it; while it is null, updateViews
	 * hides the whole view.
	 */
	private Asset asset;
	private CoreServiceConnection core;
	@InjectView(R.id.TitleText) TextView titleText;
	@InjectView(R.id.AssetNoText) TextView assetNoText;
	@InjectView(R.id.CustomerRow) TableRow customerRow;
	@InjectView(R.id.CustomerNoText) TextView customerNoText;
	@InjectView(R.id.CustomerText) TextView customerText;
	@InjectView(R.id.CustomerProjectRow) TableRow customerProjectRow;
	@InjectView(R.id.CustomerProjectText) TextView customerProjectText;
	@InjectView(R.id.GroupRow) TableRow groupRow;
	@InjectView(R.id.GroupText) TextView groupText;
	@InjectView(R.id.StateRow) TableRow stateRow;
	@InjectView(R.id.StateText) TextView stateText;
	@InjectView(R.id.InfoText) TextView infoText;
	@InjectView(R.id.DestinationView) DestinationView destinationView;
	@InjectView(R.id.DescriptionText) TextView descriptionText;
	@InjectView(R.id.CustomFieldsLayout) LinearLayout customFieldsLayout;
	@InjectView(R.id.contactView) ContactView contactView;
	@InjectView(R.id.ContactLayout) LinearLayout contactLayout;
	@InjectView(R.id.LocationLayout) LinearLayout locationLayout;
	@InjectView(R.id.StateLayout) LinearLayout stateLayout;
	@InjectView(R.id.DocumentsLayout) LinearLayout documentsLayout;
	@InjectView(R.id.DocumentsListLayout) LinearLayout documentsListLayout;

	@InjectView(R.id.CustomerProjectNoText) TextView customerProjectNoText;

	@Inject LayoutInflater inflater;
	
	/**
	 * Non-null only while a geocode is running; used to refuse a second concurrent geocode.
	 */
	private BackgroundTask geocodeTask;
	
	/**
	 * Set only when the host is MainActivity; it gates getListFragment and the list reload at the
	 * end of updateViews.
	 */
	private boolean twoPane;


	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions imageOptions;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only non-view members such as the inflater are injected here, because the views do not
		// exist until onViewCreated injects them.
		RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

		core= Application.getCore();
		setHasOptionsMenu(true);
		// Placeholder shown while loading and for empty URIs, cached in memory and on disk; passed
		// to every DocumentView in renderDocuments.
		imageOptions= new DisplayImageOptions.Builder().showStubImage(R.drawable.placeholder).showImageForEmptyUri(R.drawable.placeholder).cacheInMemory()
				.cacheOnDisc().build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view= inflater.inflate(R.layout.asset_view, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// View fields must be injected before the click listeners below are attached to them.
		RoboGuice.getInjector(getActivity()).injectViewMembers(this);
		customerRow.setOnClickListener(this);
		destinationView.setOnClickListener(this);
		// Deferred until the core client exists, because everything inside calls core.client().
		core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.CLIENT_CREATED) {
			@Override
			public void run() {
				final Bundle args= getArguments();
				if (args != null) {
					// A serialized "asset" takes priority over "assetUuid"; with neither key,
					// asset stays null and the view is hidden.
					if (args.containsKey("asset")) {
						asset= (Asset) args.getSerializable("asset");
					} else if (args.containsKey("assetUuid")) {
						asset= core.client().getAssetCache().getByUuid(args.getString("assetUuid"));
						if (asset == null) {
							new BackgroundTask(getActivity()) {
								@Override
								protected Void doInBackground(Void... params) {
									try {
										asset= core.client().getAssetCache().fetch(args.getString("assetUuid"));
									} catch (RestClientException ex) {
										// A failed fetch leaves asset unchanged and sets
										// errorMessage, which onPostExecute checks.
										errorMessage= ErrorMessages.format(getActivity(), R.string.Failed, ex, false);
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									super.onPostExecute(result);
									// On success the views are refreshed and the host menu
									// rebuilt. On failure or cancel a standalone host activity is
									// finished, while inside MainActivity the fragment stays
									// hidden.
									if (errorMessage == null) {
										updateViews();
										geocodeIfNeeded();
										// The host's menu depends on the fetched asset.
										if (getActivity() != null)
											getActivity().invalidateOptionsMenu();
									} else {
										if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
											getActivity().finish();
										}
									}
								}
							}.progressDialog(getString(R.string.FetchingDetails)).onCancel(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
										getActivity().finish();
									}
								}
							}).execute();
						}
					}
				}
				// This runs right away even while a fetch is pending; updateViews then just hides
				// the view until onPostExecute calls it again.
				if (getActivity() instanceof MainActivity) {
					twoPane= ((MainActivity)getActivity()).isTwoPane();
				}
				updateViews();
				geocodeIfNeeded();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		updateViews();
	}

	protected void updateViews() {
		Log.d("CDN.asset", "Asset " + asset);
		// Hides the view and returns whenever something needed is missing, for example before the
		// fetch finishes or after the fragment is detached.
		if (asset == null || getActivity() == null || core == null || core.client() == null) {
			if (getView() != null)
				getView().setVisibility(View.GONE);
			return;
		}
		// Field names excluded by the asset's type; the keys checked below are "assetType",
		// "group", "state", "customer", "description" and "location".
		List<String> excludedFields= new ArrayList<String>();
		if (asset.getAssetTypeId() != null) {
			AssetType assetType= core.client().getAssetCache().getTypeByUuid(asset.getAssetTypeUuid());
			if (assetType != null && assetType.getExcludedFields() != null)
				excludedFields.addAll(assetType.getExcludedFields());
		}
		getView().setVisibility(View.VISIBLE);
		getActivity().setTitle(asset.getName());
		titleText.setText(asset.getName());
		assetNoText.setText(asset.getAssetNo());
		// Built as HTML: a type name "Pump" gives "Pump<br/>". An empty string hides infoText.
		String info= "";
		if (asset.getAssetTypeName() != null && !excludedFields.contains("assetType")) {
			info+= asset.getAssetTypeName() + "<br/>";
		}
		infoText.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);
		infoText.setText(Html.fromHtml(info));


		// The group row shows only when a group id is set, the field is not excluded and the group
		// cache finds the group.
		String groupName= "";
		if (asset.getGroupId() != null && !excludedFields.contains("group")) {
			groupRow.setVisibility(View.VISIBLE);
			Group group= core.client().getGroupCache().getGroupById(asset.getGroupId());
			if (group != null) {
				groupName= group.getName();
				groupText.setText(groupName);
			} else {
				groupRow.setVisibility(View.GONE);
			}
		} else {
			groupRow.setVisibility(View.GONE);
		}
		if (asset.getState() != null && !excludedFields.contains("state")) {
			stateRow.setVisibility(View.VISIBLE);
			stateText.setText(Translations.assetState(getActivity(), asset.getState()));
			// A null drawable id leaves the state text's current background in place.
			Integer drawable= AssetsFragment.drawableIdForState(asset.getState());
			if (drawable != null)
				stateText.setBackgroundDrawable(getResources().getDrawable(drawable));
		} else {
			stateRow.setVisibility(View.GONE);
		}
		// Made visible first so that hiding it on an earlier update does not stick once the
		// customer is no longer excluded.
		customerRow.setVisibility(View.VISIBLE);
		if (excludedFields.contains("customer")) {
			customerRow.setVisibility(View.GONE);
			customerProjectRow.setVisibility(View.GONE);
		} else if (asset.getCustomerUuid() != null) {
			customerText.setText(asset.getCustomerName());
			// The customer number text is preferred, then the numeric number; with neither, the
			// text is cleared with null.
			if (asset.getCustomerNoText() != null) {
				customerNoText.setText(asset.getCustomerNoText());
			} else {
				customerNoText.setText(asset.getCustomerNo() != null ? Long.toString(asset.getCustomerNo()) : null);
			}
			if (asset.getCustomerProjectUuid() != null) {
				customerProjectRow.setVisibility(View.VISIBLE);
				customerProjectText.setText(asset.getCustomerProjectName());
				if (asset.getCustomerProjectNoText() != null) {
					customerProjectNoText.setText(asset.getCustomerProjectNoText());
				} else {
					customerProjectNoText.setText(asset.getCustomerProjectNo() != null ? Long.toString(asset.getCustomerProjectNo()) : null);
				}
			} else {
				customerProjectRow.setVisibility(View.GONE);
			}
		} else {
			// Without a customer, the row shows the "none" text and the project row is hidden.
			customerText.setText(R.string.NoneSelection);
			customerNoText.setText("");
			customerProjectRow.setVisibility(View.GONE);
		}
		// stateLayout's visibility is derived from the three rows, so it must come after they are
		// set above.
		UiUtils.setVisibilityFromOthers(stateLayout, new View[] { stateRow, customerRow, customerProjectRow });
		// A description of only whitespace counts as empty and is hidden.
		if (asset.getDescription() != null && asset.getDescription().trim().length() > 0 && !excludedFields.contains("description")) {
			descriptionText.setText(asset.getDescription());
			descriptionText.setVisibility(View.VISIBLE);
		} else {
			descriptionText.setVisibility(View.GONE);
		}
		// A location without a place name is hidden here. geocodeIfNeeded handles that case and
		// renders again afterward.
		if (asset.getLocation() != null && asset.getLocation().getPlaceName() != null && !excludedFields.contains("location")) {
			locationLayout.setVisibility(View.VISIBLE);
			destinationView.getDestination().setLocation(asset.getLocation());
			destinationView.getDestination().setLocationDescription(asset.getLocationDescription());
			destinationView.updateViews();
		} else {
			locationLayout.setVisibility(View.GONE);
		}
		if (asset.getJobContact() != null) {
			contactLayout.setVisibility(View.VISIBLE);
			contactView.setContact(asset.getJobContact());
			contactView.updateViews();
		} else
			contactLayout.setVisibility(View.GONE);
		CustomFieldView.renderCustomFields(getActivity(), inflater, asset.getCustomFields(), customFieldsLayout);
		renderDocuments();
		// In two-pane mode the visible list is reloaded so it matches the updated asset.
		if (twoPane) {
			if (getListFragment() != null)
				getListFragment().reloadList();
		}
	}

	private void renderDocuments() {
		if (getView() == null || asset == null)
			return;
		core.client().getMe();
		Log.d("CDN.assetView", "documents " + asset.getDocuments() + " " + core.service().hasPermission("download_documents"));
		// The section shows only with the download_documents permission and at least one document.
		if (core.service().hasPermission("download_documents") && asset.getDocuments() != null && !asset.getDocuments().isEmpty()) {
			documentsLayout.setVisibility(View.VISIBLE);
		} else {
			documentsLayout.setVisibility(View.GONE);
			return;
		}
		if (asset.getDocuments() != null && !asset.getDocuments().isEmpty()) {
			Log.d("CDN.jobView", "show documents");
			documentsListLayout.setVisibility(View.VISIBLE);
			// Cleared first because updateViews can run many times, and re-adding would duplicate
			// rows.
			documentsListLayout.removeAllViews();
			// Iterates backward, so the last document is shown first: [A, B, C] is shown as C, B,
			// A.
			for (int i= asset.getDocuments().size() - 1; i >= 0; i--) {
				Document document= asset.getDocuments().get(i);
				DocumentView documentView= new DocumentView(getActivity(), core, imageLoader, imageOptions, null, document, false, false);
				documentsListLayout.addView(documentView);
			}
		} else {
			documentsListLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns null unless in two-pane mode and MainActivity's current fragment is an
	 * AssetsFragment. The cast relies on twoPane being set only when the host is MainActivity.
	 */
	public AssetsFragment getListFragment() {
		if (!twoPane)
			return null;
		Fragment currentFragment= ((MainActivity)getActivity()).getCurrentFragment();
		if (currentFragment instanceof AssetsFragment)
			return (AssetsFragment)currentFragment;
		else
			return null;
	}

	public Asset getAsset() {
		return asset;
	}

	/**
	 * Replaces the asset and renders again; geocode completion calls it with the same asset.
	 */
	public void updateAsset(Asset asset) {
		this.asset= asset;
		updateViews();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.CustomerRow:
				// Opens the customer only with the view_customers group permission and when the
				// customer cache finds it; a cache miss does nothing.
				if (GroupPermissionUtil.hasGroupPermission("view_customers") && asset.getCustomerId() != null) {
					Customer customer= core.client().getCustomerCache().getById(asset.getCustomerId());
					if (customer != null) {
						Intent intent= new Intent(getActivity(), CustomerViewPagerActivity.class);
						intent.putExtra("customer", customer);
						startActivity(intent);
					}
				}
				break;
			case R.id.DestinationView:
				destinationView.showMap();
				break;
		}
	}

	/**
	 * Acts only when the location is valid but has no place name. A call while a task is running
	 * only logs a warning.
	 */
	public void geocodeIfNeeded() {
		if (asset != null && asset.getLocation() != null && asset.getLocation().valid() && asset.getLocation().getPlaceName() == null) {
			if (geocodeTask == null) {
				(geocodeTask= new BackgroundTask(getActivity()) {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							// A failed geocode is only logged; onPostExecute still runs and
							// renders again.
							core.client().getAssetCache().geocode(asset);
						} catch (RestClientException e) {
							Log.e("CDN.asset", "Geocode failed", e);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// Cleared before rendering so that later calls can start a new geocode.
						geocodeTask= null;
						updateAsset(asset);
					}
				}).execute();
			} else
				Log.w("CDN.asset", "Geocode task busy");
		}
	}

}
