/*
 * Edits one work item's description in a text field and keeps a caller-owned list of work items in
 * step. The remove button clears the text, removes the item from that list and hides the view.
 * Typed text reaches the item only when commit is called, and an empty field then removes the item
 * instead. isDirty compares the field with the stored description to report unsaved changes.
 */
package se.talromex.view;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.List;

import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.core.client.entities.WorkItem;

@ContentView(R.layout.job_edit_workitem)
public class WorkItemEditView extends CustomCompositeView {
	
	private WorkItem workItem;
	@InjectView(R.id.edit)
	EditText editText;
	@InjectView(R.id.removebutton)
	ImageButton removeButton;
	private Context context;
	
	private CoreServiceConnection core;
	
	private List<WorkItem> workItems;
	
	public WorkItemEditView(Context context, final WorkItem workItem, final List<WorkItem> workItems) {
		
		super(context);
		
		this.context = context;
		this.workItem = workItem;
		this.workItems = workItems;
		
		updateViews();
		
		removeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("");
				workItems.remove(workItem);
				setVisibility(View.GONE);
			}
		});
	}
	
	public void updateViews() {
		// This null check lets the method run even when the text field has not been injected.
		if(editText != null) {
			editText.setText(workItem.getDescription());
		}
	}
	
	public void commit() {
		// An empty field removes the item from the shared list instead of saving an empty
		// description.
		if(editText.length() == 0) {
			workItems.remove(workItem);
		} else {
			workItem.setDescription(editText.getText().toString());
		}
	}
	
	@Override
	public boolean isDirty() {
		boolean dirty = false;
		
		// A null description counts as changed only when text has been typed. A non-null
		// description counts as changed when it differs from the field, so a null description with
		// an empty field is not dirty.
		if(workItem.getDescription() == null && editText.length() > 0) {
			dirty = true;
		} else {
			if(workItem.getDescription() != null && !workItem.getDescription().equals(editText.getText().toString())) {
				dirty = true;} 
			else {
				dirty = false;
			}
		}
		return dirty;
	}
	
	public void focus() {
		editText.requestFocus();
	}
	
	public EditText getEditText() {
		return editText;
	}
}
