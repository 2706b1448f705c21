/*
 * Binds the assets attached to one job resource into rows of a RecyclerView, each showing the
 * asset type, the vehicle text and, when the cached asset type is a vehicle, a vehicle icon. The
 * parent JobResourceView supplies the list, the core connection, the job and the resource. When
 * the resource already had an asset list, the parent passes that same list object, so removing
 * from resource.getAssets() also removes the row here. Deleting queues an unassign or a type
 * deletion in the job cache, and tapping an unfilled row hands its type id back to the parent's
 * scheduleVehicle.
 */
package se.talromex.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.talromex.android.core.CoreFormatting;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import se.talromex.JobOrderEditActivity;
import se.talromex.core.client.entities.AssetResource;
import se.talromex.core.client.entities.AssetType;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.restclient.RestClientException;

public class JobResourceAssetAdapter extends RecyclerView.Adapter<JobResourceAssetAdapter.ViewHolder> {
	
	/**
	 * Holds the four child views of one inflated row, so binding does not search the layout again.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		protected ImageView vehicleIcon;
		protected TextView assetType;
		protected TextView vehicle;
		protected ImageButton deleteButton;
		
		public ViewHolder(View itemView) {
			super(itemView);
			
			vehicleIcon = (ImageView) itemView.findViewById(R.id.vehicleicon);
			assetType = (TextView) itemView.findViewById(R.id.assetType);
			vehicle = (TextView) itemView.findViewById(R.id.vehicle);
			deleteButton = (ImageButton) itemView.findViewById(R.id.deleteButton);
		}
		
	}

	private JobResourceView parent;
	private List<AssetResource> assets;
	private CoreServiceConnection core;
	private Job job;
	private JobResource resource;
	
	public JobResourceAssetAdapter(JobResourceView parent, List<AssetResource> assets, CoreServiceConnection core, Job job, JobResource resource) {
		this.parent = parent;
		this.assets = assets;
		this.core = core;
		this.job = job;
		this.resource = resource;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
	    View v =
	            LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.job_view_resource_asset_item, viewGroup, false);

	    return new ViewHolder(v);

	}


	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, int i) {
		final AssetResource assetResource = assets.get(i);
		
		final AssetType assetType;
		// A row without a type id gets no type, which leaves the vehicle icon invisible.
		if (assetResource.getAssetTypeId() != null)
			assetType = this.core.client().getAssetCache().getTypeById(assetResource.getAssetTypeId());
		else
			assetType = null;
		
		if (assetType != null && assetType.isVehicle())
			viewHolder.vehicleIcon.setVisibility(View.VISIBLE);
		else
			viewHolder.vehicleIcon.setVisibility(View.INVISIBLE);
		
		if (assetResource != null) {
			viewHolder.vehicle.setText(CoreFormatting.vehicleAndRegNo(assetResource));
			viewHolder.assetType.setText(assetResource.getAssetTypeName());
		}
		
		
		viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// A row bound to a concrete asset is unassigned, but only once the job has a
					// server id; a row holding only an asset type removes that type instead.
					if (assetResource.getAssetUuid() != null) {
						if (job.getId() != null)
							core.client().getJobCache().queueUnassignResourceAsset(
								job, resource, assetResource.getAssetUuid());
					} 
					else if (assetResource.getAssetTypeUuid() != null) {
						core.client().getJobCache().queueDeleteResourceAssetType(
								job, resource, assetResource.getAssetTypeUuid());
					}
					
					// The row is dropped from the resource's list right away only in the order
					// edit screen.
					if (parent.getContext() instanceof JobOrderEditActivity)
						resource.getAssets().remove(assetResource);
					
				} catch (RestClientException e) {
					e.printStackTrace();
				}
				// This runs after the catch as well, so the rows redraw even when queuing failed.
				notifyDataSetChanged();
				
			}
		});

		viewHolder.vehicle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only rows still waiting for a concrete asset open the vehicle picker.
				if (assetResource.getAssetUuid() == null)
					parent.scheduleVehicle(assetResource.getAssetTypeId());
			}
		});

	}

	@Override
	public int getItemCount() {
		return assets.size();
	}

}
