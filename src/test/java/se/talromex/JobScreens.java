package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import se.talromex.common.WorkResourceState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.WorkItem;
import stubserver.StandInServer;

/**
 * What the jobs tests (C in jobs.md) share: the stand-in server with anna signed in as the app
 * does, jobs other users make on their own devices, and the user's taps on the app's screens.
 */
public abstract class JobScreens {
	protected StandInServer server;
	protected CoreServiceConnection core;

	@Before
	public void logIn() throws Exception {
		server = TestHost.startServer();
		core = TestHost.logIn("anna", "anna-pass");
	}

	@After
	public void stopServer() throws InterruptedException {
		TestHost.settle();
		server.stop();
	}

	/** A second client, as another user on another device. */
	protected static CoreClient otherClient(String user, String pw) throws Exception {
		CoreClient c = CoreService.createCoreClient(RuntimeEnvironment.getApplication());
		c.createCaches();
		c.login(user, pw);
		return c;
	}

	/** The jobs list as a user opens it: Jobs in the main screen's drawer. */
	protected JobsFragment openJobsList() throws Exception {
		AccountJobsTest.grantLocation(); // granted before, so the main screen asks nothing
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.idle(500);
		TestHost.tapDrawer(main, "jobs");
		return (JobsFragment) main.getSupportFragmentManager().findFragmentByTag("jobs");
	}

	protected static List<String> titlesShown(JobsFragment list) {
		List<String> titles = new ArrayList<String>();
		ListView lv = list.getListView();
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 4000);
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.JobsListTitleText);
			if (t != null)
				titles.add(t.getText().toString());
		}
		return titles;
	}

	/** "New job" in the jobs list opens the job editor for a new job. */
	protected JobEditActivity openNewJob() throws Exception {
		JobsFragment list = openJobsList();
		tap(list.getAddButton());
		pickFromListDialog("Inspect roof"); // the group's job template
		TestHost.waitFor(() -> shadowOf(list.getActivity()).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(list.getActivity()).getNextStartedActivityForResult().intent;
		assertEquals(JobEditActivity.class.getName(), intent.getComponent().getClassName());
		JobEditActivity edit = Robolectric.buildActivity(JobEditActivity.class, intent).setup().get();
		TestHost.idle(500);
		return edit;
	}

	/** Save in the job editor; returns the job it hands back once the request has gone out. */
	protected Job save(JobEditActivity edit) throws Exception {
		assertTrue(shadowOf(edit).clickMenuItem(JobEditActivity.MENU_SAVE));
		assertTrue(edit.isFinishing());
		Job job = (Job) shadowOf(edit).getResultIntent().getSerializableExtra("job");
		sent();
		return job;
	}

	/** Creates a job as the user does: "new job" in the jobs list, a title, Save. */
	protected Job createJob(String title) throws Exception {
		JobEditActivity edit = openNewJob();
		((EditText) edit.findViewById(R.id.TitleText)).setText(title);
		return save(edit);
	}

	/** A job that erik makes on his own device, with anna as its resource, starting in an hour. */
	protected Job jobByErik(String title) throws Exception {
		return jobByErik(title, WorkResourceState.ASSIGNED);
	}

	protected Job jobByErik(String title, WorkResourceState myState) throws Exception {
		CoreClient erik = otherClient("erik", "erik-pass");
		Job job = new Job();
		job.setTitle(title);
		job.setDescription("Bring a new gasket");
		// the group has no work reports, so finishing needs none
		job.setToBeReported(false);
		job.setGroupId(1L);
		job.setStartTime(new Date(System.currentTimeMillis() + 3600000));
		job.addDestination(new Destination(
				new Location(59.3326, 18.0649), "Storgatan 1, Stockholm"));
		if (myState != null) {
			JobResource resource = job.addResource();
			resource.setUserId(core.client().getMe().getId());
			resource.setState(myState);
		}
		return erik.getJobCache().save(job, null, null);
	}

	/** Erik adds two work items to the job. */
	protected Job withWorkItems(Job job) throws Exception {
		CoreClient erik = otherClient("erik", "erik-pass");
		Job stored = fetch(erik, job);
		List<WorkItem> workItems = new ArrayList<WorkItem>();
		for (String what : new String[] { "Check the valve", "Test run" }) {
			WorkItem item = new WorkItem();
			item.setDescription(what);
			workItems.add(item);
		}
		stored.setWorkItems(workItems);
		return erik.getJobCache().save(stored, null, null);
	}

	/** Opens the job as a tap in the jobs list does, and returns the job view pager. */
	protected JobViewPagerActivity openJob(String title) throws Exception {
		JobsFragment list = openJobsList();
		list.onRefresh();
		TestHost.waitFor(() -> titlesShown(list).contains(title));
		ListView lv = list.getListView();
		int position = titlesShown(list).indexOf(title);
		lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
		Intent intent = shadowOf(list.getActivity()).getNextStartedActivityForResult().intent;
		assertEquals(JobViewPagerActivity.class.getName(), intent.getComponent().getClassName());
		JobViewPagerActivity pager = Robolectric.buildActivity(JobViewPagerActivity.class, intent).setup().get();
		TestHost.waitFor(() -> jobView(pager) != null && jobView(pager).getJob() != null);
		TestHost.idle(500);
		return pager;
	}

	/** Opens the job as the app's notifications and messages do, by its uuid. */
	protected JobViewPagerActivity openJobByUuid(String uuid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), JobViewPagerActivity.class).putExtra("jobUuid", uuid);
		JobViewPagerActivity pager = Robolectric.buildActivity(JobViewPagerActivity.class, intent).setup().get();
		TestHost.waitFor(() -> jobView(pager) != null && jobView(pager).getJob() != null && jobView(pager).getJob().getTitle() != null);
		TestHost.idle(500);
		return pager;
	}

	protected static JobViewFragment jobView(JobViewPagerActivity pager) {
		for (Fragment f : pager.getJobViewPagerFragment().getChildFragmentManager().getFragments())
			if (f instanceof JobViewFragment && f.getView() != null)
				return (JobViewFragment) f;
		return null;
	}

	protected static String text(JobViewFragment view, int id) {
		return ((TextView) view.getView().findViewById(id)).getText().toString();
	}

	protected static CheckBox workItem(JobViewPagerActivity pager, int index) {
		ViewGroup items = jobView(pager).getView().findViewById(R.id.WorkItemsLayout);
		return items.getChildAt(index).findViewById(R.id.WorkItemCheckBox);
	}

	/** What the user does: taps a view that is on screen. */
	protected static void tap(View v) {
		assertTrue("not shown", v.isShown());
		v.performClick();
		TestHost.idle(300);
	}

	/** Taps the row of a list whose text holds the given words. */
	protected static void tapRow(ListView lv, String words) {
		lv.measure(0, 0);
		lv.layout(0, 0, 480, 4000);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (allText(lv.getChildAt(i)).contains(words)) {
				int position = lv.getFirstVisiblePosition() + i;
				lv.performItemClick(lv.getChildAt(i), position, lv.getItemIdAtPosition(position));
				TestHost.idle(300);
				return;
			}
		throw new AssertionError(words + " not listed");
	}

	protected static String allText(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString() + " ";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				b.append(allText(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Picks an item of the job screen's options menu, which must be showing. */
	protected static void pickMenu(Activity activity, int id) {
		activity.invalidateOptionsMenu();
		TestHost.idle(300);
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue("menu item not shown", menu.findItem(id).isVisible());
		shadowOf(activity).clickMenuItem(id);
		TestHost.idle(300);
	}

	/** Picks an entry of the list dialog the app shows, by its text. */
	protected static void pickFromListDialog(String entry) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView lv = dialog.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i).toString().equals(entry)) {
				shadowOf(dialog).clickOnItem(i);
				TestHost.idle(300);
				return;
			}
		throw new AssertionError(entry + " not offered");
	}

	protected static void pressOk() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle(300);
	}

	/** The text dialog the app shows: types the text and presses OK. */
	protected static void answerInputDialog(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText input = findEditText(dialog.getWindow().getDecorView());
		input.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idle(300);
	}

	protected static EditText findEditText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEditText(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	/** In the schedule screen: taps the person, optionally "accept or decline", then Schedule. */
	protected static ScheduleActivity pickInSchedule(Intent intent, String who, boolean acceptDeny) {
		ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
		TestHost.idle(500);
		tapRow(schedule.findViewById(android.R.id.list), who);
		if (acceptDeny)
			tap(schedule.findViewById(R.id.acceptDenyCheckBox));
		assertTrue(shadowOf(schedule).clickMenuItem(ScheduleActivity.MENU_DONE));
		assertTrue(schedule.isFinishing());
		return schedule;
	}

	protected void sent() throws InterruptedException {
		TestHost.waitFor(() -> !core.client().getRestClient().hasUnsentQueuedRequest());
	}

	protected static Job fetch(CoreClient client, Job job) {
		try {
			return client.getJobCache().fetch(job.getUuid());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected WorkResourceState myStateOnServer(Job job) throws Exception {
		return otherClient("erik", "erik-pass").getJobCache().fetch(job.getUuid()).getResource(core.client().getMe().getId()).getState();
	}
}
