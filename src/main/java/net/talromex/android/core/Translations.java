/*
 * Turns domain enum values and event-type strings into localized, user-facing labels by looking up
 * Android string resources through a Context. Every method is static and keeps no state, so calls
 * can come in any order. Each method first returns "(no context)" when the Context is null, then
 * handles a null value, then maps the value to a resource string. Enum-based methods use a switch
 * with a fixed placeholder for unlisted constants, while the string-based event-type methods
 * compare against enum names and return the raw string when nothing matches. jobEventTitle builds
 * on jobResourceState, jobState and jobEventType, plus CoreFormatting.userNameOrMe, to compose one
 * line of text per event.
 */
package net.talromex.android.core;

import android.content.Context;

import net.talromex.android.lib.core.R;
import se.talromex.common.AssetState;
import se.talromex.common.Priority;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.RouteEvent;

/**
 * Holds no fields, only static lookups, so a label always depends only on the arguments and the
 * Context's current resources and locale.
 */
public class Translations {

    /**
     * @return Short description for user
     */
    public static String formState(Context context, CustomForm.State state) {
        // Checked before anything else because every later branch calls context.getString, which
        // would throw a NullPointerException on a null Context.
        if (context == null) {
            return "(no context)";
        }
        // A null state gives "???", while an unlisted constant gives "?" in the default branch, so
        // the two cases stay distinguishable on screen.
        if (state == null) {
            return "???";
        }
        switch (state) {
            case DRAFT:
                return context.getString(R.string.FormStateDraft);
            case STARTED:
                return context.getString(R.string.FormStateStarted);
            case PUBLISHED:
                return context.getString(R.string.FormStatePublished);
            case COMPLETE:
                return context.getString(R.string.FormStateCompleted);
            case SIGNED_OFF:
                return context.getString(R.string.FormStateSignedOff);
            // Reached only by a CustomForm.State constant not listed above; a constant added to
            // that enum shows "?" until a case is added here.
            default:
                return "?";
        }
    }

    /**
     * Neither jobEvent nor its type is null-checked: getType().equals is called directly, so both
     * must be non-null; job is dereferenced only on the resource-action path when a new resource
     * state and a target user id are both present.
     */
    public static String jobEventTitle(Context context, JobEvent jobEvent, Job job, CoreClient coreClient) {
        if (context == null) {
            return "(no context)";
        }
        // Starts empty and each branch appends to it, so the result is never null once the Context
        // check passes.
        String title = "";
        // The event type is a String, so it is compared with the enum constant's name; for example
        // type "RESOURCE_ACTION", new resource state ACCEPTED and a target user whose resource
        // shortName is "AB" gives "AB: " followed by the JobStateAccepted text.
        if (jobEvent.getType().equals(JobEvent.Type.RESOURCE_ACTION.name())) {
            if (jobEvent.getNewResourceState() != null) {
                // No target user id gives a "???" prefix; a user id with no matching resource on
                // the job, or a resource without a shortName, gives "?" instead, so the two
                // failures read differently.
                if (jobEvent.getToUserId() != null) {
                    JobResource resource = job.getResource(jobEvent.getToUserId());
                    title += (resource != null && resource.shortName() != null) ? resource.shortName() : "?";
                } else {
                    title += "???";
                }
                title += ": ";
                // Delegates to jobResourceState, so the state part follows that method's null and
                // default handling.
                title += jobResourceState(context, jobEvent.getNewResourceState());
            } else {
                // Without a new resource state there is no user and state to show, so only the
                // generic label for the type is used.
                title += jobEventType(context, jobEvent.getType());
            }
        } else if (jobEvent.getType().equals(JobEvent.Type.STATE_OVERRIDE.name())) {
            if (jobEvent.getNewState() != null) {
                title += jobState(context, jobEvent.getNewState());
            } else {
                // Falls back to the type label when the override carries no new state.
                title += jobEventType(context, jobEvent.getType());
            }
        } else {
            // Every other type shows its label from jobEventType, which returns the raw type
            // string when it is unknown.
            title += jobEventType(context, jobEvent.getType());
            // When a target user id is present, ": " and the text CoreFormatting.userNameOrMe
            // returns for that id are appended; for example an ASSIGN event with a target user
            // gives the JobEventTypeAssign text, ": " and that name, and without a user id only
            // the label remains.
            title += ((jobEvent.getToUserId() != null) ? ": " + CoreFormatting.userNameOrMe(jobEvent.getToUserId(), context, coreClient) : "");
        }
        return title;
    }

    /**
     * Compares the type string against JobEvent.Type names one by one, using exact, case-sensitive
     * equality; the first match returns its resource text.
     */
    public static String jobEventType(Context context, String type) {
        if (context == null) {
            return "(no context)";
        }
        // A null type gives "(null)" rather than throwing, since every comparison below calls
        // type.equals.
        if (type == null) {
            return "(null)";
        }
        if (type.equals(JobEvent.Type.ASSIGN.name())) {
            return context.getString(R.string.JobEventTypeAssign);
        } else if (type.equals(JobEvent.Type.CREATE.name())) {
            return context.getString(R.string.JobEventTypeCreate);
        } else if (type.equals(JobEvent.Type.NOTE.name())) {
            return context.getString(R.string.JobEventTypeNote);
        } else if (type.equals(JobEvent.Type.SCHEDULE.name())) {
            return context.getString(R.string.JobEventTypeSchedule);
        } else if (type.equals(JobEvent.Type.STATE_OVERRIDE.name())) {
            return context.getString(R.string.JobEventTypeStateOverride);
        } else if (type.equals(JobEvent.Type.UNASSIGN.name())) {
            return context.getString(R.string.JobEventTypeUnassign);
        } else if (type.equals(JobEvent.Type.UNSCHEDULE.name())) {
            return context.getString(R.string.JobEventTypeUnschedule);
        } else if (type.equals(JobEvent.Type.UPDATE.name())) {
            return context.getString(R.string.JobEventTypeUpdate);
        } else if (type.equals(JobEvent.Type.CLOSE.name())) {
            return context.getString(R.string.JobEventTypeClose);
        } else if (type.equals(JobEvent.Type.REPORT.name())) {
            return context.getString(R.string.JobEventTypeReport);
        } else if (type.equals(JobEvent.Type.REPORT_UPDATE.name())) {
            return context.getString(R.string.JobEventTypeReportUpdate);
        } else if (type.equals(JobEvent.Type.RESOURCE_ACTION.name())) {
            return context.getString(R.string.JobEventTypeResourceAction);
        } else if (type.equals(JobEvent.Type.PUBLISH.name())) {
            return context.getString(R.string.JobEventTypePublish);
        } else if (type.equals(JobEvent.Type.UNPUBLISH.name())) {
            return context.getString(R.string.JobEventTypeUnpublish);
        } else if (type.equals(JobEvent.Type.INVOICE.name())) {
            return context.getString(R.string.JobEventTypeInvoice);
        } else if (type.equals(JobEvent.Type.SIGN.name())) {
            return context.getString(R.string.JobEventTypeSign);
        } else if (type.equals(JobEvent.Type.WORKITEM_DONE.name())) {
            return context.getString(R.string.JobEventTypeWorkItemDone);
        } else if (type.equals(JobEvent.Type.WORKITEM_NOTDONE.name())) {
            return context.getString(R.string.JobEventTypeWorkItemNotDone);
        } else if (type.equals(JobEvent.Type.ACCEPT.name())) {
            return context.getString(R.string.JobEventTypeAccept);
        } else if (type.equals(JobEvent.Type.DECLINE.name())) {
            return context.getString(R.string.JobEventTypeDecline);
        } else if (type.equals(JobEvent.Type.SHARE.name())) {
            return context.getString(R.string.JobEventTypeShare);
        } else if (type.equals(JobEvent.Type.ADD_RESOURCE.name())) {
            return context.getString(R.string.JobEventTypeAddResource);
        } else if (type.equals(JobEvent.Type.DELETE_RESOURCE.name())) {
            return context.getString(R.string.JobEventTypeDeleteResource);
        } else if (type.equals(JobEvent.Type.BROADCAST.name())) {
            return context.getString(R.string.JobEventTypeBroadcast);
        } else if (type.equals(JobEvent.Type.SEND_SCHEDULE.name())) {
            return context.getString(R.string.JobEventTypeSendSchedule);
        } else if (type.equals(JobEvent.Type.CONFIRM_DISCREPANCY.name())) {
            return context.getString(R.string.JobEventTypeConfirmDiscrepancy);
        } else if (type.equals(JobEvent.Type.SCHEDULE_VEHICLE.name())) {
            return context.getString(R.string.JobEventTypeScheduleVehicle);
        } else if (type.equals(JobEvent.Type.UNSCHEDULE_VEHICLE.name())) {
            return context.getString(R.string.JobEventTypeUnscheduleVehicle);
        } else if (type.equals(JobEvent.Type.ATTACH_FORM.name())) {
            return context.getString(R.string.JobEventTypeAttachForm);
        } else if (type.equals(JobEvent.Type.DETACH_FORM.name())) {
            return context.getString(R.string.JobEventTypeDetachForm);
        } else if (type.equals(JobEvent.Type.COMPLETE_FORM.name())) {
            return context.getString(R.string.JobEventTypeCompleteForm);
        } else if (type.equals(JobEvent.Type.SHARE_FORM.name())) {
            return context.getString(R.string.JobEventTypeShareForm);
        } else if (type.equals(JobEvent.Type.ARRIVE.name())) {
            return context.getString(R.string.JobEventTypeArrive);
        } else if (type.equals(JobEvent.Type.DEPART.name())) {
            return context.getString(R.string.JobEventTypeDepart);
        } else if (type.equals(JobEvent.Type.UPDATE_ITEMS.name())) {
            return context.getString(R.string.JobEventUpdateItems);
        } else if (type.equals(JobEvent.Type.UPDATE_DOCUMENTS.name())) {
            return context.getString(R.string.JobEventUpdateDocuments);
        } else if (type.equals(JobEvent.Type.ASSIGN_ASSET.name())) {
            return context.getString(R.string.AssignAsset);
        } else if (type.equals(JobEvent.Type.UNASSIGN_ASSET.name())) {
            return context.getString(R.string.UnassignAsset);
        }
        // An unmatched string is returned unchanged, so a type with no branch is still shown, just
        // untranslated.
        return type;
    }

    /**
     * Maps RouteEvent.Type names to the same JobEventType resources that jobEventType uses, so
     * editing one of those strings changes both job and route event labels; only thirteen names
     * are handled here.
     */
    public static String routeEventType(Context context, String type) {
        if (context == null) {
            return "(no context)";
        }
        // Same null rule as jobEventType: "(null)" instead of a NullPointerException from
        // type.equals.
        if (type == null) {
            return "(null)";
        }
        if (type.equals(RouteEvent.Type.ASSIGN.name())) {
            return context.getString(R.string.JobEventTypeAssign);
        } else if (type.equals(RouteEvent.Type.CREATE.name())) {
            return context.getString(R.string.JobEventTypeCreate);
        } else if (type.equals(RouteEvent.Type.NOTE.name())) {
            return context.getString(R.string.JobEventTypeNote);
        } else if (type.equals(RouteEvent.Type.SCHEDULE.name())) {
            return context.getString(R.string.JobEventTypeSchedule);
        } else if (type.equals(RouteEvent.Type.STATE_OVERRIDE.name())) {
            return context.getString(R.string.JobEventTypeStateOverride);
        } else if (type.equals(RouteEvent.Type.UNASSIGN.name())) {
            return context.getString(R.string.JobEventTypeUnassign);
        } else if (type.equals(RouteEvent.Type.UNSCHEDULE.name())) {
            return context.getString(R.string.JobEventTypeUnschedule);
        } else if (type.equals(RouteEvent.Type.UPDATE.name())) {
            return context.getString(R.string.JobEventTypeUpdate);
        } else if (type.equals(RouteEvent.Type.RESOURCE_ACTION.name())) {
            return context.getString(R.string.JobEventTypeResourceAction);
        } else if (type.equals(RouteEvent.Type.PUBLISH.name())) {
            return context.getString(R.string.JobEventTypePublish);
        } else if (type.equals(RouteEvent.Type.UNPUBLISH.name())) {
            return context.getString(R.string.JobEventTypeUnpublish);
        } else if (type.equals(RouteEvent.Type.ACCEPT.name())) {
            return context.getString(R.string.JobEventTypeAccept);
        } else if (type.equals(RouteEvent.Type.DECLINE.name())) {
            return context.getString(R.string.JobEventTypeDecline);
        }
        // A route event type not listed above, even one that jobEventType handles, is returned as
        // its raw name.
        return type;
    }

    /**
     * Labels a WorkResourceState using the JobState resources that jobState also uses, so shared
     * states such as ASSIGNED or FINISHED read the same for a resource and for a job;
     * jobEventTitle calls it for resource actions.
     */
    public static String jobResourceState(Context context, WorkResourceState state) {
        if (context == null) {
            return "(no context)";
        }
        // Null gives "(null)", which jobEventTitle would place after the resource name.
        if (state == null) {
            return "(null)";
        }
        switch (state) {
            case UNASSIGNED:
                return context.getString(R.string.JobStateUnassigned);
            case DECLINED:
                return context.getString(R.string.JobStateDeclined);
            case ASSIGNED:
                return context.getString(R.string.JobStateAssigned);
            case SCHEDULED:
                return context.getString(R.string.JobStateScheduled);
            case ACCEPTED:
                return context.getString(R.string.JobStateAccepted);
            case INACTIVE:
                return context.getString(R.string.JobStateInactive);
            case IN_TRANSIT:
                return context.getString(R.string.JobStateInTransit);
            case ON_STATION:
                return context.getString(R.string.JobStateOnStation);
            case STARTED:
                return context.getString(R.string.JobStateStarted);
            case PAUSED:
                return context.getString(R.string.JobStatePaused);
            case DAY_FINISHED:
                return context.getString(R.string.JobStateDayFinished);
            case FINISHED:
                return context.getString(R.string.JobStateFinished);
            case CANCELED:
                return context.getString(R.string.JobStateCanceled);
            // Reached only by a WorkResourceState constant without a case above.
            default:
                return "???";
        }
    }

    /**
     * Labels a WorkState; jobEventTitle calls it for state overrides, and it shares most resource
     * keys with jobResourceState, while DRAFT, PUBLISHED and CLOSED have no counterpart there.
     */
    public static String jobState(Context context, WorkState state) {
        if (context == null) {
            return "(no context)";
        }
        // Null gives "(null)", matching jobResourceState rather than the NoneSelection text that
        // the order, asset and priority methods use.
        if (state == null) {
            return "(null)";
        }
        switch (state) {
            case DRAFT:
                return context.getString(R.string.JobStateDraft);
            case PUBLISHED:
                return context.getString(R.string.JobStatePublished);
            case ASSIGNED:
                return context.getString(R.string.JobStateAssigned);
            case SCHEDULED:
                return context.getString(R.string.JobStateScheduled);
            case IN_TRANSIT:
                return context.getString(R.string.JobStateInTransit);
            case ON_STATION:
                return context.getString(R.string.JobStateOnStation);
            case STARTED:
                return context.getString(R.string.JobStateStarted);
            case PAUSED:
                return context.getString(R.string.JobStatePaused);
            case DAY_FINISHED:
                return context.getString(R.string.JobStateDayFinished);
            case FINISHED:
                return context.getString(R.string.JobStateFinished);
            case CANCELED:
                return context.getString(R.string.JobStateCanceled);
            case CLOSED:
                return context.getString(R.string.JobStateClosed);
            // Reached only by a WorkState constant without a case above.
            default:
                return "???";
        }
    }

    /**
     * Labels a JobOrder.State with the JobOrderState resources, which are separate from the
     * job-state resources above.
     */
    public static String jobOrderState(Context context, JobOrder.State state) {
        if (context == null) {
            return "(no context)";
        }
        // Unlike the job and resource state methods, a null state shows the NoneSelection text, so
        // an unset order state reads the same as an empty choice.
        if (state == null) {
            return context.getString(R.string.NoneSelection);
        }
        switch (state) {
            case DRAFT:
                return context.getString(R.string.JobOrderStateDraft);
            case INACTIVE:
                return context.getString(R.string.JobOrderStateInactive);
            case PENDING:
                return context.getString(R.string.JobOrderStatePending);
            case CONFIRMED:
                return context.getString(R.string.JobOrderStateConfirmed);
            case PUBLISHED:
                return context.getString(R.string.JobOrderStatePublished);
            case SCHEDULED:
                return context.getString(R.string.JobOrderStateScheduled);
            case ACTIVE:
                return context.getString(R.string.JobOrderStateActive);
            case DELIVERED:
                return context.getString(R.string.JobOrderStateDelivered);
            case CANCELED:
                return context.getString(R.string.JobOrderStateCanceled);
            // Reached only by a JobOrder.State constant without a case above.
            default:
                return "???";
        }
    }

    /**
     * Labels an AssetState, with the same NoneSelection handling of null as jobOrderState.
     */
    public static String assetState(Context context, AssetState state) {
        if (context == null) {
            return "(no context)";
        }
        if (state == null) {
            return context.getString(R.string.NoneSelection);
        }
        switch (state) {
            case DRAFT:
                return context.getString(R.string.AssetStateDraft);
            case PROCURED:
                return context.getString(R.string.AssetStateProcured);
            case PREPARATION:
                return context.getString(R.string.AssetStatePreparation);
            case REPAIR:
                return context.getString(R.string.AssetStateRepair);
            case AVAILABLE:
                return context.getString(R.string.AssetStateAvailable);
            case RESERVED:
                return context.getString(R.string.AssetStateReserved);
            case PROVISIONING:
                return context.getString(R.string.AssetStateProvisioning);
            case IN_USE:
                return context.getString(R.string.AssetStateInUse);
            case UNPROVISIONING:
                return context.getString(R.string.AssetStateUnprovisioning);
            case OUT_OF_ORDER:
                return context.getString(R.string.AssetStateOutOfOrder);
            case DISCARDED:
                return context.getString(R.string.AssetStateDiscarded);
            // Reached only by an AssetState constant without a case above.
            default:
                return "???";
        }
    }

    /**
     * Labels a Priority from lowest to emergency; null gives the NoneSelection text, as in
     * jobOrderState and assetState.
     */
    public static String jobPriority(Context context, Priority priority) {
        if (context == null) {
            return "(no context)";
        }
        if (priority == null) {
            return context.getString(R.string.NoneSelection);
        }
        switch (priority) {
            case LOWEST:
                return context.getString(R.string.Lowest);
            case LOW:
                return context.getString(R.string.Low);
            case NORMAL:
                return context.getString(R.string.Normal);
            case HIGH:
                return context.getString(R.string.High);
            case URGENT:
                return context.getString(R.string.Urgent);
            case EMERGENCY:
                return context.getString(R.string.Emergency);
            // Reached only by a Priority constant without a case above.
            default:
                return "???";
        }
    }
}
