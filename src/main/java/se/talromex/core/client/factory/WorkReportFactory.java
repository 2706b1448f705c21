/*
 * Builds WorkReport objects for a user: blank, deep-copied from a template, or derived from a
 * Job's event history. The job path first picks a base report (explicit template, then the job's
 * template id, then blank) and copies the job's properties. If the report user is a job resource
 * with events, it then fills in start and end time, work and pause duration, vehicle, distance and
 * differentiated-tariff items. completeWorkReportFromJob builds such a report as a scratch copy
 * and merges its values into an existing report, mostly filling gaps or raising values. Group
 * configuration, read through the group cache, controls rounding, the work_in_transit rules,
 * distance and tariff article numbers.
 */
package se.talromex.core.client.factory;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.talromex.common.AutoFillDistanceMode;
import se.talromex.common.ItemUnit;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.AssetCache;
import se.talromex.core.client.cache.GroupCache;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.entities.WorkReportItem;

public class WorkReportFactory {

	
	/**
	 * Caches are read from the client once, in the constructor; every group lookup in this class
	 * goes through groupCache.
	 */
	WorkReportCache workReportCache;
	GroupCache groupCache;
	AssetCache assetCache;
	
	/**
	 * Kept for groupHasFeature checks on the differentiated_tariff feature.
	 */
	CoreClient client;
	
	public WorkReportFactory(CoreClient client) {
		workReportCache = client.getWorkReportCache();
		groupCache = client.getGroupCache();
		assetCache = client.getAssetCache();
		this.client = client;
	}
	
	/**
	 * A null user is accepted: creator and user ids stay null and no group is assigned.
	 */
	public WorkReport createWorkReport(User user) {
		WorkReport workReport = new WorkReport();
		workReport.setCreatorId(user != null ? user.getId() : null);
		workReport.setUserId(user != null ? user.getId() : null);
		workReport.setCreationTimeStamp(new Date());
		workReport.setWorkDate(new Date());
		
		// The group is set only if the primary group is found in the cache and the user holds
		// "do_work" in it; otherwise this method leaves the group id unset.
		if (user != null && user.getPrimaryGroupId() != null) {
			Group group = groupCache.getGroupById(user.getPrimaryGroupId());
			if (group != null && group.memberHasPermission(user.getId(), "do_work")) {
				workReport.setGroupId(user.getPrimaryGroupId());
			}
		}
		return workReport;
	}

	/**
	 * If the cache returns null for the id, the overload below falls back to a blank report for
	 * the user.
	 */
	public WorkReport createWorkReportFromTemplate(User user, Long templateId) {
		return createWorkReportFromTemplate(user, workReportCache.getTemplateById(templateId));
	}

	/**
	 * Copied reports carry the template's creator, user and dates, so these are overwritten with
	 * the current user and the present time. The group id comes from the template copy, without
	 * the permission check that createWorkReport applies.
	 */
	public WorkReport createWorkReportFromTemplate(User user, WorkReport template) {
		if (template != null) {
			WorkReport worRep = createWorkReportFromTemplate(template);
			worRep.setCreatorId(user != null ? user.getId() : null);
			worRep.setUserId(user != null ? user.getId() : null);
			worRep.setCreationTimeStamp(new Date());
			worRep.setWorkDate(new Date());
			return worRep;
		}
		else {
			return createWorkReport(user);
		}
	}
	
	/**
	 * Deep copy by JSON round trip; template must be non-null because its id is read at the end.
	 */
	public static WorkReport createWorkReportFromTemplate(WorkReport template) {
		// Excluding id and uuid at the top level and in nested objects lets the copy be stored as
		// a new entity. Excluding "template" keeps the template flag out of the copy.
		JSONSerializer serializer = new JSONSerializer().exclude("id", "uuid", "*.id", "*.uuid", "template");
		JSONDeserializer<WorkReport> deserializer = new JSONDeserializer<WorkReport>();
		// The use() paths tell the deserializer the element class of each collection, so nested
		// objects come back as entities rather than plain maps.
		WorkReport newWorkReport = deserializer.use(null, WorkReport.class)
				.use("items.values", WorkReportItem.class)
				.use("customFields.values", CustomField.class)
				.use("documents.values", Document.class)
				.deserialize(serializer.deepSerialize(template));
		// The copy is marked as an ordinary report and linked back to its source through
		// fromTemplateId.
		newWorkReport.setTitle(null);
		newWorkReport.setTemplate(false);
		newWorkReport.setFromTemplateId(template.getId());
		return newWorkReport;		
	}
	
	/**
	 * Prepares a report when a resource changes state, using the same base-report precedence as
	 * createWorkReportFromJob but without reading durations from events.
	 */
	public WorkReport createWorkReportForJobResourceState(User user, User resourceUser, Job job, WorkResourceState state, WorkReport template) {
		WorkReport workRep;
		
		if (template != null) {
			workRep = createWorkReportFromTemplate(user, template);
		}
		else if (job.getWorkReportTemplateId() != null) {
			workRep = createWorkReportFromTemplate(user, job.getWorkReportTemplateId());
		}
		else {
			workRep = createWorkReport(user);
		}

		// The resource user, when given, becomes the report's user, while the creator stays the
		// calling user.
		if (resourceUser != null) {
			workRep.setUserId(resourceUser.getId());	
		}
		
		workRep.copyPropertiesFromJob(job);
		
		workRep.setFinished(false);
		
		if (resourceUser != null) {
			JobResource jr = job.getResource(resourceUser.getId());
			if (jr != null) {
				workRep.setJobResourceId(jr.getId());
			}
		}
		
		// The group is looked up by the report's group id as it stands after the job properties
		// have been copied.
		Group group = workRep.getGroupId() != null ? groupCache.getGroupById(workRep.getGroupId()) : null;
		boolean wit = (group != null && group.configured("work_in_transit"));
		
		// The start time is set to now for STARTED. When the group configures work_in_transit, it
		// is also set for any state whose ordinal falls in the IN_TRANSIT..STARTED range.
		if (state != null && (state.equals(WorkResourceState.STARTED) ||
				(wit && state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal() && state.ordinal() <= WorkResourceState.STARTED.ordinal()))) {
			workRep.setStartTime(new Date());
		}		
			
		return workRep;
	}	
	
	/**
	 * Recomputes the report from the job in a scratch copy, passing the existing start time as a
	 * fixed start and the existing pause. Values from the scratch copy only fill missing fields or
	 * replace smaller ones, so calling this again with unchanged job data leaves the report as it
	 * is.
	 */
	public void completeWorkReportFromJob(User user, User resourceUser, WorkReport workReport, Job job) {

		WorkReport workRepTmp = createWorkReportFromJob(user, resourceUser, job, workReport.getStartTime(), workReport.getPauseDuration(), null);
		
		if (workRepTmp.getStartTime() != null && workReport.getStartTime() == null) {
			workReport.setStartTime(workRepTmp.getStartTime());
		}

		if (workRepTmp.getVehicleId() != null && workReport.getVehicleId() == null) {
			workReport.setVehicleId(workRepTmp.getVehicleId());
		}

		// With an existing non-blank description, the job text is appended after a blank line;
		// otherwise it replaces the description.
		if (job.isWorkDescriptionCopiedToReport() && workRepTmp.getDescription() != null) {
			String descr = descriptionFromJob(job);
			if (workReport.getDescription() == null || workReport.getDescription().trim().isEmpty()) {
				workReport.setDescription(descr);
			}
			else {
				workReport.setDescription(workReport.getDescription() + "\n\n" + descr);
			}
		}
		
		// Durations, pause, distance and tariff are merged only when the recomputed end time is
		// missing from the report or later than the report's end time.
		if (workRepTmp.getEndTime() != null && (workReport.getEndTime() == null || workRepTmp.getEndTime().getTime() > workReport.getEndTime().getTime())) {

			if (workReport.getEndTime() == null) {
				workReport.setEndTime(workRepTmp.getEndTime());
			}

			int otherManHours = 0;
			WorkReportItem manHourItem = null;
			
			// Both totals use the same totalDuration flags, so they are compared like for like;
			// the difference is treated as minutes when multiplied by 60000 below.
			int totalDur = workRepTmp.totalDuration(false, true);
			int totalDurNew = workReport.totalDuration(false, true);
			
			Group group = null;
			
			if (totalDur > totalDurNew) {
				
				workReport.setEndTime(workRepTmp.getEndTime());

				// The first HOURS-unit work-hours item that is not an add-on takes the new total.
				// The amounts of all later matching items are converted to minutes and subtracted.
				// Example: totalDur 300, a second item of 1.5 h gives otherManHours 90, so the
				// first item becomes 210 minutes, rounded to a multiple of 30, which is 3.5 h. If
				// items exist but none matches, no duration is written.
				if (workReport.getItems() != null && !workReport.getItems().isEmpty()) {
					for (WorkReportItem item : workReport.getItems()) {
						if (item.isWorkHours() && !item.isAddOn() && ItemUnit.HOURS.name().equals(item.getUnit())) {
							if (manHourItem == null) {
								manHourItem = item;
							}
							else if (item.getAmount() != null) {
								otherManHours += (int)Math.round(item.getAmount() * 60);
							}
						}
					}					
					if (manHourItem != null) {
						manHourItem.setAmount(roundTimeToWorkDuration((totalDur - otherManHours) * 60000L, workReport.getGroupId()) / 60.0);
					}
				}
				else {
					// With no items, the unrounded scratch total is stored directly as the work
					// duration.
					workReport.setWorkDuration(totalDur);
				}
			}
			
			// Pause only grows: the larger of the two values wins.
			if (workRepTmp.getPauseDuration() != null && (workReport.getPauseDuration() == null || workRepTmp.getPauseDuration() > workReport.getPauseDuration())) {
				workReport.setPauseDuration(workRepTmp.getPauseDuration());
			}

			if (workReport.getGroupId() != null) {
				group = groupCache.getGroupById(workReport.getGroupId());
			}
			
			// The scratch distance is read from the group's distance article, else a KM item, else
			// the report's workDistance. It is copied only if it exceeds 1, and only to raise a
			// smaller or missing value on the matching target.
			if (group != null && group.getAutoFillDistanceMode() != null)	{
				double manualSet = 0.0;
				WorkReportItem distanceItem = workRepTmp.getItemByArticleId(group.getAutoFillDistanceArticleId());
				if (distanceItem == null) {
					distanceItem = workRepTmp.getItemByUnit(ItemUnit.KM);
				}
				if (distanceItem != null && distanceItem.getAmount() != null) {
					manualSet = distanceItem.getAmount();						
				}
				else if (workRepTmp.getWorkDistance() != null) {
					manualSet = workRepTmp.getWorkDistance();
				}
				double newDistance = manualSet;
				
				if (newDistance > 1) {

					distanceItem = workReport.getItemByArticleId(group.getAutoFillDistanceArticleId());
					if (distanceItem == null) {
						distanceItem = workReport.getItemByUnit(ItemUnit.KM);
					}
					if (distanceItem != null) {
						if (distanceItem.getAmount() == null || distanceItem.getAmount() < newDistance) {
							distanceItem.setAmount(newDistance);
						}
					}
					else if (workReport.getWorkDistance() == null || workReport.getWorkDistance() < newDistance) {
						workReport.setWorkDistance(newDistance);
					}
				}
			}
			
			// Each tariff article number comes from the group configuration key of the same name,
			// or is the key itself when not configured. An amount is copied only when both reports
			// hold the item, and group must have been found above.
			if (workReport.getGroupId() != null && client.groupHasFeature(workReport.getGroupId(), "differentiated_tariff")) {
				if (group != null) {
					WorkReportItem timeInMotionWithinGeofenceItem = workReport.getItemByArticleNo(group.getConfiguration().containsKey("time_in_motion_within_geofence") ? 
							group.getConfiguration().get("time_in_motion_within_geofence") : "time_in_motion_within_geofence");
					WorkReportItem timeStoppedWithinGeofenceItem = workReport.getItemByArticleNo(group.getConfiguration().containsKey("time_stopped_within_geofence") ? 
							group.getConfiguration().get("time_stopped_within_geofence") : "time_stopped_within_geofence");
					WorkReportItem timeInMotionOutsideGeofenceItem = workReport.getItemByArticleNo(group.getConfiguration().containsKey("time_in_motion_outside_geofence") ? 
							group.getConfiguration().get("time_in_motion_outside_geofence") : "time_in_motion_outside_geofence");
					WorkReportItem timeStoppedOutsideGeofenceItem = workReport.getItemByArticleNo(group.getConfiguration().containsKey("time_stopped_outside_geofence") ? 
							group.getConfiguration().get("time_stopped_outside_geofence") : "time_stopped_outside_geofence");

					WorkReportItem timeInMotionWithinGeofenceItemTmp = workRepTmp.getItemByArticleNo(group.getConfiguration().containsKey("time_in_motion_within_geofence") ? 
							group.getConfiguration().get("time_in_motion_within_geofence") : "time_in_motion_within_geofence");
					WorkReportItem timeStoppedWithinGeofenceItemTmp = workRepTmp.getItemByArticleNo(group.getConfiguration().containsKey("time_stopped_within_geofence") ? 
							group.getConfiguration().get("time_stopped_within_geofence") : "time_stopped_within_geofence");
					WorkReportItem timeInMotionOutsideGeofenceItemTmp = workRepTmp.getItemByArticleNo(group.getConfiguration().containsKey("time_in_motion_outside_geofence") ? 
							group.getConfiguration().get("time_in_motion_outside_geofence") : "time_in_motion_outside_geofence");
					WorkReportItem timeStoppedOutsideGeofenceItemTmp = workRepTmp.getItemByArticleNo(group.getConfiguration().containsKey("time_stopped_outside_geofence") ? 
							group.getConfiguration().get("time_stopped_outside_geofence") : "time_stopped_outside_geofence");
					
					if (timeInMotionWithinGeofenceItem != null && timeInMotionWithinGeofenceItemTmp != null) {
						timeInMotionWithinGeofenceItem.setAmount(timeInMotionWithinGeofenceItemTmp.getAmount());
					}
					if (timeInMotionOutsideGeofenceItem != null && timeInMotionOutsideGeofenceItemTmp != null) {
						timeInMotionOutsideGeofenceItem.setAmount(timeInMotionOutsideGeofenceItemTmp.getAmount());
					}
					if (timeStoppedWithinGeofenceItem != null && timeStoppedWithinGeofenceItemTmp != null) {
						timeStoppedWithinGeofenceItem.setAmount(timeStoppedWithinGeofenceItemTmp.getAmount());
					}
					if (timeStoppedOutsideGeofenceItem != null && timeStoppedOutsideGeofenceItemTmp != null) {
						timeStoppedOutsideGeofenceItem.setAmount(timeStoppedOutsideGeofenceItemTmp.getAmount());
					}
				}
			}
			
		}
	}

	/**
	 * Public entry points; neither has a fixed start time or a preset pause.
	 */
	public WorkReport createWorkReportFromJob(User user, User resourceUser, Job job) {
		return createWorkReportFromJob(user, resourceUser, job, null, null, null);
	}

	public WorkReport createWorkReportFromJob(User user, User resourceUser, Job job, WorkReport template) {
		return createWorkReportFromJob(user, resourceUser, job, null, null, template);
	}

	/**
	 * elapsedFrom and pauseDuration are set only by completeWorkReportFromJob, where they pin the
	 * start time and the pause.
	 */
	private WorkReport createWorkReportFromJob(User user, User resourceUser, Job job, Date elapsedFrom, Integer pauseDuration, WorkReport template) {
		WorkReport workReport;
		
		if (template != null) {
			workReport = createWorkReportFromTemplate(user, template);
		}
		else if (job.getWorkReportTemplateId() != null) {
			workReport = createWorkReportFromTemplate(user, job.getWorkReportTemplateId());
		}
		else {
			workReport = createWorkReport(user);
		}

		if (resourceUser != null) {
			workReport.setUserId(resourceUser.getId());	
		}
		
		workReport.copyPropertiesFromJob(job);
		
		JobResource resource = null;
		
		if (resourceUser != null) {
			resource = job.getResource(resourceUser.getId());
			if (resource != null) {
				workReport.setJobResourceId(resource.getId());
			}
		}
		
		Group group = null;
		if (workReport.getGroupId() != null) {
			group = groupCache.getGroupById(workReport.getGroupId());
		}
		
		// Durations, vehicle, distance and tariff are derived only when the report user is a
		// resource of the job and the job has events.
		if (resource != null && job.getEvents() != null && !job.getEvents().isEmpty()) {
			
			// Epoch 0 means all events count. For jobs with multiple reports, the latest REPORT
			// event addressed to this user moves the cutoff, so only events since that report are
			// used. Example: reports at 10:00 and 14:00 mean events before 14:00 are ignored.
			Date reportedAfter = new Date(0);
			
			if (job.isMultipleReports()) {
				for (JobEvent jobEvent : job.getEvents()) {
					if (jobEvent.getType().equals(JobEvent.Type.REPORT.name()) && jobEvent.getToUserId() != null) {
						if (jobEvent.getToUserId().equals(workReport.getUserId()) && jobEvent.getEventTimeStamp().getTime() > reportedAfter.getTime()) {
							reportedAfter = jobEvent.getEventTimeStamp();
						}
					}
				}
			}
			
			fillReportWithDurationsFromJobEvents(workReport, job, pauseDuration, elapsedFrom, reportedAfter, group);

			// Must follow the duration fill, which always leaves a non-null end time that the
			// vehicle rule reads.
			fillReportWithVehicle(workReport, resource, resourceUser);
			
			if (group != null) {

				if (group.getAutoFillDistanceMode() != null) {
					fillReportWithDistance(workReport, job, group);
				}
				
				if (client.groupHasFeature(group.getId(), "differentiated_tariff")) {
					fillReportWithDifferentiatedTariff(workReport, job, resourceUser, group);
				}				
			}
		}
		
		if (workReport.getWorkDate() == null) {
			workReport.setWorkDate(new Date());
		}
		
		// The job description replaces any description from the template;
		// completeWorkReportFromJob appends instead.
		if (job.isWorkDescriptionCopiedToReport()) {
			workReport.setDescription(descriptionFromJob(job));
		}
		
		
		return workReport;
	}
	
	/**
	 * Writes the job's total distance, scaled and offset by group settings, to the distance item
	 * or to workDistance.
	 */
	private void fillReportWithDistance(WorkReport workReport, Job job, Group group) {
		// Falls back to an empty KM item, so an existing KM amount is not overwritten.
		WorkReportItem distanceItem = workReport.getItemByArticleId(group.getAutoFillDistanceArticleId()) ;
		if (distanceItem == null) {
			distanceItem = workReport.getEmptyItemWithUnit(ItemUnit.KM);
		}

		Double distance = null;
		AutoFillDistanceMode fillDistanceMode = null;
		
		// An unknown mode name, or a null one, makes valueOf throw; the error is printed and the
		// mode stays null, so no distance is written.
		try {
			fillDistanceMode = AutoFillDistanceMode.valueOf(group.getAutoFillDistanceMode());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		// Only the JOB and JOB_OR_TRACK modes take a distance here; for other modes this method
		// writes nothing.
		if ((AutoFillDistanceMode.JOB.equals(fillDistanceMode) || AutoFillDistanceMode.JOB_OR_TRACK.equals(fillDistanceMode)) && 
				job.getTotalDistance() != null) {
			distance = job.getTotalDistance();
		}

		// Near-zero distances are ignored. Multiplication comes before addition: 10 with multiply
		// 1.2 and add 5 gives 17.
		if (distance != null && distance > 0.00001) {
			if (group.getAutoFillDistanceMultiply() != null) {
				distance = distance * group.getAutoFillDistanceMultiply();
			}
			if (group.getAutoFillDistanceAdd() != null) {
				distance = distance + group.getAutoFillDistanceAdd();
			}
			if (distanceItem != null) {
				distanceItem.setAmount(distance);
			}
			else {
				workReport.setWorkDistance(distance);
			}
		}
	}
	
	/**
	 * Reads times from the job's events in list order, counting only RESOURCE_ACTION events
	 * addressed to the report user, at or after ignoreEventsBefore, and carrying a new resource
	 * state.
	 */
	private void fillReportWithDurationsFromJobEvents(WorkReport workReport, Job job, Integer pauseDuration, Date fixedStartTime, Date ignoreEventsBefore, Group group) {

		JobResource jobResource = job.getResource(workReport.getUserId());

		Map<WorkResourceState, JobEvent> firstEventWithState = new HashMap<>();
		Map<WorkResourceState, JobEvent> lastEventWithState = new HashMap<>();		
		Map<WorkResourceState, Long> durationWithState = new HashMap<>();
		
		Date previousTimeStamp = null;
		WorkResourceState previousState = null;
		
		// For each state, the earliest and latest events are kept by timestamp. Each gap between
		// consecutive counted events is added to the earlier event's state. Example: IN_TRANSIT
		// 8:00, STARTED 8:30, PAUSED 10:00, STARTED 10:30, FINISHED 12:00 gives IN_TRANSIT 30 min,
		// STARTED 180 min and PAUSED 30 min, with previousState ending at FINISHED.
		for (JobEvent jobEvent : job.getEvents()) {
			
			if (jobEvent.getToUserId() != null && jobEvent.getToUserId().equals(workReport.getUserId()) && 
					(jobEvent.getEventTimeStamp().getTime() >= ignoreEventsBefore.getTime()) &&
					jobEvent.getType().equals(JobEvent.Type.RESOURCE_ACTION.name()) && 
					jobEvent.getNewResourceState() != null) {
				WorkResourceState newState = jobEvent.getNewResourceState();
				if (!firstEventWithState.containsKey(newState) || 
						jobEvent.getEventTimeStamp().getTime() < firstEventWithState.get(newState).getEventTimeStamp().getTime()) {
					firstEventWithState.put(newState, jobEvent);
				}
				if (!lastEventWithState.containsKey(newState) || 
						jobEvent.getEventTimeStamp().getTime() > lastEventWithState.get(newState).getEventTimeStamp().getTime()) {
					lastEventWithState.put(newState, jobEvent);
				}
				// The first counted event only opens an interval; durations are list-order
				// differences, so events are expected in time order.
				if (previousState != null && previousTimeStamp != null) {
					long durationFromPrevious = jobEvent.getEventTimeStamp().getTime() - previousTimeStamp.getTime();
					if (!durationWithState.containsKey(previousState)) {
						durationWithState.put(previousState, durationFromPrevious);
					}
					else {
						durationWithState.put(previousState, durationWithState.get(previousState) + durationFromPrevious);
					}
				}
				previousState = newState;
				previousTimeStamp = jobEvent.getEventTimeStamp();
			}
		}
		
		// With work_in_transit, travel and on-station time count as work even when later phases
		// exist.
		boolean wit = (group != null && group.configured("work_in_transit"));

		if (fixedStartTime != null) {
			workReport.setStartTime(fixedStartTime);
		}
		else {
			// Without work_in_transit, the start is the first event of the latest phase present,
			// STARTED before ON_STATION before IN_TRANSIT. With it, the earliest phase present
			// wins.
			if (firstEventWithState.containsKey(WorkResourceState.IN_TRANSIT) && 
					(wit || (!firstEventWithState.containsKey(WorkResourceState.ON_STATION) && !firstEventWithState.containsKey(WorkResourceState.STARTED)))) {
				workReport.setStartTime(firstEventWithState.get(WorkResourceState.IN_TRANSIT).getEventTimeStamp());
			}
			else if (firstEventWithState.containsKey(WorkResourceState.ON_STATION) && 
					(wit || (!firstEventWithState.containsKey(WorkResourceState.STARTED)))) {
				workReport.setStartTime(firstEventWithState.get(WorkResourceState.ON_STATION).getEventTimeStamp());
			}
			else if (firstEventWithState.containsKey(WorkResourceState.STARTED)) {
				workReport.setStartTime(firstEventWithState.get(WorkResourceState.STARTED).getEventTimeStamp());
			}
	
			// The job's own start time is used only when this is the sole resource and it has not
			// reported yet.
			if (workReport.getStartTime() == null && job.getResources().size() == 1 && !jobResource.isReported()) {
				workReport.setStartTime(job.getStartedTimeStamp());
			}
		}
		
		// An end time is derived from events only when there were no counted events or the last
		// state's ordinal is at least DAY_FINISHED's. The latest FINISHED event has priority, then
		// CANCELED, then DAY_FINISHED.
		if (previousState == null || previousState.ordinal() >= WorkResourceState.DAY_FINISHED.ordinal()) {
			if (workReport.getEndTime() == null) {

				if (lastEventWithState.containsKey(WorkResourceState.FINISHED)) {
					workReport.setEndTime(lastEventWithState.get(WorkResourceState.FINISHED).getEventTimeStamp());			
				}
				else if (lastEventWithState.containsKey(WorkResourceState.CANCELED)) {
					workReport.setEndTime(lastEventWithState.get(WorkResourceState.CANCELED).getEventTimeStamp());	
				} 
				else if (lastEventWithState.containsKey(WorkResourceState.DAY_FINISHED)) {
					workReport.setEndTime(lastEventWithState.get(WorkResourceState.DAY_FINISHED).getEventTimeStamp());			
				} 
			}
			
			// The job's end time is used only if it falls after the report's start.
			if (workReport.getEndTime() == null && workReport.getStartTime() != null && job.getEndedTimeStamp() != null && workReport.getStartTime().getTime() < job.getEndedTimeStamp().getTime()) {
				workReport.setEndTime(job.getEndedTimeStamp());
			}
			
		}

		// A report for work still in progress runs up to the present moment.
		if (workReport.getEndTime() == null) {
			workReport.setEndTime(new Date());			
		}
		
		// The end time is always set by now, so the work date falls back to it whenever there is
		// no start time.
		if (workReport.getStartTime() != null) {
			workReport.setWorkDate(workReport.getStartTime());
		}
		else if (workReport.getEndTime() != null) {
			workReport.setWorkDate(workReport.getEndTime());
		}
		
		
		// Milliseconds; converted to minutes only when rounded at the end.
		long totalDuration = 0;
		
		// An explicit pause gives end minus start minus the pause: 8:00 to 12:00 with 30 minutes
		// gives 210 minutes.
		if (pauseDuration != null && workReport.getEndTime() != null && workReport.getStartTime() != null) {
			totalDuration = workReport.getEndTime().getTime() - workReport.getStartTime().getTime() - pauseDuration * 60000L;
			workReport.setPauseDuration(pauseDuration);
		}
		else {
			// The span from a fixed start still contains paused time; it is subtracted further
			// down.
			if (fixedStartTime != null) {
				totalDuration = workReport.getEndTime().getTime() - fixedStartTime.getTime();
			}
			else {
				
				// The working states are summed under the same inclusion rules used to pick the
				// start time; paused time is never added.
				if (durationWithState.containsKey(WorkResourceState.IN_TRANSIT) && (wit || (!durationWithState.containsKey(WorkResourceState.STARTED) && !durationWithState.containsKey(WorkResourceState.ON_STATION)))) {
					totalDuration += durationWithState.get(WorkResourceState.IN_TRANSIT);
				}
				if (durationWithState.containsKey(WorkResourceState.ON_STATION) && (wit || !durationWithState.containsKey(WorkResourceState.STARTED))) {
					totalDuration += durationWithState.get(WorkResourceState.ON_STATION);
				}
				if (durationWithState.containsKey(WorkResourceState.STARTED)) {
					totalDuration += durationWithState.get(WorkResourceState.STARTED);
				}
				
				// The open interval from the last counted event to the end time counts when the
				// last state is one of the working states counted above.
				if (previousState != null && previousTimeStamp != null && previousTimeStamp.getTime() < workReport.getEndTime().getTime()) {
					if ((previousState == WorkResourceState.IN_TRANSIT && (wit || (!durationWithState.containsKey(WorkResourceState.STARTED) && 
									!durationWithState.containsKey(WorkResourceState.ON_STATION)))) ||
							(previousState == WorkResourceState.ON_STATION && (wit || !durationWithState.containsKey(WorkResourceState.STARTED))) ||			
							previousState == WorkResourceState.STARTED)
					{
						totalDuration += workReport.getEndTime().getTime() - previousTimeStamp.getTime();					
					}
				}
				// If no working time was accumulated, the whole start-to-end span is used.
				if (totalDuration == 0 && workReport.getEndTime() != null && workReport.getStartTime() != null) {
					totalDuration = workReport.getEndTime().getTime() - workReport.getStartTime().getTime();
				}				
			}
				
			// Reached with a pause only when the start time is missing, since the first branch
			// takes every other case with a pause.
			if (pauseDuration != null) {
				workReport.setPauseDuration(pauseDuration);
				totalDuration -= workReport.getPauseDuration() * 60000L;				
			}
			else {
				// The pause is the PAUSED time between events, plus the open interval when the job
				// is still paused at the end.
				Long totalPauseDuration = durationWithState.get(WorkResourceState.PAUSED);
				if (previousState != null && previousTimeStamp != null && previousTimeStamp.getTime() < workReport.getEndTime().getTime()) {
					if (previousState == WorkResourceState.PAUSED) {
						if (totalPauseDuration != null) {
							totalPauseDuration += workReport.getEndTime().getTime() - previousTimeStamp.getTime();
						}
						else {
							totalPauseDuration = workReport.getEndTime().getTime() - previousTimeStamp.getTime();
						}
					}
				}
				
				// In the state-sum path paused time was never added, so only the fixed-start span
				// needs the computed pause subtracted.
				if (workReport.getPauseDuration() == null || totalPauseDuration != null) {
					if (totalPauseDuration != null) {
						workReport.setPauseDuration(roundTimeToPauseDuration(totalPauseDuration, workReport.getGroupId()));
						if (fixedStartTime != null) {
							totalDuration -= workReport.getPauseDuration() * 60000L;
						}
					}
				}
				else {
					// With no paused events, a pause already on the report, from the template or
					// the job, is subtracted.
					totalDuration -= workReport.getPauseDuration() * 60000L;
				}			
			}
			 			
		}
		
		// Zero or negative totals leave durations untouched. Example: 200 min with rounding 30
		// gives a remainder of 20, which is at least 15, so it becomes 210 min, or 3.5 h on an
		// hours item.
		if (totalDuration > 0) {
			if (workReport.getItems() != null && !workReport.getItems().isEmpty()) {
				// Only empty items are filled, a work-hours item first and then any HOURS item, so
				// amounts already entered are not overwritten.
				WorkReportItem manHoursItem = workReport.emptyWorkHoursItem();
				if (manHoursItem == null) {
					manHoursItem = workReport.emptyItemWithUnit(ItemUnit.HOURS);
				}
				if (manHoursItem != null) {
					manHoursItem.setAmount(roundTimeToWorkDuration(totalDuration, workReport.getGroupId()) / 60.0);
				}
			}
			else {
				workReport.setWorkDuration(roundTimeToWorkDuration(totalDuration, workReport.getGroupId()));
			}
		}
		
		
	}
	
	/**
	 * The user's current vehicle is taken only when the report ended less than an hour ago
	 * (3,600,000 ms), the user reports for themselves and no vehicle is set. Otherwise the
	 * resource's vehicle is used, if it has one.
	 */
	private void fillReportWithVehicle(WorkReport workReport, JobResource jobResource, User user) {
		
		if (System.currentTimeMillis() - workReport.getEndTime().getTime() < 3600000 && workReport.getUserId().equals(workReport.getCreatorId()) && 
				workReport.getVehicleId() == null && user.getInVehicleId() != null) {
			workReport.setVehicleId(user.getInVehicleId());
		}
		if (workReport.getVehicleId() == null && jobResource.getVehicleId() != null) {
			workReport.setVehicleId(jobResource.getVehicleId());
		}
	}

	private void fillReportWithDifferentiatedTariff(WorkReport workReport, Job job, User user, Group group) {
		
		// A vehicle on the resource overrides any vehicle chosen earlier.
		if (job.getResource(user) != null && job.getResource(user).getVehicleId() != null) {
			workReport.setVehicleId(job.getResource(user).getVehicleId());
		}

		// Milliseconds indexed by [startedStatus][motionStatus][arrivalDepartureStatus].
		Long[][][] timeInMotion = {{{0L, 0L}, {0L, 0L}}, {{0L, 0L}, {0L, 0L}}};
		
		// 0 = not started
		// 1 = started
		boolean jobStarted;
		int startedStatus;
		if (job.getEvents() != null && job.getEvents().size() != 0 && job.getEvents().get(0).getNewState() != null
				&& job.getEvents().get(0).getNewState().equals(WorkState.STARTED)) {
			jobStarted = true;
			startedStatus = 1;
		} else {
			jobStarted = false;
			startedStatus = 0;
		}

		// 0 = outside
		// 1 = within
		boolean arriveDepartEvent = false;
		Date jobStartTime = null;
		Date markedTimeStamp = null;
		int arrivalDepartureStatus = 0;


		// 0 = stopped
		// 1 = in motion
		boolean stoppedMotionEvent = false;
		int motionStatus = 0;

		// The first pass finds the first STARTED event. From the first ARRIVE/DEPART and
		// IN_MOTION/STOPPED events after it, it infers the status before them: before an ARRIVE
		// the vehicle was outside, before an IN_MOTION it was stopped.
		for (JobEvent event : job.getEvents()) {

			if (jobStartTime == null && event != null && event.getNewState() != null && event.getNewState().equals(WorkState.STARTED)) {
				jobStartTime = event.getEventTimeStamp();
				jobStarted = true;
				startedStatus = 0;
			}

			if (jobStartTime != null) {
				if (!arriveDepartEvent && event != null && event.getType() != null && event.getType().equals(JobEvent.Type.ARRIVE.name())) {
					markedTimeStamp = markedTimeStamp == null ? event.getEventTimeStamp() : null;
					arriveDepartEvent = true;
					arrivalDepartureStatus = 0;
				}
				if (!arriveDepartEvent && event != null && event.getType() != null && event.getType().equals(JobEvent.Type.DEPART.name())) {
					markedTimeStamp = markedTimeStamp == null ? event.getEventTimeStamp() : null;
					arriveDepartEvent = true;
					arrivalDepartureStatus = 1;
				}

				if (!stoppedMotionEvent && event != null && event.getType() != null && event.getType().equals(JobEvent.Type.IN_MOTION.name())) {
					markedTimeStamp = markedTimeStamp == null ? event.getEventTimeStamp() : null;
					stoppedMotionEvent = true;
					motionStatus = 0;
				}
				if (!stoppedMotionEvent && event != null && event.getType() != null && event.getType().equals(JobEvent.Type.STOPPED.name())) {
					markedTimeStamp = markedTimeStamp == null ? event.getEventTimeStamp() : null;
					stoppedMotionEvent = true;
					motionStatus = 1;
				}
			}
		}

		// When this passes, jobStartTime is non-null, because motion events are only noted after a
		// start was found.
		if (!jobStarted || !stoppedMotionEvent) {
			// Invalid data, not possible to figure out time spent stopped + in motion within/outside geofence
			return;
		}

		Date previousEventTimeStamp = null;
		// From the first event at or after the job start, each gap is charged to the bucket for
		// the status in force before the event, and then the event updates the status. Example:
		// STARTED 8:00, IN_MOTION 8:10, ARRIVE 8:40, STOPPED 8:45 gives 10 min stopped outside, 30
		// min moving outside and 5 min moving within.
		for (JobEvent event : job.getEvents()) {

			if (previousEventTimeStamp == null && event != null && event.getEventTimeStamp() != null && jobStartTime.getTime() <= event.getEventTimeStamp().getTime()) {
				previousEventTimeStamp = event.getEventTimeStamp();
			}

			if (previousEventTimeStamp != null) {
				timeInMotion[startedStatus][motionStatus][arrivalDepartureStatus] += (event.getEventTimeStamp().getTime() - previousEventTimeStamp.getTime());

				if (event != null && event.getType() != null && event.getType().equals(JobEvent.Type.ARRIVE.name())) {
					arrivalDepartureStatus = 1;
				}
				if (event != null && event.getType() != null && event.getType().equals(JobEvent.Type.DEPART.name())) {
					arrivalDepartureStatus = 0;
				}

				if (event != null && event.getType() != null && event.getType().equals(JobEvent.Type.IN_MOTION.name())) {
					motionStatus = 1;
				}
				if (event != null && event.getType() != null && event.getType().equals(JobEvent.Type.STOPPED.name())) {
					motionStatus = 0;
				}

				// Any other work-state change counts as not started, so its time falls into
				// buckets that are never written.
				if (event != null && event.getType() != null && event.getNewState() != null && event.getNewState().equals(WorkState.STARTED)) {
					startedStatus = 1;
				} else if (event != null && event.getNewState() != null) {
					startedStatus = 0;
				}

				previousEventTimeStamp = event.getEventTimeStamp();
			}
		}

		// Only time while started is reported, converted from milliseconds to hours.
		if (workReport.getItems() != null && !workReport.getItems().isEmpty()) {

			WorkReportItem timeInMotionWithinGeofenceItem = workReport.getItemByArticleNo(group.getConfiguration().containsKey("time_in_motion_within_geofence") ?
					group.getConfiguration().get("time_in_motion_within_geofence") : "time_in_motion_within_geofence");
			WorkReportItem timeStoppedWithinGeofenceItem = workReport.getItemByArticleNo(group.getConfiguration().containsKey("time_stopped_within_geofence") ?
					group.getConfiguration().get("time_stopped_within_geofence") : "time_stopped_within_geofence");
			WorkReportItem timeInMotionOutsideGeofenceItem = workReport.getItemByArticleNo(group.getConfiguration().containsKey("time_in_motion_outside_geofence") ?
					group.getConfiguration().get("time_in_motion_outside_geofence") : "time_in_motion_outside_geofence");
			WorkReportItem timeStoppedOutsideGeofenceItem = workReport.getItemByArticleNo(group.getConfiguration().containsKey("time_stopped_outside_geofence") ?
					group.getConfiguration().get("time_stopped_outside_geofence") : "time_stopped_outside_geofence");

			if (timeInMotionWithinGeofenceItem != null) {
				timeInMotionWithinGeofenceItem.setAmount(timeInMotion[1][1][1] / 3600000D);
			}
			if (timeStoppedWithinGeofenceItem != null) {
				timeStoppedWithinGeofenceItem.setAmount(timeInMotion[1][0][1] / 3600000D);
			}
			if (timeInMotionOutsideGeofenceItem != null) {
				timeInMotionOutsideGeofenceItem.setAmount(timeInMotion[1][1][0] / 3600000D);
			}
			if (timeStoppedOutsideGeofenceItem != null) {
				timeStoppedOutsideGeofenceItem.setAmount(timeInMotion[1][0][0] / 3600000D);
			}
		}
	}

	/**
	 * Falls back to the non-null work item descriptions, one per line. The result is empty when
	 * none exist, never null.
	 */
	private String descriptionFromJob(Job job) {
		if (job.getDescription() != null && !job.getDescription().isEmpty()) {
			return job.getDescription();
		}		
		else {
			StringBuilder sb = new StringBuilder();
			List<WorkItem> roleWorkItems = job.getWorkItems();
			for (int i = 0; i < roleWorkItems.size(); i++) {
				WorkItem workItem = roleWorkItems.get(i);
				if (workItem.getDescription() != null) {
					if (sb.length() > 0) {
						sb.append("\n");
					}
					sb.append(workItem.getDescription());
				}
			}
			return sb.toString();
		}
	}
	
	/**
	 * Milliseconds are first rounded to whole minutes, then to the group's step (default 30), then
	 * raised to min_work_duration. Example: 200 min with a minimum of 240 gives 240.
	 */
	private int roundTimeToWorkDuration(long millis, Long groupId) {
		int workDurationRounding = 30;		
		int minWorkDuration = 0;
		boolean alwaysRoundUpwards = false;
		
		if (groupId != null) {
			Group group = groupCache.getGroupById(groupId);
			if (group != null) {
				workDurationRounding = group.configurationAsInteger("work_duration_rounding", 30);
				minWorkDuration = group.configurationAsInteger("min_work_duration", 0);
				alwaysRoundUpwards = group.configured("always_round_upwards");
			}			
		}
		int roundedDuration = roundToNearest((int)Math.round(millis / 60000.0), workDurationRounding, alwaysRoundUpwards);
		return roundedDuration >= minWorkDuration ? roundedDuration : minWorkDuration;
	}
	
	/**
	 * The step is pause_duration_rounding, else work_duration_rounding, else 15, always rounding
	 * to nearest. Example: 22 min with step 15 has a remainder of 7, which is at least 15/2 = 7 in
	 * integer division, so it rounds to 30.
	 */
	private int roundTimeToPauseDuration(long millis, Long groupId) {
		int pauseDurationRounding = 15;		
		
		if (groupId != null) {
			Group group = groupCache.getGroupById(groupId);
			if (group != null) {				
				if (group.configured("pause_duration_rounding")) {
					pauseDurationRounding = group.configurationAsInteger("pause_duration_rounding", 15);	
				} else if (group.configured("work_duration_rounding")) {
					pauseDurationRounding = group.configurationAsInteger("work_duration_rounding", 15);
				}							
			}			
		}
		return roundToNearest((int)Math.round(millis / 60000.0), pauseDurationRounding, false);		
	}
	
	/*
	 * roundUpwards means that e g 1 min is rounded up to roundToNearest minutes
	 */
	private static int roundToNearest(int value, int roundToNearest, boolean roundUpwards) {
		
		// A zero or negative step leaves the value unchanged.
		if (roundToNearest <= 0) {
			return value;
		}
		
		int delta = value % roundToNearest;
		
		// Half rounds up, with the half computed by integer division. Step 30: 44 becomes 30, 45
		// becomes 60, and with roundUpwards 31 becomes 60. A negative value has a negative
		// remainder, so it moves toward zero: -10 becomes 0.
		return value + ((roundUpwards && delta > 0) || (delta > 0 && delta >= roundToNearest / 2) ? 
				roundToNearest - delta : -delta);
	}
	
}
