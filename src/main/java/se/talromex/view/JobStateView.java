/*
 * Shows and changes the signed-in user's work state on one job, as a composite view that hides
 * itself when there is nothing to act on. setup stores the fragment, activity, core connection,
 * job and listener, wires the buttons and calls updateViews, so it must run before any click or
 * refresh. Clicks go through onClick into setState. For a job with contract info, setState first
 * queues a work report built from a fetched template, then re-enters itself with the contract
 * check skipped. The state is written inside the confirmStateChange callback, which then reports
 * it, redraws the view and notifies the listener.
 */
package se.talromex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.inject.Inject;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.Application;
import se.talromex.JobActions;
import se.talromex.JobViewPagerActivity;
import se.talromex.JobsFragment;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobCustomForm;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.factory.WorkReportFactory;
import se.talromex.restclient.RestClientException;

@ContentView(R.layout.job_state_view)
public class JobStateView extends CustomCompositeView implements View.OnClickListener, View.OnLongClickListener
{

	@InjectView(R.id.acceptDeclineRow)
	LinearLayout acceptDeclineRow;
	@InjectView(R.id.acceptButton)
	Button acceptButton;
	@InjectView(R.id.declineButton)
	Button declineButton;

	@InjectView(R.id.stateRow)
	LinearLayout stateRow;

	@InjectView(R.id.actionRow)
	LinearLayout actionRow;

	@InjectView(R.id.stateBox)
	RelativeLayout stateBox;

	@InjectView(R.id.stateText)
	TextView stateText;

	@InjectView(R.id.startButton)
	Button startButton;

	@InjectView(R.id.pauseButton)
	Button pauseButton;
	
	@InjectView(R.id.stopButton)
	Button stopButton;

	@InjectView(R.id.reportButton)
	Button reportButton;

	Fragment fragment;
	Activity activity;
	CoreServiceConnection core;
	Job job;
	OnStateUpdateListener listener;

	@InjectView(R.id.lockAutoUpdateButton)
	ImageView lockAutoUpdateButton;
	/**
	 * Request code passed with the fragment to JobActions.reportWorkWithJobResourceState, so the
	 * fragment can recognise the result of the report flow.
	 */
	public static final int REQUEST_WORK_REPORT = 666;

	/**
	 * When true, updateViews keeps the auto-update lock button hidden even if every other
	 * condition for showing it holds.
	 */
	boolean embeddedInRoute;

	/**
	 * Constructor for layout inflation. fragment, activity, core and job stay null and no
	 * listeners exist until setup is called, so updateViews hides the view before then.
	 */
	@Inject
	public JobStateView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public JobStateView(Fragment fragment, Job job, OnStateUpdateListener listener)
	{
		super(fragment.getActivity());
		setup(fragment, job, listener);
	}
	
	/**
	 * Fields are assigned before listeners and updateViews because updateViews and the handlers
	 * read them. Calling setup again replaces the single click listener on each button rather than
	 * adding a second one.
	 */
	public void setup(Fragment fragment, Job job, OnStateUpdateListener listener)
	{
		this.fragment = fragment;
		this.activity = fragment.getActivity();
		this.core = Application.getCore();
		this.job = job;
		this.listener = listener;
		
		acceptButton.setOnClickListener(this);
		// Multiplies a fixed colour into the button background; decline gets a different colour
		// below.
		acceptButton.getBackground().setColorFilter(-7798904, PorterDuff.Mode.MULTIPLY);
		declineButton.setOnClickListener(this);
		declineButton.getBackground().setColorFilter(-30584, PorterDuff.Mode.MULTIPLY);
		stateText.setOnClickListener(this);
		startButton.setOnClickListener(this);
		startButton.setOnLongClickListener(this);
		pauseButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);
		reportButton.setOnClickListener(this);
		lockAutoUpdateButton.setOnClickListener(this);
		updateViews();
	}

	
	public void updateViews()
	{

		// Closed jobs, a missing connection or client, or a missing job or activity hide the whole
		// view.
		if (job == null || activity == null || core == null || core.client() == null || WorkState.CLOSED.equals(job.getState()))
		{
			Log.d("CDN.JobStateView", "stuff is null or job is closed");
			setVisibility(View.GONE);
			return;
		}

		User me = core.client().getMe();
		JobResource resource = job.getResource(me);
		// Without an assigned resource, the view shows only if the job's group has no_schedule
		// configured, the user has do_work there, the user's resource is absent or DECLINED, and a
		// scheduling resource exists or the job is self-scheduled. In that case a detached
		// UNASSIGNED resource is built just for display.
		if (resource == null || !resource.assigned())
		{
			boolean noscheduled = false;
			
			if (job.getGroupId() != null)
			{
				Group group = core.client().getGroupCache().getGroupById(job.getGroupId());
				if (group != null)  
				{
					noscheduled = group.configured("no_schedule");
				}
			}
			
			if (!noscheduled || (job.getGroupId() != null && !core.service().hasGroupPermission(job.getGroupId(), "do_work")) || (job.getResource(me) != null && !job.getResource(me).getState().equals(WorkResourceState.DECLINED)) || ( job.getResourceForScheduling(me) == null && !job.isSelfScheduled()))
			{
				Log.d("CDN.JobStateView", "no resource");
				setVisibility(View.GONE);
				return;
			}
			else
			{
				resource = new JobResource();
				resource.setState(WorkResourceState.UNASSIGNED);
			}

		}

		setVisibility(View.VISIBLE);

		// actualState is what the resource holds. visualState may instead show the service's
		// pending automatic state, but only for the cache's current job and only when it differs.
		// pendingAutoState then greys the state text and start label.
		WorkResourceState actualState = resource.getState();
		WorkResourceState visualState = resource.getState();
		boolean pendingAutoState =  false;
		if (job.equals(core.client().getJobCache().getCurrentJob()) && core.service().getPendingJobState() != null && !core.service().getPendingJobState().equals(actualState))
		{
			visualState = core.service().getPendingJobState();
			pendingAutoState = true;
		}
		

		
		// Attested jobs cannot have their state chosen from the dialog.
		stateText.setClickable(job.getAttestedById() == null);
		if (WorkResourceState.ASSIGNED.equals(visualState))
		{
			acceptDeclineRow.setVisibility(View.VISIBLE);
			stateRow.setVisibility(View.GONE);
			actionRow.setVisibility(View.GONE);
		}
		else
		{
			acceptDeclineRow.setVisibility(View.GONE);

			if (job.isStateTracked())
			{
				stateRow.setVisibility(View.VISIBLE);
				// Compares enum ordinals, so these checks depend on the declaration order of
				// WorkResourceState. The row stays while the state is before FINISHED, or while a
				// required report is unfinished.
				actionRow.setVisibility((visualState == null || (visualState.ordinal() < WorkResourceState.FINISHED.ordinal()) || (job.isToBeReported() && !resource.isReportFinished())) ? View.VISIBLE : View.GONE);


				

				String stateTextValue = Translations.jobResourceState(activity, visualState);
				stateText.setText(stateTextValue);
				stateText.setTextColor(pendingAutoState ? Color.GRAY : Color.rgb(80, 80, 80));


				Integer drawableId = JobsFragment.drawableIdForResourceState(visualState);
				if (drawableId != null)
				{
					stateBox.setBackgroundDrawable(activity.getResources().getDrawable(drawableId));
				}

				
				startButton.setVisibility(View.VISIBLE);

				// Label choice must match the startButton branch in onClick. With transit states
				// in use, null, DAY_FINISHED or anything before IN_TRANSIT shows the in-transit
				// label, IN_TRANSIT shows on-station, and every other case shows start.
				if (job.isTransitStatesUsed() && (visualState == null || visualState.equals(WorkResourceState.DAY_FINISHED) || visualState.ordinal() < WorkResourceState.IN_TRANSIT.ordinal()))
				{
					startButton.setText(R.string.JobStateInTransit);
				}
				else
				{
					if (job.isTransitStatesUsed() && visualState == WorkResourceState.IN_TRANSIT)
					{
						startButton.setText(R.string.JobStateOnStation);
					}
					else
					{
						startButton.setText(R.string.JobActionStart);
					}
				}

				startButton.setTextColor(pendingAutoState ? Color.GRAY : Color.BLACK);

				// An attested job hides the action row, overriding the visibility set above.
				if (job.getAttestedById() != null)
				{
					actionRow.setVisibility(View.GONE);
				}

				// While STARTED, the start button is disabled and plain. Otherwise it is enabled
				// and highlighted only before FINISHED.
				if (!WorkResourceState.STARTED.equals(visualState))
				{
					startButton.setEnabled(true);
					if (visualState == null || (visualState.ordinal() < WorkResourceState.FINISHED.ordinal()))
					{
						// The same LightingColorFilter highlight is applied to the report and stop
						// buttons below.
						startButton.getBackground().setColorFilter(new LightingColorFilter(1717986918, -1430236160));
					}
					else
					{
						startButton.getBackground().setColorFilter(null);
					}
				}
				else
				{
					startButton.setEnabled(false);
					startButton.getBackground().setColorFilter(null);
				}

				// States outside the ordinal range IN_TRANSIT to PAUSED get a report or done
				// button in place of pause and stop.
				if ((visualState == null || (visualState.ordinal() < WorkResourceState.IN_TRANSIT.ordinal()) || (visualState.ordinal() > WorkResourceState.PAUSED.ordinal())))
				{
					pauseButton.setVisibility(View.GONE);
					stopButton.setVisibility(View.GONE);
					reportButton.setVisibility(View.VISIBLE);
					reportButton.setText(job.isToBeReported() ? R.string.ReportWork : R.string.Done);

					// Report is highlighted only past PAUSED with the report not yet finished.
					if (visualState == null || (visualState.ordinal() <= WorkResourceState.PAUSED.ordinal()) || resource.isReportFinished())
					{
						reportButton.getBackground().setColorFilter(null);
					}
					else
					{
						reportButton.getBackground().setColorFilter(new LightingColorFilter(1717986918, -1430236160));
					}

					
				}
				else
				{

					pauseButton.setVisibility(View.VISIBLE);
					stopButton.setVisibility(View.VISIBLE);
					reportButton.setVisibility(View.GONE);

					if (!(WorkResourceState.PAUSED.equals(visualState)))
					{
						pauseButton.setEnabled(true);
					}
					else
					{
						pauseButton.setEnabled(false);
					}

					
					if (visualState == null || visualState.ordinal() >= WorkResourceState.FINISHED.ordinal())
					{
						stopButton.setEnabled(false);
						stopButton.getBackground().setColorFilter(null);
					} 
					else 
					{
						stopButton.setEnabled(true);
					
						// Stop is highlighted only when STARTED, with no open form. If this is the
						// current job with destinations, the last destination must also equal the
						// service's current destination.
						if (WorkResourceState.STARTED.equals(visualState)) 
						{
							boolean destinationsReady = true;
							
							if (job.equals(core.client().getJobCache().getCurrentJob())) 
							{
								if (job.getDestinations() != null && !job.getDestinations().isEmpty()) 
								{
									Destination destination = job.getDestinations().get(job.getDestinations().size() - 1);
									if (!destination.equals(core.service().getCurrentDestination())) 
									{
										destinationsReady = false;
									}
								}
							}

							/* set when the job has a form that is in use but not yet completed or signed off */
							boolean formsReady = false;
							// Finds the first form that has a template or is STARTED and is
							// neither COMPLETE nor SIGNED_OFF. One such form clears the stop
							// highlight.
							if (job.getForms() != null) 
							{
								for (JobCustomForm form : job.getForms()) 
								{
									if (job.getResource(me) != null) 
									{
										if (form.getFormTemplateId() != null || CustomForm.State.STARTED.name().equals(form.getFormState())) 
										{
											if (!(CustomForm.State.COMPLETE.name().equals(form.getFormState()) || CustomForm.State.SIGNED_OFF.name().equals(form.getFormState()))) 
											{
												formsReady = true;
												break;
											}
										}
									}
								}
								
							}

							if (!destinationsReady || formsReady) 
							{
								stopButton.getBackground().setColorFilter(null);
							}
							else 
							{
								stopButton.getBackground().setColorFilter(new LightingColorFilter(1717986918, -1430236160));
							}
							
						}
						else 
						{
							stopButton.getBackground().setColorFilter(null);
						}
						
					}

				}

				// The lock button needs all of these: not embedded, transit states in use, actual
				// state before FINISHED, this job current, and the service auto-selecting
				// destinations or auto-updating state. Its icon mirrors isAutoUpdateLocked.
				if (!embeddedInRoute && job != null && job.isTransitStatesUsed() && (resource.getState() == null || resource.getState().ordinal() < WorkResourceState.FINISHED.ordinal()) && job.equals(core.client().getJobCache().getCurrentJob()) && core.service() != null && (core.service().isAutoSelectNextDestination() || core.service().isAutoUpdateJobResourceState()))
				{
					lockAutoUpdateButton.setVisibility(View.VISIBLE);
					if (core.service().isAutoUpdateLocked())
					{
						lockAutoUpdateButton.setImageResource(R.drawable.glyphicons_203_lock);
					}
					else
					{
						lockAutoUpdateButton.setImageResource(R.drawable.glyphicons_204_unlock);
					}
				}
				else
				{
					lockAutoUpdateButton.setVisibility(View.GONE);
				}

			}
			else
			{
				// Untracked jobs show only the report or done button, always highlighted.
				stateRow.setVisibility(View.GONE);
				startButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.GONE);
				stopButton.setVisibility(View.GONE);
				reportButton.setVisibility(View.VISIBLE);

				reportButton.getBackground().setColorFilter(new LightingColorFilter(1717986918, -1430236160));

				if (job.isToBeReported())
				{
					reportButton.setText(R.string.ReportWork);
					// Reporting jobs keep the row until the report is finished, or while multiple
					// reports are allowed and the actual state is before FINISHED.
					actionRow.setVisibility((!resource.isReportFinished() || (job.isMultipleReports() && (resource.getState() == null || resource.getState().ordinal() < WorkResourceState.FINISHED.ordinal()))) ? View.VISIBLE : View.GONE);
				}
				else
				{
					reportButton.setText(R.string.Done);
					actionRow.setVisibility((visualState == null || visualState.ordinal() < WorkResourceState.FINISHED.ordinal()) ? View.VISIBLE : View.GONE);
				}
			}

		}

	}

	/**
	 * Resolves the state the same way updateViews does, so a button acts on the state being shown,
	 * pending one included.
	 */
	@Override
	public void onClick(View view)
	{
		User me = core.client().getMe();
		JobResource resource = job.getResource(me);
		WorkResourceState state = resource != null ? resource.getState() : null;
		if (job.equals(core.client().getJobCache().getCurrentJob()) && core.service().getPendingJobState() != null && !core.service().getPendingJobState().equals(state))
		{
			state = core.service().getPendingJobState();
		}

		switch (view.getId())
		{
		case R.id.acceptButton:
			JobActions.acceptAssignment(activity, core, job, new Runnable() {

				@Override
				public void run()
				{
					if (listener != null)
					{
						listener.onJobResourceStateUpdated(job);
					}
				}
			});
			break;
		case R.id.declineButton:
			JobActions.declineAssignment(activity, core, job, new Runnable() {

				@Override
				public void run()
				{
					if (listener != null)
					{
						listener.onJobResourceStateUpdated(job);
					}
				}
			});
			break;
		case R.id.stateText:
			selectState();
			break;
		case R.id.startButton:
			// For example, with transit states in use and state null, this goes to IN_TRANSIT. The
			// next press, from IN_TRANSIT, goes to ON_STATION, and a later one goes to STARTED.
			if (job.isTransitStatesUsed() && (state == null || state.equals(WorkResourceState.DAY_FINISHED) || state.ordinal() < WorkResourceState.IN_TRANSIT.ordinal()))
			{
				setState(WorkResourceState.IN_TRANSIT, true, false);
			}
			else
			{
				if (job.isTransitStatesUsed() && state == WorkResourceState.IN_TRANSIT)
				{
					setState(WorkResourceState.ON_STATION, true, false);
				}
				else
				{
					setState(WorkResourceState.STARTED, true, false);
				}
			}

			break;
		case R.id.pauseButton:
			setState(WorkResourceState.PAUSED, false, false);
			break;
		case R.id.stopButton:
			// Stop applies the suggested state, reports it, updates the end time and skips the
			// contract check.
			setState(JobActions.suggestedResourceState(job, resource), false, true, true, true);
			break;
		case (R.id.reportButton):
			if (job.isToBeReported())
			{
				WorkResourceState stateToReport = JobActions.suggestedResourceState(job, resource);
				reportWorkWithJobResourceState(stateToReport, job, false);
			}
			else
			{
				setState(WorkResourceState.FINISHED, false, true);
			}
			break;
		// Locking clears the pending job and route states, so the greyed pending display is gone
		// after the refresh below.
		case (R.id.lockAutoUpdateButton):
			if (core.service() != null)
			{
				core.service().setAutoUpdateLocked(!core.service().isAutoUpdateLocked());
				if (core.service().isAutoUpdateLocked())
				{
					core.service().clearPendingJobState();
					core.service().clearPendingRouteState();
				}
				Toast.makeText(activity, core.service().isAutoUpdateLocked() ? R.string.AutoUpdateLocked : R.string.AutoUpdateUnlocked, Toast.LENGTH_SHORT).show();
				updateViews();
				if (listener != null)
				{
					listener.onJobResourceStateUpdated(job);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * A long press goes straight to STARTED, skipping the IN_TRANSIT and ON_STATION steps that a
	 * normal press walks through.
	 */
	@Override
	public boolean onLongClick(View view)
	{
		setState(WorkResourceState.STARTED, true, false);
		return true;
	}

	/**
	 * The state picked in the dialog is applied without making the job current and without
	 * reporting.
	 */
	public void selectState()
	{
		CoreDialogs.selectJobResourceStateDialog(activity, core.service(), job, new CoreDialogs.SelectJobResourceStateListener() {

			@Override
			public void onSelect(WorkResourceState state, String actionTitle)
			{
				setState(state, false, false);
			}
		}).show();
	}
	
	/**
	 * Keeps the end time unchanged and runs the contract check.
	 */
	public void setState(final WorkResourceState state, final boolean current, final boolean report) 
	{
		setState(state, current, report, false, false);
	}
	
	public void setState(final WorkResourceState state, final boolean current, final boolean report, final boolean updateEndTime, final boolean skipContractCheck)
	{

		// For contract jobs, this path returns at once; the state change happens only when
		// onPostExecute re-enters setState with skipContractCheck true.
		if (job.getContractInfo() != null && !skipContractCheck)
		{
			
			new BackgroundTask(activity) {

				WorkReport fetchedTemplate = null;
				
				@Override
				protected Void doInBackground(Void... params)
				{

					
					try
					{
						// A failed fetch leaves fetchedTemplate null and sets errorMessage. A
						// report is still built afterwards from the null template.
						fetchedTemplate = core.client().getWorkReportCache().fetchWorkReportForJob(job.getUuid(), Long.toString(core.client().getMe().getId()));
					}
					catch (RestClientException e1)
					{
						errorMessage = ErrorMessages.format(context, R.string.FailedToFetchReportForJob, e1, false);
						e1.printStackTrace();
					}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					
					super.onPostExecute(result);
					
					if (errorMessage != null)
					{
						Toast.makeText(context, R.string.FailedToFetchReportForJob, Toast.LENGTH_LONG).show();
					}

					CoreClient client = core.client();
					WorkReport workReport = new WorkReportFactory(client).createWorkReportForJobResourceState(client.getMe(), client.getMe(), job, state, fetchedTemplate);
					
					// The finally block re-enters setState even when queueSave throws; the early
					// return then only skips marking the resource reported. The re-entry always
					// passes updateEndTime as false.
					try
					{
						client.getWorkReportCache().queueSave(workReport);
					}
					catch (RestClientException e)
					{
						e.printStackTrace();
						return;
					}
					finally 
					{
						JobStateView.this.setState(state, current, report, false, true);
					}
					
					job.getResource(client.getMe()).setReported(true);
					client.getJobCache().merge(job);
				}
				
			}.execute();
			
			return;
		}

		
		/* when user manually sets state we clear any current pending state */
		core.service().clearPendingJobState();


		// Looked up before the confirmation callback, which writes the new state into it.
		final JobResource resource = job.getOrAddScheduledResource(core.client().getMe());
		
		// Makes the job current only for a non-reporting current change to a job that isn't
		// current yet. It also needs no route cache or current route, or the current route to be
		// the job's route.
		if (!report && current && !job.equals(core.client().getJobCache().getCurrentJob()) && (core.client().getRouteCache() == null || core.client().getRouteCache().getCurrentRoute() == null || core.client().getRouteCache().getCurrentRoute().getId().equals(job.getRouteId())))
		{
			core.service().setCurrentJob(job);
		}

		JobActions.confirmStateChange(activity, core, job, state, new Runnable() {

			
			@Override
			public void run()
			{
				// The report path hands the state to the report flow and skips the local write and
				// listener call. Otherwise the resource state is set, the job's determined state
				// recomputed, and the state sent to the service before redrawing.
				if (report && job.isToBeReported() && core.service().hasPermission("report_work"))
				{
					reportWorkWithJobResourceState(state, job, updateEndTime);
				}
				else
				{
					resource.setState(state);
					job.updateDeterminedState();
					core.service().reportJobState(state, job, false, true, null);
					updateViews();
					if (listener != null)
					{
						listener.onJobResourceStateUpdated(job);
					}
				}

				if (activity instanceof JobViewPagerActivity)
				{
					((JobViewPagerActivity) activity).getJobViewPagerFragment().updateFragmentData();

				}
				
				

				// Delivery notifications are checked by the state's name, and the view is redrawn
				// once they are handled.
				JobActions.checkForDeliveryNotifications(activity, core, state.toString(), job, new Runnable() {
					
					@Override
					public void run() {
						updateViews();
					}
				});

				
			}
		});
	}

	private void reportWorkWithJobResourceState(WorkResourceState state, Job job, boolean updateEndTime)
	{
		JobActions.reportWorkWithJobResourceState(fragment, core, state, job, REQUEST_WORK_REPORT, updateEndTime);
	}

	public Job getJob()
	{
		return job;
	}

	/**
	 * Does not redraw; call updateViews after changing the job.
	 */
	public void setJob(Job job)
	{
		this.job = job;
	}

	/**
	 * Notified after accept, decline, a lock toggle and local state writes, but not when setState
	 * hands off to the report flow.
	 */
	public interface OnStateUpdateListener
	{
		void onJobResourceStateUpdated(Job job);
	}

	public boolean isEmbeddedInRoute()
	{
		return embeddedInRoute;
	}

	/**
	 * Takes effect on the next updateViews.
	 */
	public void setEmbeddedInRoute(boolean embeddedInRoute)
	{
		this.embeddedInRoute = embeddedInRoute;
	}

}
