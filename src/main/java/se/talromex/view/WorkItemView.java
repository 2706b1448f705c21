/*
 * Shows a job's description and its work items as read-only rows. Each item inflates its own row
 * with a disabled checkbox holding the item's description and done state. A null job leaves the
 * view empty, and a null work-item list stops right after the description is set. hasWorkItems
 * becomes true only when at least one row is added.
 */
package se.talromex.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.talromex.android.core.R;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.WorkItem;

@ContentView(R.layout.work_item_view)
public class WorkItemView extends CustomCompositeView {
	
	@InjectView(R.id.tv_work_items_description)
	TextView workItemsDescription;
	@InjectView(R.id.ll_work_items_container)
	LinearLayout workItemsContainer;
	
	boolean hasWorkItems = false;
	
	public WorkItemView(Context context, Job job) {
		super(context);
		
		if(job == null) {
			return;
		}
		
		workItemsDescription.setText(TextUtils.isEmpty(job.getDescription()) ? "" : job.getDescription());
		
		if(job.getWorkItems() == null) {
			return;
		}
		
		for(WorkItem workItem : job.getWorkItems()) {
			hasWorkItems = true;
			View view = View.inflate(context, R.layout.job_view_workitem, null);
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.WorkItemCheckBox);
			// The checkbox is disabled so users cannot change done states from this view.
			checkBox.setEnabled(false);
			checkBox.setText(TextUtils.isEmpty(workItem.getDescription()) ? "" : workItem.getDescription());
			checkBox.setChecked(workItem.isDone());
			
			workItemsContainer.addView(view);
		}
	}
	
}
