/*
 * Shows one note on a job and lets permitted users edit or delete it from a context menu. The
 * constructor stores the core connection, job, event and image-loading settings, then calls
 * updateViews. updateViews fills in the comment text, an author-and-time subtitle, the avatar, the
 * discrepancy icon and a shaded background for internal notes. onCreateContextMenu adds items with
 * the ids MENU_EDIT and MENU_REMOVE, and onContextItemSelected switches on those same ids. A
 * finished edit calls updateViews again through a callback, and a queued delete fades the whole
 * view out.
 */
package se.talromex.view;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

import net.talromex.android.common.util.AndroidUtils;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreFormatting;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.JobActions;
import se.talromex.common.Formatting;
import se.talromex.core.client.cache.UserCache;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;

@ContentView(R.layout.job_view_note)
public class NoteView extends CustomCompositeView {
	
	private JobEvent event;
	private Job job;
	/**
	 * When true, the author name is resolved from the current user or the user cache instead of
	 * through CoreFormatting.userNameOrMe.
	 */
	private boolean customerView = false;
	
	/**
	 * The context menu item ids; onContextItemSelected matches these same values.
	 */
	private final static int MENU_EDIT = 1;
	private final static int MENU_REMOVE = 2;
	
	private CoreServiceConnection core;
	
	@InjectView(androidx.media.R.id.title)
	TextView contentText;
	@InjectView(R.id.subtitle)
	TextView subtitleText;
	@InjectView(R.id.avatar)
	ImageView avatarImageView;
	
	@InjectView(R.id.discrepancyicon)
	ImageView discrepancyIcon;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions imageOptions;
	
	public NoteView(Context context, CoreServiceConnection core, ImageLoader imageLoader, DisplayImageOptions imageOptions, Job job, JobEvent event, boolean customerView) {
		super(context);
		
		this.core = core;
		this.job = job;
		this.event = event;
		this.imageLoader = imageLoader;
		this.imageOptions = imageOptions;
		this.customerView = customerView;
		
		updateViews();
	}
	
	public void updateViews() {
		contentText.setText(event.getComment());
		String subtitle = "";
		// A null user id gives an empty name. In customer view, the current user gets their own
		// long name and any other user's long name comes from the user cache. Otherwise
		// CoreFormatting.userNameOrMe picks the name.
		String userName = event.getUserId() != null ? customerView ? event.getUserId().equals(core.client().getMe().getId()) ? core.client().getMe().longName() : core.client().getUserCache().longName(event.getUserId()) : CoreFormatting.userNameOrMe(event.getUserId(), getContext(), core.client()) : "";
		// Because && binds tighter than ||, the stored full name is used in two cases: when it is
		// present and the resolved name is null or blank, or when the resolved name is exactly
		// "?".
		if(event.getUserFullName() != null && (userName == null || userName.trim().isEmpty()) || userName.equals("?")) {
			userName = event.getUserFullName();
		}
		// Builds text such as "<name> <date>", with " (Internal)" added for internal events.
		subtitle = userName + " "
			+ Formatting.date(event.getEventTimeStamp(), new Date(), true) + (event.isInternal() ? " (" + getContext().getString(R.string.Internal) + ")" : "");
		subtitleText.setText(subtitle);
		
		// The avatar comes from the user cache first, then from the job's resource entry for the
		// same user. If neither has one, the image view is set to GONE so it takes no space.
		String avatarUrl = core.client().getUserCache().getAvatarUrl(event.getUserId());
		if(avatarUrl == null) {
			JobResource resource = job.getResource(event.getUserId());
			if(resource != null) {
				avatarUrl = resource.getAvatarUrl();
			}
		}
		if(avatarUrl != null) {
			// Requests the avatar at size 60 before handing the URL to the image loader.
			avatarUrl = UserCache.buildAvatarUrlForSize(core.client().getRestClient(), avatarUrl, 60);
			imageLoader.displayImage(avatarUrl, avatarImageView, imageOptions);
			avatarImageView.setVisibility(View.VISIBLE);
		} else {
			avatarImageView.setVisibility(View.GONE);
		}
		
		discrepancyIcon.setVisibility(event.isDiscrepancy() ? VISIBLE : GONE);
		
		// Internal notes get a semi-transparent light grey background. All other notes get a fully
		// transparent background.
		findViewById(R.id.innerLayout).setBackgroundColor(event.isInternal() ? 0xaadddddd : 0x00000000);
	}
	
	public void onCreateContextMenu(int menuGroup, ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		User me = core.client().getMe();
		// The menu appears only for the note's author, the job's creator, or a user with the
		// "admin_jobs" permission in the job's group. For anyone else, no items are added.
		boolean showMenu = me.getId().equals(event.getUserId()) ||
		me.getId().equals(job.getCreatorId()) ||
		core.service().hasGroupPermission(job.getGroupId(), "admin_jobs");
		if(showMenu) {
			// Each label is wrapped in a ForegroundColorSpan so the header and items are drawn in
			// the context_menu_text colour.
			int color = AndroidUtils.getColor(getContext(), R.color.context_menu_text);
			SpannableString spanString = new SpannableString(getContext().getString(R.string.Note));
			spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			menu.setHeaderTitle(spanString);
			spanString = new SpannableString(getContext().getString(R.string.Edit));
			spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			menu.add(menuGroup, MENU_EDIT, 0, spanString);
			spanString = new SpannableString(getContext().getString(R.string.Delete));
			spanString.setSpan(new ForegroundColorSpan(color), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			menu.add(menuGroup, MENU_REMOVE, 0, spanString);
		}
	}
	
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch(menuItem.getItemId()) {
		case MENU_EDIT:
			// The context must be an Activity, or this cast throws. The Runnable refreshes this
			// view once the edit completes.
			JobActions.editJobNote((Activity) getContext(), core, job, event, null, new Runnable() {
				@Override
				public void run() {
					updateViews();
				}
			});
			return true;
		case MENU_REMOVE:
			try {
				// If queuing the delete throws, a "Failed" toast is shown and the view stays
				// visible. Either way, the selection counts as handled.
				core.client().getJobCache().queueDeleteEvent(job, event);
				UiUtils.fadeVisibility(NoteView.this, View.GONE);
			} catch(RestClientException e) {
				Toast.makeText(getContext(), getContext().getString(R.string.Failed), Toast.LENGTH_LONG).show();
			}
			return true;
		}
		// Item ids that are not ours return false so other handlers can process them.
		return false;
	}
}
