package se.talromex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.view.JobResourceView;

/** Jobs (C in jobs.md): the list, the job screen, creating and editing, state actions, resources and scheduling. */
@RunWith(RobolectricTestRunner.class)
public class JobJobsTest extends JobScreens {

	// a job another user gives me shows in my jobs list after a pull to refresh
	@Test
	public void listsAJobAnotherUserGaveMe() throws Exception {
		jobByErik("Replace the pump");
		JobsFragment list = openJobsList();
		list.onRefresh();
		TestHost.waitFor(() -> titlesShown(list).contains("Replace the pump"));
	}

	// closed jobs stay out of the list until "Closed" is ticked under Content
	@Test
	public void listsClosedJobsOnlyWhenAsked() throws Exception {
		jobByErik("Replace the pump");
		Job old = jobByErik("Paint the door");
		CoreClient erik = otherClient("erik", "erik-pass");
		erik.getJobCache().closeJob(fetch(erik, old), null);
		JobsFragment list = openJobsList();
		list.onRefresh();
		TestHost.waitFor(() -> titlesShown(list).contains("Replace the pump"));
		assertFalse(titlesShown(list).contains("Paint the door"));
		pickMenu(list.getActivity(), JobsFragment.MENU_CONTENT);
		AlertDialog content = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(content).clickOnItem(4);
		assertEquals(list.getString(R.string.JobStateClosed), content.getListView().getAdapter().getItem(4).toString());
		content.cancel();
		TestHost.waitFor(() -> titlesShown(list).contains("Paint the door"));
	}

	// tapping a job in the list opens it, with its title, description and state
	@Test
	public void viewsAJobFromTheList() throws Exception {
		jobByErik("Replace the pump");
		JobViewFragment view = jobView(openJob("Replace the pump"));
		assertTrue(text(view, R.id.TitleText).contains("Replace the pump"));
		assertEquals("Bring a new gasket", text(view, R.id.WorkText));
		assertEquals(Translations.jobState(view.getActivity(), WorkState.ASSIGNED), text(view, R.id.StateText));
	}

	// the job notification opens the launcher screen, which opens the job; its Events tab lists what happened
	@Test
	public void opensAJobFromItsNotificationWithItsEvents() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.SCHEDULED);
		CoreClient erik = otherClient("erik", "erik-pass");
		JobEvent note = new JobEvent(JobEvent.Type.NOTE).now().userId(2L);
		note.setComment("Pump is rusty");
		erik.getJobCache().postEvent(fetch(erik, job), note);
		Intent notification = new Intent("net.talromex.android.core.VIEW_JOB").setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("jobUuid", job.getUuid()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, notification).setup().get();
		TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(JobViewPagerActivity.class.getName(), intent.getComponent().getClassName());
		JobViewPagerActivity pager = Robolectric.buildActivity(JobViewPagerActivity.class, intent).setup().get();
		TestHost.waitFor(() -> events(pager) != null && events(pager).getListAdapter() != null && events(pager).getListAdapter().getCount() >= 2);
		List<String> shown = new ArrayList<String>();
		ListAdapter adapter = events(pager).getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			shown.add(((TextView) adapter.getView(i, null, events(pager).getListView()).findViewById(R.id.MissionEventContentText)).getText().toString());
		assertTrue(shown.toString(), shown.get(0).endsWith(": Pump is rusty"));
		assertTrue(text(jobView(pager), R.id.TitleText).contains("Replace the pump"));

		// the row of the oldest event, which has a state, recycled for the note, which has none
		View row = adapter.getView(adapter.getCount() - 1, null, events(pager).getListView());
		assertNotEquals(Color.TRANSPARENT, ((ColorDrawable) row.findViewById(R.id.MissionEventStatusBox).getBackground()).getColor());
		adapter.getView(0, row, events(pager).getListView());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.findViewById(R.id.MissionEventStatusBox).getBackground()).getColor());
	}

	// a new job saved in JobEditActivity reaches the server, with me as its resource
	@Test
	public void createsAJobInTheEditScreen() throws Exception {
		Job job = createJob("Fix the boiler");
		Job stored = otherClient("anna", "anna-pass").getJobCache().fetch(job.getUuid());
		assertEquals("Fix the boiler", stored.getTitle());
		assertNotNull(stored.getResource(core.client().getMe().getId()));
	}

	// a customer picked for a new job brings its contact along, and both are saved with the job
	@Test
	public void createsAJobForACustomer() throws Exception {
		JobEditActivity edit = openNewJob();
		((EditText) edit.findViewById(R.id.TitleText)).setText("Fix the boiler");
		tap(edit.findViewById(R.id.CustomerButton));
		IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(CustomersActivity.class.getName(), pick.intent.getComponent().getClassName());
		CustomersActivity customers = Robolectric.buildActivity(CustomersActivity.class, pick.intent).setup().get();
		TestHost.idle(500);
		tapRow(customers.fragment.getListView(), "Acme Property AB");
		assertTrue(customers.isFinishing());
		shadowOf(edit).receiveResult(pick.intent, shadowOf(customers).getResultCode(), shadowOf(customers).getResultIntent());
		TestHost.idle(500);
		assertEquals("Acme Property AB", ((Button) edit.findViewById(R.id.CustomerButton)).getText().toString());
		Job job = save(edit);
		Job stored = fetch(otherClient("erik", "erik-pass"), job);
		assertEquals(Long.valueOf(1), stored.getCustomerId());
		assertEquals("Carl Contact", stored.getContacts().get(0).getName());
	}

	// Edit on the job screen changes the title on the server and in the view
	@Test
	public void editsAJob() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.SCHEDULED);
		JobViewPagerActivity pager = openJob("Replace the pump");
		editFromMenu(pager, JobViewFragment.MENU_EDIT, "Replace both pumps");
		assertEquals("Replace both pumps", fetch(otherClient("erik", "erik-pass"), job).getTitle());
		assertTrue(text(jobView(pager), R.id.TitleText).contains("Replace both pumps"));
	}

	// Duplicate makes a new job on the server with the title, destination and people of the first
	@Test
	public void duplicatesAJob() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.STARTED);
		JobViewPagerActivity pager = openJob("Replace the pump");
		Job copy = editFromMenu(pager, JobViewFragment.MENU_DUPLICATE, null);
		assertNotEquals(job.getUuid(), copy.getUuid());
		CoreClient erik = otherClient("erik", "erik-pass");
		Job[] found = new Job[1];
		// The copy is saved when the edit screen closes; wait until the server has it.
		TestHost.waitFor(() -> {
			try {
				found[0] = erik.getJobCache().fetch(copy.getUuid());
			} catch (Exception notYet) {
			}
			return found[0] != null;
		});
		Job stored = found[0];
		assertEquals("Replace the pump", stored.getTitle());
		assertEquals("Storgatan 1, Stockholm", stored.getDestinations().get(0).getLocationDescription());
		assertEquals(WorkResourceState.SCHEDULED, stored.getResource(core.client().getMe().getId()).getState());
	}

	// Start in the job's state bar starts my work and makes it my current job on the server; Pause pauses it
	@Test
	public void startsAndPausesTheJobFromItsStateBar() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.SCHEDULED);
		JobViewFragment view = jobView(openJob("Replace the pump"));
		tap(view.getView().findViewById(R.id.startButton));
		sent();
		assertEquals(WorkResourceState.STARTED, myStateOnServer(job));
		assertEquals(otherClient("erik", "erik-pass").getJobCache().fetch(job.getUuid()).getId(), core.client().fetchMe().getCurrentJobId());
		tap(view.getView().findViewById(R.id.pauseButton));
		sent();
		assertEquals(WorkResourceState.PAUSED, myStateOnServer(job));
	}

	// on a job with transit states the start button goes in transit, then on station, then started
	@Test
	public void startsThroughTheTransitStates() throws Exception {
		CoreClient erik = otherClient("erik", "erik-pass");
		Job job = fetch(erik, jobByErik("Replace the pump", WorkResourceState.SCHEDULED));
		job.setTransitStatesUsed(true);
		erik.getJobCache().save(job, null, null);
		JobViewFragment view = jobView(openJob("Replace the pump"));
		Button start = view.getView().findViewById(R.id.startButton);
		assertEquals(view.getString(R.string.JobStateInTransit), start.getText().toString());
		tap(start);
		sent();
		assertEquals(WorkResourceState.IN_TRANSIT, myStateOnServer(job));
		assertEquals(view.getString(R.string.JobStateOnStation), start.getText().toString());
		tap(start);
		sent();
		assertEquals(WorkResourceState.ON_STATION, myStateOnServer(job));
		tap(start);
		sent();
		assertEquals(WorkResourceState.STARTED, myStateOnServer(job));
	}

	// an assignment is accepted, or declined, from the job's state bar
	@Test
	public void acceptsAndDeclinesAssignments() throws Exception {
		Job first = jobByErik("Replace the pump"), second = jobByErik("Paint the door");
		JobViewFragment view = jobView(openJob("Replace the pump"));
		tap(view.getView().findViewById(R.id.acceptButton));
		TestHost.waitFor(() -> view.getView().findViewById(R.id.stateRow).isShown());
		assertEquals(WorkResourceState.ACCEPTED, myStateOnServer(first));
		JobViewFragment other = jobView(openJob("Paint the door"));
		tap(other.getView().findViewById(R.id.declineButton));
		sent();
		assertEquals(WorkResourceState.DECLINED, myStateOnServer(second));
	}

	// a job not to be reported is finished with Stop; the dispatcher closes it with a remark
	@Test
	public void finishesAndClosesAJob() throws Exception {
		Job job = jobByErik("Replace the pump", WorkResourceState.STARTED);
		JobViewPagerActivity pager = openJob("Replace the pump");
		JobViewFragment view = jobView(pager);
		tap(view.getView().findViewById(R.id.stopButton));
		sent();
		assertEquals(WorkResourceState.FINISHED, myStateOnServer(job));
		pickMenu(pager, JobViewFragment.MENU_CLOSE);
		answerInputDialog("Invoice in May");
		sent();
		assertEquals(WorkState.CLOSED, otherClient("erik", "erik-pass").getJobCache().fetch(job.getUuid()).getState());
	}

	// finishing with a work item left asks first: Back leaves the job under way, "job is finished" finishes it
	@Test
	public void finishingWithWorkLeftAsksFirst() throws Exception {
		Job job = withWorkItems(jobByErik("Replace the pump", WorkResourceState.STARTED));
		JobViewPagerActivity pager = openJob("Replace the pump");
		tap(workItem(pager, 0));
		tap(jobView(pager).getView().findViewById(R.id.stopButton));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(ask).getMessage().toString().startsWith(pager.getString(R.string.JobFinishedOneWorkItemRemaining)));
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		sent();
		assertEquals(WorkResourceState.STARTED, myStateOnServer(job));
		tap(jobView(pager).getView().findViewById(R.id.stopButton));
		pressOk();
		sent();
		assertEquals(WorkResourceState.FINISHED, myStateOnServer(job));
	}

	// a dispatcher takes a job back from publication and publishes it again
	@Test
	public void unpublishesAndPublishesAJob() throws Exception {
		Job job = jobByErik("Fix the boiler", null);
		JobViewPagerActivity pager = openJobByUuid(job.getUuid());
		pickMenu(pager, JobViewFragment.MENU_UNPUBLISH);
		TestHost.waitFor(() -> fetchState(job) == WorkState.DRAFT);
		pickMenu(pager, JobViewFragment.MENU_PUBLISH);
		TestHost.waitFor(() -> fetchState(job) == WorkState.PUBLISHED);
	}

	// Schedule me on an open job puts me on it, on the server and in the view
	@Test
	public void schedulesMeOnAnOpenJob() throws Exception {
		Job job = jobByErik("Fix the boiler", null);
		JobViewPagerActivity pager = openJobByUuid(job.getUuid());
		tap(jobView(pager).getView().findViewById(R.id.ScheduleMeButton));
		sent();
		assertEquals(WorkResourceState.SCHEDULED, myStateOnServer(job));
		assertTrue(jobView(pager).getView().findViewById(R.id.startButton).isShown());
	}

	// the dispatcher adds an open resource to a job and removes it again
	@Test
	public void addsAndRemovesAResource() throws Exception {
		Job job = jobByErik("Fix the boiler", null);
		JobViewPagerActivity pager = openJobByUuid(job.getUuid());
		tap(jobView(pager).getView().findViewById(R.id.AddResourceButton));
		sent();
		assertEquals(1, resourcesOnServer(job).size());
		pager.getJobViewPagerFragment().refresh();
		TestHost.waitFor(() -> jobView(pager).getJob().getResources().get(0).getId() != null);
		TestHost.idle(500);
		ViewGroup rows = jobView(pager).getView().findViewById(R.id.ResourcesListLayout);
		assertEquals(1, rows.getChildCount());
		tap(((JobResourceView) rows.getChildAt(0)).getRemoveButton());
		sent();
		assertEquals(0, resourcesOnServer(job).size());
	}

	// the dispatcher schedules erik on an unassigned job, to accept or decline; the server and the job view show him
	@Test
	public void schedulesAPersonOnAJob() throws Exception {
		Job job = jobByErik("Fix the boiler", null);
		JobViewPagerActivity pager = openJobByUuid(job.getUuid());
		JobViewFragment view = jobView(pager);
		tap(view.getView().findViewById(R.id.ScheduleButton));
		IntentForResult started = shadowOf(pager).getNextStartedActivityForResult();
		assertEquals(ScheduleActivity.class.getName(), started.intent.getComponent().getClassName());
		ScheduleActivity schedule = pickInSchedule(started.intent, "Erik", true);
		sent();
		Job stored = otherClient("erik", "erik-pass").getJobCache().fetch(job.getUuid());
		assertEquals(WorkResourceState.ASSIGNED, stored.getResource(2L).getState());
		shadowOf(pager).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(schedule).getResultIntent());
		TestHost.idle(500);
		assertEquals(1, ((ViewGroup) jobView(pager).getView().findViewById(R.id.ResourcesListLayout)).getChildCount());
	}

	// a person scheduled on a new job in its editor is saved with the job
	@Test
	public void schedulesAPersonOnANewJob() throws Exception {
		JobEditActivity edit = openNewJob();
		((EditText) edit.findViewById(R.id.TitleText)).setText("Fix the boiler");
		tap(edit.findViewById(R.id.ScheduleButton));
		IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		ScheduleActivity schedule = pickInSchedule(started.intent, "Erik", false);
		shadowOf(edit).receiveResult(started.intent, shadowOf(schedule).getResultCode(), shadowOf(schedule).getResultIntent());
		TestHost.idle(300);
		Job stored = fetch(otherClient("erik", "erik-pass"), save(edit));
		assertEquals("Fix the boiler", stored.getTitle());
		assertEquals(WorkResourceState.SCHEDULED, stored.getResource(2L).getState());
		assertNotNull(stored.getResource(core.client().getMe().getId()));
	}

	WorkState fetchState(Job job) {
		try {
			return otherClient("anna", "anna-pass").getJobCache().fetch(job.getUuid()).getState();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Picks a menu item of the job screen that opens the job editor, and saves there with the given title. */
	Job editFromMenu(JobViewPagerActivity pager, int menuItem, String title) throws Exception {
		pickMenu(pager, menuItem);
		IntentForResult started = shadowOf(pager).getNextStartedActivityForResult();
		assertEquals(JobEditActivity.class.getName(), started.intent.getComponent().getClassName());
		JobEditActivity edit = Robolectric.buildActivity(JobEditActivity.class, started.intent).setup().get();
		TestHost.idle(500);
		if (title != null)
			((EditText) edit.findViewById(R.id.TitleText)).setText(title);
		assertTrue(shadowOf(edit).clickMenuItem(JobEditActivity.MENU_SAVE));
		assertTrue(edit.isFinishing());
		shadowOf(pager).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		TestHost.idle(300);
		sent();
		return (Job) shadowOf(edit).getResultIntent().getSerializableExtra("job");
	}

	static JobEventsViewFragment events(JobViewPagerActivity pager) {
		for (Fragment f : pager.getJobViewPagerFragment().getChildFragmentManager().getFragments())
			if (f instanceof JobEventsViewFragment && f.getView() != null)
				return (JobEventsViewFragment) f;
		return null;
	}

	List<JobResource> resourcesOnServer(Job job) throws Exception {
		List<JobResource> r = otherClient("erik", "erik-pass").getJobCache().fetch(job.getUuid()).getResources();
		return r != null ? r : new ArrayList<JobResource>();
	}
}
