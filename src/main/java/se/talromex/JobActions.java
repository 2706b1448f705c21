/*
 * Static helpers that drive job-related user flows: creating jobs (optionally from a job
 * template), adding forms, notes, items and documents, preparing work-report screens, confirming
 * state changes, accepting or declining assignments, and handling delivery notifications. Most
 * flows build an AlertDialog or choice dialog and, on confirmation, queue the change through the
 * cache objects reached from core.client(), such as queuePutEvent, queuePutItem or queueDelete.
 * Steps that need the network run in doInBackground of a BackgroundTask and continue in its
 * onPostExecute, where the next dialog or callback is started. Callers pass a Runnable or
 * listener, and each method decides on which of its paths that callback runs. The static
 * triggeredNotification flag is the only shared state; it stops the delivery-notification check
 * from opening a second dialog while one is pending.
 */
package se.talromex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.cache.WorkReportSqliteCache;

import se.talromex.common.ItemUnit;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.cache.ArticleCache;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Article;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.Destination;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobCustomForm;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.Notification;
import se.talromex.core.client.entities.Phrase;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.entities.WorkReportItem;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.UnexpectedResponseException;
import se.talromex.util.PriceUtil;
import se.talromex.view.WorkReportItemView;

/**
 * Holds only static members and is used without instances; every flow takes its Activity, Fragment
 * or Context from the caller.
 */
public class JobActions {
    /**
     * Callback for runWithJobTemplate; the id is the chosen job template, or null when the job is
     * to be created without one (empty template cache, the "no template" choice, or continuing
     * after a failed fetch).
     */
    public static interface IdRunnable {
        public void run(Long id);
    }

    /**
     * Asks the server to create the jobs belonging to an order, then refreshes the calling list.
     * listObjectId must be non-null because its class is inspected. A Long becomes its decimal
     * text (42 becomes "42"), a String is passed unchanged, and any other type makes the method do
     * nothing.
     */
    public static void addJobsForOrder(Fragment  fragment, Object listObjectId, int requestCode) {
        String uuid = null;
        if (Long.class.isAssignableFrom(listObjectId.getClass())) {
            uuid = Long.toString((Long)listObjectId);
        } else if (String.class.isAssignableFrom(listObjectId.getClass())) {
            uuid = (String)listObjectId;
        }
        if (uuid != null) {
            final String idOrUuid = uuid;
            // The post runs in doInBackground, where a RestClientException is printed and turned
            // into errorMessage. onPostExecute refreshes the fragment on both outcomes, and the
            // fragment must be a JobsFragment because it is cast.
            new BackgroundTask(fragment.getContext()) {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Application.getCore().client().getJobCache().postJobsForOrder(idOrUuid);
                    } catch (RestClientException e) {
                        e.printStackTrace();
                        errorMessage = ErrorMessages.format(context, R.string.Failed, e, false);
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    ((JobsFragment)fragment).refresh();
                }
            }.execute();
        }
    }

    /**
     * Convenience overload for fragments. The fragment's activity hosts the dialogs and
     * checkTemplates is true, so a stale template cache is refreshed before the job editor opens.
     */
    public static void addJob(Fragment fragment, final JobCache.ListType listType, final Object listObjectId,
                              boolean forceSelectJobTemplate, final int requestCode) {
        addJob(fragment.getActivity(), fragment, listType, listObjectId, forceSelectJobTemplate, true, requestCode);
    }

    /**
     * Opens JobEditActivity for a new job, prefilled with the owner implied by the list the user
     * is looking at. Nothing happens when the core connection, its client or activity is missing.
     * Template handling is left to runWithJobTemplate, and the intent is built inside its
     * callback, so it exists only once a template decision has been made, which can be after a
     * fetch and one or more dialogs.
     */
    public static void addJob(final Activity activity, final Fragment fragment,
                              final JobCache.ListType listType, final Object listObjectId,
                              boolean forceSelectJobTemplate, boolean checkTemplates,
                              final int requestCode) {
        final CoreServiceConnection core = Application.getCore();
        if (core == null || core.client() == null || activity == null) {
            return;
        }
        runWithJobTemplate(activity != null ? activity : fragment.getActivity(), forceSelectJobTemplate, checkTemplates, new IdRunnable() {
            @Override
            public void run(Long templateId) {
                Intent intent = new Intent(activity, JobEditActivity.class);
                Log.d("CDN.jobs", "Add job " + listType + " " + listObjectId);
                User me = core.client().getMe();
                // The extra keys follow the id type: a Long listObjectId fills the "...Id" extras
                // and a String fills the "...Uuid" extras. For MINE the current user's own id or
                // uuid is used, and listObjectId only picks the key family. PROJECT is handled
                // only for String ids; a Long with PROJECT adds no owner extra.
                if (listType != null && listObjectId != null) {
                    if (Long.class.isAssignableFrom(listObjectId.getClass())) {
                        switch (listType) {
                            case USER:
                                intent.putExtra("userId", (Long) listObjectId);
                                break;
                            case MINE:
                                intent.putExtra("userId", me.getId());
                                break;
                            case GROUP:
                                intent.putExtra("groupId", (Long) listObjectId);
                                break;
                            case CUSTOMER:
                                intent.putExtra("customerId", (Long) listObjectId);
                                break;
                            case ORDER:
                                intent.putExtra("orderId", (Long) listObjectId);
                                break;
                            case ASSET:
                                intent.putExtra("assetId", (Long) listObjectId);
                                break;
                        }
                    } else if (String.class.isAssignableFrom(listObjectId.getClass())) {
                        switch (listType) {
                            case USER:
                                intent.putExtra("userUuid", (String) listObjectId);
                                break;
                            case MINE:
                                intent.putExtra("userUuid", me.getUuid());
                                break;
                            case GROUP:
                                intent.putExtra("groupUuid", (String) listObjectId);
                                break;
                            case CUSTOMER:
                                intent.putExtra("customerUuid", (String) listObjectId);
                                break;
                            case ORDER:
                                intent.putExtra("orderUuid", (String) listObjectId);
                                break;
                            case ASSET:
                                intent.putExtra("assetUuid", (String) listObjectId);
                                break;
                            case PROJECT:
                                // Format for project is "{customer UUID} {Project UUID}"
                                String[] parts = ((String) listObjectId).split(" ");
                                intent.putExtra("customerUuid", parts[0]);
                                intent.putExtra("customerProjectUuid", parts[1]);
                        }
                    }
                } else if (listType != null && listType.equals(JobCache.ListType.MINE)) {
                    intent.putExtra("userId", me.getId());
                }
                if (templateId != null) {
                    intent.putExtra("templateId", templateId);
                }
                // Starting through the fragment delivers the result to the fragment's
                // onActivityResult; without a fragment the activity receives it.
                if (fragment != null) {
                    fragment.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivityForResult(intent, requestCode);
                }
            }
        });
    }

    /**
     * Decides which job template to use, then calls runnable with its id or with null. The default
     * template comes from the group cache for the current user's primary group. The cache counts
     * as stale when templates were never fetched (fetch time 0) or the default template is not
     * cached. With checkTemplates set, a stale cache is refreshed first behind a cancelable
     * progress dialog. Otherwise the default is used unless forceSelectJobTemplate is set, a
     * selection dialog is shown when templates exist, and with an empty cache runnable gets null
     * at once.
     */
    public static void runWithJobTemplate(final Context context, boolean forceSelectJobTemplate, boolean checkTemplates, final IdRunnable runnable) {
        final CoreServiceConnection core = Application.getCore();
        if (core == null || core.client() == null || context == null) {
            return;
        }
        Long defaultTemplateId = null;
        // Without a current user there is no default template, so only the fetch time decides
        // whether to refresh.
        if (core.client().getMe() != null) {
            defaultTemplateId = core.client().getGroupCache().getDefaultJobTemplateId(core.client().getMe().getPrimaryGroupId());
        }
        // Example: default template 7 is configured for the primary group and templates were
        // fetched earlier, but 7 is missing from the cache, so needsTemplateFetch is true even
        // though the fetch time is non-zero.
        boolean needsTemplateFetch =
                core.client().getJobCache().getTemplatesFetchTime() == 0L
                || (defaultTemplateId != null && core.client().getJobCache().getTemplateById(defaultTemplateId) == null);
        if (checkTemplates && needsTemplateFetch) {
            Log.d("CDN.jobs", "Add job but need templates");
            new BackgroundTask(context) {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        core.client().getJobCache().fetchTemplates(false);
                    } catch (RestClientException e) {
                        errorMessage = ErrorMessages.format(context, R.string.FailedToFetchTemplates, e, false);
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    if (errorMessage == null) {
                        super.onPostExecute(result);
                        // Re-enters without another template check, so the decision is made on the
                        // refreshed cache.
                        runWithJobTemplate(context, forceSelectJobTemplate, false, runnable);
                    } else {
                        // errorMessage is reset before the base onPostExecute runs, and the
                        // failure is reported through the dialog built here, which offers cancel,
                        // retry or continuing without a template. Cancel ends the flow without
                        // calling runnable.
                        errorMessage = null;
                        super.onPostExecute(result);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.FailedToFetchTemplates);
                        builder.setMessage(R.string.FailedToFetchTemplatesContinueAnyway);
                        builder.setNegativeButton(R.string.Cancel, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setNeutralButton(R.string.TryAgain, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Retrying passes checkTemplates unchanged. This branch is only
                                // reached with it set, so the fetch is attempted again.
                                runWithJobTemplate(context, forceSelectJobTemplate, checkTemplates, runnable);
                            }
                        });
                        builder.setPositiveButton(R.string.ContinueWithoutTemplate, new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Continuing clears checkTemplates, so the decision uses whatever
                                // the cache holds; if it is still empty, runnable receives null.
                                runWithJobTemplate(context, forceSelectJobTemplate, false, runnable);
                            }
                        });
                        builder.show();
                    }
                }
            }.progressDialog(context.getString(R.string.FetchingTemplates)).cancelable().execute();
        } else {
            // Look for default template or show selection dialog, or don't use a template
            if (core != null && core.client() != null && !core.client().getJobCache().getTemplates().isEmpty()) {
                // Without forcing, a configured default skips the dialog: default 7 leads straight
                // to runnable.run(7).
                if (!forceSelectJobTemplate && defaultTemplateId != null) {
                    runnable.run(defaultTemplateId);
                } else {
                    ArrayList<CharSequence> titles = new ArrayList<>();
                    ArrayList<Long> ids = new ArrayList<>();
                    // Only templates with no group, or whose group or one of its descendants
                    // grants the user create_jobs, are offered. Titles and ids are kept in
                    // parallel lists, so position i in one matches position i in the other.
                    for (Job template : core.client().getJobCache().getTemplates()) {
                        if (template.getGroupId() == null || core.client().hasPermissionInGroupOrDescendant(template.getGroupId(), "create_jobs")) {
                            titles.add(template.getTitleExtended());
                            ids.add(template.getId());
                        }
                    }
                    CoreDialogs.selectIdDialog(context, context.getString(R.string.SelectJobTemplate), titles, ids, new CoreDialogs.SelectIdListener() {
                        @Override
                        public void onSelected(Long id) {
                            // The dialog reports a negative id for the "no template" case, and
                            // that is passed on as null.
                            if (id >= 0) {
                                runnable.run(id);
                            } else {
                                // No template selected
                                runnable.run(null);
                            }
                        }
                    }).show();
                }
            } else {
                // No templates in cache
                runnable.run(null);
            }
        }
    }

    /**
     * Lets the user pick a form template valid for the job's group, then opens FormEditActivity
     * with that template and the job's uuid and returns the result to the fragment. With no cached
     * form templates, only a warning is logged.
     */
    public static void addForm(final Fragment fragment, final CoreServiceConnection core, final Job job, final int requestCode) {
        if (!core.client().getCustomFormCache().getTemplates().isEmpty()) {
            selectFormTemplate(fragment.getActivity(), core, job.getGroupId(), new CoreDialogs.SelectIdListener() {
                @Override
                public void onSelected(final Long selectedFormTemplateId) {
                    Intent intent = new Intent(fragment.getActivity(), FormEditActivity.class);
                    intent.putExtra("formTemplateId", selectedFormTemplateId);
                    intent.putExtra("jobUuid", job.getUuid());
                    fragment.startActivityForResult(intent, requestCode);
                }
            });
        } else Log.w("CDN.job", "No form templates in cache");
    }

    /**
     * Shows a selection dialog of cached form templates whose group isEntityGroupValidForGroup
     * accepts for groupId, with title and id lists built in matching order. The listener is handed
     * straight to the dialog, so CoreDialogs.selectIdDialog decides what it receives on a choice
     * or a cancel. With an empty cache no dialog is shown and the listener is not called.
     */
    public static void selectFormTemplate(Activity activity, CoreServiceConnection core, Long groupId, final CoreDialogs.SelectIdListener listener) {
        if (!core.client().getCustomFormCache().getTemplates().isEmpty()) {
            ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
            final ArrayList<Long> ids = new ArrayList<Long>();
            for (CustomForm form : core.client().getCustomFormCache().getTemplates()) {
                if (core.client().getGroupCache().isEntityGroupValidForGroup(form.getGroupId(), groupId)) {
                    titles.add(form.getTitle());
                    ids.add(form.getId());
                }
            }
            CoreDialogs.selectIdDialog(activity, activity.getString(R.string.SelectFormTemplate), titles, ids, listener).show();
        } else Log.w("CDN.job", "No form templates in cache");
    }

    /**
     * Starts a new job note, optionally from a phrase. Phrases whose group is valid for the job's
     * group are offered in a choice dialog with an extra "other" entry. Choosing that entry, or
     * having no matching phrases, opens an empty note editor.
     */
    public static void addJobNote(final Activity activity, final CoreServiceConnection core, final Job job, final Runnable completionHandler) {
        final ArrayList<Phrase> phrases = new ArrayList<Phrase>();
        if (!core.client().getPhraseCache().isEmpty()) {
            for (Phrase phrase : core.client().getPhraseCache().getPhrases()) {
                if (core.client().getGroupCache().isEntityGroupValidForGroup(phrase.getGroupId(), job.getGroupId())) {
                    phrases.add(phrase);
                }
            }
        }
        if (!phrases.isEmpty()) {
            // Keys are the phrase texts, so two phrases with the same content share one entry.
            // That entry keeps the first position but maps to the later index: phrases "A", "B",
            // "A" give A→2, B→1, then the "other" entry →-1.
            LinkedHashMap<CharSequence, Integer> phraseMap = new LinkedHashMap<CharSequence, Integer>();
            for (int i = 0; i < phrases.size(); ++i) {
                phraseMap.put(phrases.get(i).getContent(), i);
            }
            phraseMap.put(activity.getString(R.string.OtherSelection), -1);
            CoreDialogs.choiceDialog(activity, activity.getString(R.string.SelectPhrase), phraseMap, new CoreDialogs.ChoiceListener() {
                @Override
                public void onSelected(int choice) {
                    if (choice < 0) {
                        editJobNote(activity, core, job, null, null, completionHandler);
                    } else {
                        editJobNote(activity, core, job, null, phrases.get(choice), completionHandler);
                    }
                }
            }).show();
        } else {
            editJobNote(activity, core, job, null, null, completionHandler);
        }
    }

    /**
     * Edits an existing note event or creates a new one, prefilling text, discrepancy and internal
     * flags from the event, or else from the phrase. On OK with non-empty text, the event is
     * queued with queuePutEvent and completionHandler runs. Empty text saves nothing and does not
     * run the handler. completionHandler must be non-null because it is called without a check.
     */
    public static void editJobNote(final Activity activity, final CoreServiceConnection core, final Job job, final JobEvent event, final Phrase phrase, final Runnable completionHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Note);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_jobnote, null);
        builder.setView(dialogView);
        final EditText text = (EditText)dialogView.findViewById(R.id.text);
        final CheckBox discrepancy = (CheckBox)dialogView.findViewById(R.id.discrepancy);
        final CheckBox internal = (CheckBox)dialogView.findViewById(R.id.internal);
        if (event != null) {
            text.setText(event.getComment());
            discrepancy.setChecked(event.isDiscrepancy());
            internal.setChecked(event.isInternal());
        } else if (phrase != null) {
            text.setText(phrase.getContent());
            discrepancy.setChecked(phrase.isDiscrepancy());
            internal.setChecked(phrase.isInternal());
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (text.length() > 0) {
                    try {
                        // An existing event is updated in place. Its type is forced to NOTE, while
                        // an author and timestamp that are already set are kept, so editing does
                        // not reassign or re-date the note. New events get the current user and
                        // the current time.
                        JobEvent ev = event != null ? event : new JobEvent();
                        ev.type(JobEvent.Type.NOTE);
                        if (ev.getUserId() == null) {
                            ev.setUserId(core.client().getMe().getId());
                        }
                        ev.setComment(text.getText().toString());
                        ev.setDiscrepancy(discrepancy.isChecked());
                        ev.setInternal(internal.isChecked());
                        if (ev.getEventTimeStamp() == null) {
                            ev.setEventTimeStamp(new Date());
                        }
                        core.client().getJobCache().queuePutEvent(job, ev);
                        completionHandler.run();
                    } catch (RestClientException e) {
                        Toast.makeText(activity, ErrorMessages.format(activity, R.string.Failed, e, false), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogTransition;
        if (phrase == null) {
            // Show the keyboard when the dialog opens unless a phrase was chosen
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dlg.show();
    }

    /**
     * Builds the intent for WorkReportEditActivity for one user on a job. When a suggested state
     * exists, the screen is asked to show state selection with the suggestion as "defaultState".
     * If the user's resource already has a state, that state is also passed as "state". For jobs
     * that are not state tracked, none of these state extras are set.
     */
    public static Intent reportWorkIntent(Context context, Job job, Long userId) {
        Intent intent = new Intent(context, WorkReportEditActivity.class);
        intent.putExtra("jobId", job.getId());
        intent.putExtra("jobUuid", job.getUuid());
        intent.putExtra("userId", userId);

        JobResource resource = job.getResource(userId);
        WorkResourceState state = JobActions.suggestedResourceState(job, resource);
        if (state != null) {
            intent.putExtra("selectState", true);
            if (resource != null && resource.getState() != null) {
                intent.putExtra("state", resource.getState().name());
            }
            intent.putExtra("defaultState", state.name());
        }
        return intent;
    }

    /**
     * Returns null for jobs that are not state tracked. Otherwise the suggestion is FINISHED, with
     * two exceptions. A resource already at or past FINISHED keeps its own state. A long,
     * still-running multi-report job gets DAY_FINISHED, which needs shouldFinishJob to be false, a
     * start time, a duration of 0 or less or above 8*60, and an end time that is either absent or
     * both more than 24 hours (86,400,000 ms) after the start and still in the future.
     */
    public static WorkResourceState suggestedResourceState(Job job, JobResource resource) {
        WorkResourceState state = resource != null ? resource.getState() : null;
        WorkResourceState suggestedState = null;
        if (job.isStateTracked()) {
            suggestedState = WorkResourceState.FINISHED;
            // Comparisons use ordinal(), so they rely on the declaration order of
            // WorkResourceState: any state declared after FINISHED counts as at or beyond it.
            if (state != null && state.ordinal() >= WorkResourceState.FINISHED.ordinal()) {
                suggestedState = state;
            } else if (job.isMultipleReports()
                    && !shouldFinishJob(job)
                    && job.getStartTime() != null
                    && (job.getDuration() <= 0 || job.getDuration() > 8 * 60)
                    && (job.getEndTime() == null || job.getEndTime().getTime() - job.getStartTime().getTime() > 24 * 60 * 60 * 1000)
                    && (job.getEndTime() == null || job.getEndTime().getTime() > System.currentTimeMillis())) {
                // Example: a multi-report job runs from 08:00 on one day to 17:00 two days later,
                // its end is still ahead, its duration is 0 and shouldFinishJob is false. That
                // yields DAY_FINISHED for a resource still below FINISHED.
                suggestedState = WorkResourceState.DAY_FINISHED;
            }
        }
        return suggestedState;
    }

    /**
     * Returns true unless the job is both to be reported and allows multiple reports. For such
     * jobs it is true when an all-day job's end has passed, or when a timed job ends in less than
     * 12 hours (43,200,000 ms), which includes ends already in the past. Otherwise, including a
     * missing end time, it is false. Example: a timed job ending 5 hours from now gives 18,000,000
     * < 43,200,000, so true.
     */
    public static boolean shouldFinishJob(Job job) {
        boolean shouldFinish = true;
        if (job.isToBeReported() && job.isMultipleReports()) {
            if (job.getEndTime() != null && job.isAllDay() && System.currentTimeMillis() > job.getEndTime().getTime()) {
                shouldFinish = true;
            } else if (job.getEndTime() != null && !job.isAllDay() && job.getEndTime().getTime() - System.currentTimeMillis() < 12 * 60 * 60 * 1000) {
                shouldFinish = true;
            } else {
                shouldFinish = false;
            }
        }
        return shouldFinish;
    }

    /**
     * Adds an item by first letting the user pick an article into a fresh WorkReportItem, using
     * the job's price list. It then opens the item editor with that same item object. The choice
     * value the dialog reports is not inspected.
     */
    public static void addItem(final Context context, final CoreServiceConnection core, final Job job, final Runnable completionHandler) {
        final WorkReportItem item = new WorkReportItem();
        Long priceListId = PriceUtil.getPriceListId(core, job);
        WorkReportItemView.selectArticleDialog(context, core, item, job.getGroupId(), true, false, priceListId, new CoreDialogs.ChoiceListener() {
            @Override
            public void onSelected(int choice) {
                addItem(context, core, job, item, completionHandler);
            }
        }).show();

    }

    /**
     * Receives the finished WorkReportItem built by createArticleByBarcode; the implementation
     * decides where it goes.
     */
    public static interface AddItemCommand {
        public void execute(WorkReportItem workReportItem);
    }

    /**
     * Resolves a scanned barcode to an article through lookupBarCode, copies that article into a
     * new item with the job's price list, and opens the item editor. If no article is found, the
     * editor is not opened.
     */
    public static void addItemByBarCode(final Context context, final CoreServiceConnection core, final Job job, String barCode, final Runnable completionHandler) {
        lookupBarCode(context, core, barCode, new SelectArticleListener() {
            @Override
            public void onArticleSelected(Article article) {
                WorkReportItem item = new WorkReportItem();
                Long priceListId = PriceUtil.getPriceListId(core, job);
                article.applyToItem(item, priceListId);
                JobActions.addItem(context, core, job, item, completionHandler);
            }
        });
    }

    /**
     * Turns a scanned barcode from extras into a WorkReportItem for addItemCommand; nothing
     * happens without a "barcode" string. The server search runs in the background, and the
     * results are then filtered to exact matches. No match creates a free-text item described by
     * the barcode, one match is applied directly, and several matches open a selection dialog.
     */
    public static void createArticleByBarcode(final Context context, Bundle extras, final AddItemCommand addItemCommand) {
        final CoreServiceConnection core = Application.getCore();
        if (extras != null && extras.getString("barcode") != null) {
            // getLong returns 0 for a missing key, so an absent priceListId and a zero one both
            // become null.
            final Long priceListId = extras.getLong("priceListId") != 0L ? extras.getLong("priceListId") : null;
            final String barcode = extras.getString("barcode");
            final WorkReportItem item = new WorkReportItem();
            new BackgroundTask(context) {
                // Both fields belong to this task: the search result, and an error text declared
                // here and shown as a toast in onPostExecute.
                List<Article> articles;
                String errorMessage;
                @Override
                protected Void doInBackground(Void... params) {
                    ArticleCache articleCache = core.client().getArticleCache();
                    try {
                        articles = articleCache.searchArticle(barcode);
                    } catch (RestClientException e) {
                        errorMessage = ErrorMessages.format(context, R.string.Failed, e, false);
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    if (errorMessage == null) {
                        List<Article> matchingArticles = new ArrayList<>();
                        for (Article article : articles) {
                            // Only articles equal to the barcode on their barcode list, article
                            // number or EAN are kept, whatever else the search returned.
                            if ((article.getBarCodes() != null && article.getBarCodes().contains(barcode))
                                    || (article.getArticleNo() != null && article.getArticleNo().equals(barcode))
                                    || (article.getEan() != null && article.getEan().equals(barcode))) {
                                matchingArticles.add(article);
                            }
                        }
                        // Example: barcode "123" with no exact match gives an item with
                        // description "123", unit ITEMS and amount 1.
                        if (matchingArticles.isEmpty()) {
                            WorkReportItem workReportItem = new WorkReportItem();
                            workReportItem.setDescription(barcode);
                            workReportItem.setUnit(ItemUnit.ITEMS.name());
                            workReportItem.setAmount(1d);
                            addItemCommand.execute(workReportItem);
                        } else if (matchingArticles.size() == 1) {
                            matchingArticles.get(0).applyToItem(item, priceListId);
                            addItemCommand.execute(item);
                        } else {
                            // Labels are "articleNo description", or just the description when
                            // there is no article number. Identical labels collapse into one entry
                            // for the later article. A negative choice adds nothing.
                            LinkedHashMap<CharSequence, Integer> articleMap = new LinkedHashMap<>();
                            for (int i = 0; i < matchingArticles.size(); ++i) {
                                Article article = matchingArticles.get(i);
                                articleMap.put(((article.getArticleNo() != null) ? (article.getArticleNo() + " ") : "") + article.getDescription(), i);
                            }
                            CoreDialogs.choiceDialog(context, context.getString(R.string.SelectArticle),
                                    articleMap, new CoreDialogs.ChoiceListener() {
                                        @Override
                                        public void onSelected(int choice) {
                                            if (choice >= 0) {
                                                matchingArticles.get(choice).applyToItem(item, priceListId);
                                                addItemCommand.execute(item);
                                            }
                                        }
                                    }).show();
                        }
                    } else {
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }.progressDialog(context.getString(R.string.SearchingForArticle)).cancelable().execute();
        }
    }

    public interface SelectArticleListener {
        void onArticleSelected(Article article);
    }

    /**
     * Finds articles for a barcode and hands one to listener, asking the user when several match.
     * The local article cache is tried first. On a miss the server is asked by barcode and then,
     * if that returns nothing, by article number, behind a cancelable progress dialog. When
     * nothing is found, a message naming the barcode is shown and listener is not called.
     */
    public static void lookupBarCode(final Context context, final CoreServiceConnection core, final String barCode, final SelectArticleListener listener) {
        List<Article> articles = core.client().getArticleCache().findByBarCode(barCode);
        if (articles != null && !articles.isEmpty()) {
            selectMatchingArticles(context, core, articles, listener);
        } else {
            Log.d("CDN.jobActions", "No match - look up article by barcode");
            new BackgroundTask(context) {
                List<Article> articles;
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        articles = core.client().getArticleCache().fetchByBarCode(barCode);
                        if (articles == null || articles.isEmpty()) {
                            articles = core.client().getArticleCache().fetchByArticleNo(barCode);
                        }
                    } catch (UnexpectedResponseException e) {
                        // A 404 counts as "not found" rather than as an error, so the no-match
                        // message follows. It also skips the article-number fetch, because the
                        // exception leaves the try block before that call.
                        if (e.getStatus() != 404) {
                            Log.e("CDN", "Unexpected response fetching article", e);
                            errorMessage = ErrorMessages.format(context, R.string.Failed, e, false);
                        }
                    } catch (RestClientException e) {
                        Log.e("CDN", "Error fetching article", e);
                        errorMessage = ErrorMessages.format(context, R.string.Failed, e, false);
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // When errorMessage is set, this method shows nothing further and listener is
                    // not called.
                    if (errorMessage == null) {
                        if (articles != null && !articles.isEmpty()) {
                            selectMatchingArticles(context, core, articles, listener);
                        } else {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                            // barCode is passed as the first MessageFormat argument of the string
                            // resource.
                            dialogBuilder.setMessage(MessageFormat.format(context.getString(R.string.NoMatchForBarCode), barCode));
                            dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialogBuilder.show();
                        }
                    }
                }
            }.progressDialog(context.getString(R.string.SearchingForArticle)).cancelable().execute();
        }
    }

    /**
     * A single article goes straight to listener with no dialog. Any other count, including zero,
     * opens a choice dialog labelled as in createArticleByBarcode. The choice is used directly as
     * an index into articles, and a null listener just drops the selection.
     */
    public static void selectMatchingArticles(final Context context, final CoreServiceConnection core, final List<Article> articles, final SelectArticleListener listener) {
        if (articles.size() == 1) {
            if (listener != null) {
                listener.onArticleSelected(articles.get(0));
            }
        } else {
            LinkedHashMap<CharSequence, Integer> articleMap = new LinkedHashMap<>();
            for (int i = 0; i < articles.size(); ++i) {
                Article article = articles.get(i);
                articleMap.put(((article.getArticleNo() != null) ? (article.getArticleNo() + " ") : "") + article.getDescription(), i);
            }
            CoreDialogs.choiceDialog(context, context.getString(R.string.SelectArticle),
                    articleMap, new CoreDialogs.ChoiceListener() {
                        @Override
                        public void onSelected(int choice) {
                            if (listener != null) {
                                listener.onArticleSelected(articles.get(choice));
                            }
                        }
                    }).show();
        }
    }

    /**
     * Shows the item editor for one item and, on Save, appends the item to the job and queues it
     * with queuePutItem. An ITEMS unit without an amount starts at 1. Invoicing amounts are
     * editable only when isJobInvoiced is true and the job does not exclude "invoicingAmounts".
     * completionHandler, when given, runs after Save whether or not queuing succeeded; Cancel does
     * not run it.
     */
    public static void addItem(final Context context, final CoreServiceConnection core,
                               final Job job, final WorkReportItem item, final Runnable completionHandler) {
        if (item.getAmount() == null && ItemUnit.ITEMS.name().equals(item.getUnit())) {
            item.setAmount(1d);
        }
        boolean isJobInvoiced = isJobInvoiced(core, job, core.client().getCustomerCache().getByUuid(job.getCustomerUuid()));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.AddItem);
        final WorkReportItemView itemView = new WorkReportItemView(context, core, job, item,
                isJobInvoiced &&
                        (job.getExcludedFields() == null || !job.getExcludedFields().contains("invoicingAmounts")), false, false);
        itemView.setForJob(true);
        builder.setView(itemView);
        builder.setNegativeButton(R.string.Cancel, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UiUtils.hideSoftKeyboard(context, itemView);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.Save, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    itemView.commitChanges();
                    // The job's item list is created on demand, so the new item can be appended to
                    // a job that had no items yet.
                    if (job.getItems() == null) {
                        job.setItems(new ArrayList<>());
                    }
                    job.getItems().add(item);
                    core.client().getJobCache().queuePutItem(job, item);
                } catch (RestClientException e) {
                    // On a queue failure the item is taken out of the job again, so the local list
                    // does not show an item that was never queued.
                    job.getItems().remove(item);
                    Toast.makeText(context, ErrorMessages.format(context, R.string.Failed, e, false), Toast.LENGTH_LONG).show();
                }
                UiUtils.hideSoftKeyboard(context, itemView);
                dialog.dismiss();
                if (completionHandler != null) {
                    completionHandler.run();
                }
            }
        });
        AlertDialog dlg = builder.create();
        // The keyboard opens at once unless the unit is HOURS.
        if (!ItemUnit.HOURS.name().equals(item.getUnit())) {
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dlg.show();
        // focus is called after show, once the view belongs to the displayed dialog.
        itemView.focus();
    }

    /**
     * Returns false unless the job is to be invoiced. Such a job counts as invoiced when it has no
     * customer uuid or the customer is unknown. Otherwise it counts only when the customer is
     * invoiced and the job has no project, the project is not found on the customer, or the
     * project itself is invoiced. Example: an invoiced customer with a non-invoiced project gives
     * false.
     */
    public static boolean isJobInvoiced(CoreServiceConnection core, Job job, Customer customer) {
        boolean isJobInvoiced = false;
        if (job.isToBeInvoiced()) {
            if (job.getCustomerUuid() == null || customer == null) {
                isJobInvoiced = true;
            } else if (customer.isInvoiced()) {
                if (job.getCustomerProjectUuid() == null
                        || (customer.getProjectByUuid(job.getCustomerProjectUuid()) == null
                        || customer.getProjectByUuid(job.getCustomerProjectUuid()).isInvoiced())) {
                    isJobInvoiced = true;
                }
            }
        }
        return isJobInvoiced;
    }

    /**
     * Edits a document's description and internal flag in a dialog and queues the change with
     * queueSave. An empty description is stored as null. document must be non-null for OK to save,
     * because it is written without a check. completionHandler is optional and runs only after a
     * successful queue.
     */
    public static void editDocument(final Activity activity, final CoreServiceConnection core, final Document document, final Runnable completionHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.AddJobNote);
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_document, null);
        builder.setView(dialogView);
        final EditText text = (EditText)dialogView.findViewById(R.id.text);
        final CheckBox internal = (CheckBox)dialogView.findViewById(R.id.internal);
        if (document != null) {
            text.setText(document.getDescription());
            internal.setChecked(document.isInternal());
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    if (text != null && text.length() != 0) {
                        document.setDescription(text.getText().toString());
                    } else {
                        document.setDescription(null);
                    }
                    document.setInternal(internal.isChecked());
                    core.client().getDocumentCache().queueSave(document);
                    if (completionHandler != null) {
                        completionHandler.run();
                    }
                } catch (RestClientException e) {
                    Toast.makeText(activity, ErrorMessages.format(activity, R.string.Failed, e, false), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        AlertDialog dlg = builder.create();
        dlg.getWindow().getAttributes().windowAnimations = R.style.FadeDialogTransition;
        // Unlike the note editor, this dialog opens the keyboard in every case, since there is no
        // phrase prefill.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dlg.show();
    }

    /**
     * Queues closing the job with the invoice remark. When the work report cache is the SQLite
     * implementation, each locally stored report of the job is marked CLOSED and merged back, so
     * local data matches the closed job. If queueCloseJob throws, the exception reaches the caller
     * and no report is touched.
     */
    public static void closeJob(CoreServiceConnection core, final Job job, final String invoiceRemark) throws RestClientException {
        core.client().getJobCache().queueCloseJob(job, invoiceRemark);
        if (core.client().getWorkReportCache() != null && core.client().getWorkReportCache() instanceof WorkReportSqliteCache) {
            WorkReportSqliteCache sqliteWorkReportCache = (WorkReportSqliteCache)core.client().getWorkReportCache();
            List<WorkReport> reports = sqliteWorkReportCache.findByJob(job);
            for (WorkReport report : reports) {
                report.setJobState(WorkState.CLOSED);
                sqliteWorkReportCache.merge(report);
            }
        }
    }

    /**
     * Runs completion to apply a state change, after a confirmation dialog where the situation
     * calls for one. Prompts are considered only when at most one resource is below FINISHED. With
     * more, or in any case no dialog branch catches, completion runs at once. Choosing Neither or
     * Back in a dialog drops the change without running completion.
     */
    public static void confirmStateChange(final Activity activity, final CoreServiceConnection core, final Job job,
                                          final WorkResourceState state, final Runnable completion) {
        // Counts resources below FINISHED; a null resource list counts as zero. Each resource must
        // have a state, since getState() is dereferenced.
        int unjustifiedState = 0;
        if (job.getResources() != null) {
            for (JobResource resource : job.getResources()) {
                if (resource.getState().ordinal() < WorkResourceState.FINISHED.ordinal()) {
                    ++unjustifiedState;
                }
            }
        }
        boolean unlimitedCapacity = false;
        if (job.getGroupId() != null) {
            Group group = core.client().getGroupCache().getGroupById(job.getGroupId());
            if (group != null) {
                // A group configured with "no_schedule" turns off the cancel-and-add-resource
                // prompt.
                unlimitedCapacity = group.configured("no_schedule");
            }
        }
        User me = core.client().getMe();
        // Dispatch rights come either from being the creator of a job with no group, or from the
        // service's "dispatch" permission for the job's group.
        boolean hasDispatchPermission =
                (job.getGroupId() == null && me != null && me.getId().equals(job.getCreatorId()))
                        || (core.service().hasGroupPermission(job.getGroupId(), "dispatch"));
        if (unjustifiedState <= 1) {
            // A target state at or past FINISHED on an unplanned job created within the last 15
            // minutes (900,000 ms), and not already CANCELED, offers deleting the job instead.
            // Example: an unplanned job created 10 minutes ago gets this prompt.
            if (state.ordinal() >= WorkResourceState.FINISHED.ordinal()
                    && core.client().getJobCache().isJobUnplanned(job)
                    && (job.getCreationTimeStamp() != null
                    && System.currentTimeMillis() - job.getCreationTimeStamp().getTime() <= 15 * 60 * 1000)
                    && job.getState() != WorkState.CANCELED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.ShortUnplannedJobTitle);
                builder.setMessage(WorkResourceState.FINISHED.equals(state) ?
                        R.string.ShortUnplannedJobFinishMessage : R.string.ShortUnplannedJobCancelMessage);
                builder.setNegativeButton(R.string.Neither, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(R.string.Delete, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Delete requires the work report cache to be the SQLite
                            // implementation, because it is cast without a check. The user's
                            // latest report is deleted only if it is unfinished. Then the job is
                            // deleted and, if it was the current job, cleared as such.
                            WorkReportSqliteCache sqliteCache = (WorkReportSqliteCache) core.client().getWorkReportCache();
                            WorkReport report = sqliteCache.getLatestByJobAndUser(job, me.getId());
                            if (report != null && !report.isFinished()) {
                                core.client().getWorkReportCache().queueDelete(report.getUuid());
                            }
                            core.client().getJobCache().queueDelete(job.getUuid());
                            if (job.equals(core.client().getJobCache().getCurrentJob())) {
                                core.service().setCurrentJob(null);
                            }
                            // Job is deleted, so completion is not run
                        } catch (RestClientException e) {
                            Log.e("CDN.jobs", "Failed to delete job", e);
                            Toast.makeText(activity, ErrorMessages.format(activity, R.string.Failed, e, false), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                builder.setPositiveButton(WorkResourceState.FINISHED.equals(state) ? R.string.FinishJob : R.string.CancelJob, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completion.run();
                    }
                });
                builder.show();
                return;
            } else if (state == WorkResourceState.FINISHED) {
                // A form counts as unfinished unless its state is exactly "COMPLETE", and
                // job.getForms() must be non-null. Example: 3 of 5 work items left and no open
                // forms give the "items remaining" text with arguments 3 and 5, followed by the
                // "are you sure" line.
                int unfinishedForms = 0;
                List<JobCustomForm> jobForms = job.getForms();
                for (JobCustomForm form : jobForms) {
                    if (form.getFormState() == null || !form.getFormState().equals("COMPLETE")) {
                        ++unfinishedForms;
                    }
                }
                int totalWorkItems = job.totalWorkItemsCount();
                int doneWorkItems = job.doneWorkItemsCount();
                int remainingWorkItems = totalWorkItems - doneWorkItems;
                if (remainingWorkItems > 0 || unfinishedForms > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.JobStateFinished);
                    String warningMessage = "";
                    if (remainingWorkItems == 1) {
                        warningMessage += activity.getString(R.string.JobFinishedOneWorkItemRemaining) + "\n";
                    } else if (remainingWorkItems >= 2) {
                        warningMessage += MessageFormat.format(activity.getString(R.string.JobFinishedWorkItemsRemaining), remainingWorkItems, totalWorkItems) + "\n";
                    }
                    if (unfinishedForms == 1) {
                        warningMessage += activity.getString(R.string.JobFinishedOneFormIncomplete) + "\n";
                    } else if (unfinishedForms >= 2) {
                        warningMessage += MessageFormat.format(activity.getString(R.string.JobFinishedFormsIncomplete), unfinishedForms, jobForms.size()) + "\n";
                    }
                    warningMessage += activity.getString(R.string.AreYouSure);
                    builder.setMessage(warningMessage);
                    builder.setNegativeButton(R.string.Back, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.JobIsFinished, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            completion.run();
                        }
                    });
                    builder.show();
                    return;
                }
            } else if (state == WorkResourceState.CANCELED
                    && (hasDispatchPermission || job.isSelfScheduled())
                    && !unlimitedCapacity) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.JobStateCanceled);
                builder.setMessage(R.string.JobCanceledAddResource);
                builder.setNegativeButton(R.string.Back, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(R.string.MoreWorkNeeded, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // MoreWorkNeeded queues an extra resource before completion runs. If
                            // queuing fails, the error is printed and completion is skipped.
                            core.client().getJobCache().queueAddResource(job);
                            completion.run();
                        } catch (RestClientException e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setPositiveButton(R.string.JobIsCanceled, new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completion.run();
                    }
                });
                builder.show();
                return;
            }
        }
        completion.run();
    }

    /**
     * Accepts an assignment on the server behind a cancelable progress dialog, then updates the
     * local job. A 404 or 406 means the job is no longer assigned to the user, and other
     * unexpected responses also end in the "cannot be accepted" dialog. Other client errors go to
     * errorMessage. completion, when given, runs after every outcome.
     */
    public static void acceptAssignment(final Activity activity, final CoreServiceConnection core, final Job job, final Runnable completion) {
        new BackgroundTask(activity) {
            String failMessage = null;
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    core.client().getJobCache().acceptAssignment(job);
                } catch (UnexpectedResponseException e) {
                    if (e.getStatus() == 404 || e.getStatus() == 406) {
                        failMessage = activity.getString(R.string.JobNoLongerAssigned);
                    } else {
                        failMessage = ErrorMessages.format(activity, null, e, true);
                    }
                } catch (RestClientException e) {
                    Log.e("CDN.jobs", "Failed to accept job", e);
                    errorMessage = ErrorMessages.format(activity, null, e, false);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (failMessage != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.JobCannotBeAccepted);
                    builder.setMessage(failMessage);
                    builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else if (errorMessage == null) {
                    // Only on success: the user's resource becomes ACCEPTED, and when the user is
                    // the job's only resource the whole job becomes SCHEDULED.
                    job.getResource(core.client().getMe()).setState(WorkResourceState.ACCEPTED);
                    if (job.getResources().size() == 1) {
                        job.setState(WorkState.SCHEDULED);
                    }
                }
                if (completion != null) {
                    completion.run();
                }
            }
        }.progressDialog(activity.getString(R.string.PleaseWait)).cancelable().execute();
    }

    /**
     * Queues a decline of the assignment and, if the job was the service's current job, clears it.
     * completion runs after a successful queue; a RestClientException is only logged and
     * completion is skipped.
     */
    public static void declineAssignment(final Activity activity, final CoreServiceConnection core, final Job job, final Runnable completion) {
        // Decline job
        try {
            core.client().getJobCache().queueDeclineAssignment(job);
            // Clear current job if it is the declined job
            if (core.service() != null && core.client().getJobCache().getCurrentJob() != null && job.equals(core.client().getJobCache().getCurrentJob())) {
                core.service().setCurrentJob(null);
            }
            if (completion != null) {
                completion.run();
            }
        } catch (RestClientException e) {
            Log.e("CDN.jobs", "Failed to decline job", e);
        }
    }

    /**
     * Opens WorkReportEditActivity in report mode for the job. When the host is a
     * JobViewPagerActivity whose my-report fragment holds a report with unsaved changes, that
     * report is passed as "myReport" so the edits carry over. The activity, not the fragment,
     * starts the screen, so the result goes to the activity's onActivityResult.
     */
    public static void reportWorkWithJobResourceState(final Fragment fragment, CoreServiceConnection core,
                                                      WorkResourceState suggestedState, Job job,
                                                      int requestCode, boolean stopWorkTimer) {
        Intent intent = new Intent(fragment.getActivity(), WorkReportEditActivity.class);
        if (fragment.getActivity() instanceof JobViewPagerActivity &&
                ((JobViewPagerActivity) fragment.getActivity()).getJobViewPagerFragment().getMyReportFragment() != null) {
            WorkReport myReport = ((JobViewPagerActivity) fragment.getActivity()).getJobViewPagerFragment().getMyReportFragment().getReport();
            if (myReport != null && ((JobViewPagerActivity) fragment.getActivity()).getJobViewPagerFragment().getMyReportFragment().isDirty()) {
                intent.putExtra("myReport", myReport);
            }
        }
        // With stopWorkTimer the current time is stored as "updateEndTime"; otherwise the extra is
        // present with a null value.
        intent.putExtra("updateEndTime", stopWorkTimer ? new Date() : null);
        intent.putExtra("reportMode", true);
        intent.putExtra("jobUuid", job.getUuid());
        if (suggestedState != null) {
            intent.putExtra("selectState", true);
            intent.putExtra("defaultState", suggestedState.toString());
        }
        if (job.getWorkReportTemplateId() != null) {
            intent.putExtra("templateId", job.getWorkReportTemplateId());
        }
        fragment.getActivity().startActivityForResult(intent, requestCode);
    }



    /**
     * Set while a delivery-notification dialog is open, and cleared when a choice is made or the
     * dialog is cancelled. While it is set, checkForDeliveryNotifications returns at once. Being
     * static, it is shared by all activities in the process.
     */
    private static boolean triggeredNotification = false;//Prevent from triggering multiple dialogs of the same notification
    /**
     * Entry point for delivery notifications after a job state change. It acts only for jobs that
     * send delivery notifications and have destinations, and only for the states "IN_TRANSIT" or
     * "STARTED"; state must be non-null. runnable is passed along and runs only after the user
     * answers a shown dialog, so it does not run when no dialog appears.
     */
    public static void checkForDeliveryNotifications(Activity activity, CoreServiceConnection coreService, String state, Job job, Runnable runnable) {
        if (triggeredNotification) return;
        if (job != null && job.isSendDeliveryNotification() && job.getDestinations() != null && !job.getDestinations().isEmpty()) {
            if (state.equals("IN_TRANSIT") || state.equals("STARTED")) {
                tryFetchIfNoTriggeredByUserId(activity, coreService, job, state, runnable);
            }
        }
    }

    private static void tryFetchIfNoTriggeredByUserId(Activity activity, final CoreServiceConnection core, final Job job,
                                                      final String state, final Runnable completion) {
        // When any destination's notification lacks its triggered time, triggering user or sent
        // time, the job is fetched once from the server so the check uses fresh notification data.
        // A failed fetch is logged and the local job is used instead.
        final Long jobId = job.getId();
        new BackgroundTask(activity) {
            Job fetched;
            @Override
            protected Void doInBackground(Void... unused) {
                try {
                    for (Destination destination : job.getDestinations()) {
                        if (destination.getNotification() != null) {
                            Notification notification = destination.getNotification();
                            if (notification.getTriggeredTimeStamp() == null || notification.getTriggeredByUserId() == null || notification.getSentTimeStamp() == null) {
                                fetched = core.client().getJobCache().fetch(jobId);
                                break;
                            }
                        }
                    }
                } catch (RestClientException e) {
                    Logger.getLogger(JobActions.class.getName()).log(Level.WARNING, context.getString(R.string.Failed), e);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Job reloadedJob = fetched != null ? fetched : job;
                triggerDeliveryNotificationAlertIfApplicable(activity, core, reloadedJob, state, completion);
            }
        }.execute();
    }

    /**
     * Picks the first destination whose notification applies to state and shows the dialog for it.
     * With one destination, a notification is skipped when cancelled or when its send-on state
     * differs from the job's current state. With several destinations, it is skipped when
     * cancelled, already sent or not yet triggered. In both cases the send-on state's text must
     * equal state.
     */
    private static void triggerDeliveryNotificationAlertIfApplicable(Activity activity, CoreServiceConnection core, Job job,
                                                                     String state, Runnable completion) {
        Destination destinationWithNotification = null;
        for (Destination destination : job.getDestinations()) {
            Notification notification = destination.getNotification();
            if (notification != null) {
                if (job.getDestinations().size() == 1) {
                    if (notification.isCancelled() || !notification.getSendOnState().equals(job.getState())) {
                        continue;
                    }
                } else if (notification.isCancelled() || notification.getSentTimeStamp() != null || notification.getTriggeredTimeStamp() == null) {
                    continue;
                }
                WorkState sendOnState = notification.getSendOnState();
                // Example: a single destination whose notification has send-on state STARTED, on a
                // job that is now STARTED, with state "STARTED", is chosen.
                if (sendOnState != null && sendOnState.toString().equals(state)) {
                    destinationWithNotification = destination;
                    break;
                }
            }
        }

        if (destinationWithNotification != null) {
            showDeliveryNotificationDialog(activity, core, job, destinationWithNotification.getNotification(), completion);
        }
    }

    /**
     * Overload for callers holding a Context. The context must be an Activity, because it is cast.
     */
    static public void showDeliveryNotificationDialog(Context context, final CoreServiceConnection core, final Job job, final Notification notification, final Runnable completion) {
        showDeliveryNotificationDialog((Activity) context, core, job, notification, completion);
    }

    /**
     * When the dialog is shown, triggeredNotification is set. Both selection callbacks and the
     * cancel listener clear it before calling selectDeliveryNotificationOption, which runs
     * completion. Cancel passes a null core, so nothing is sent or cancelled on the server.
     */
    static public void showDeliveryNotificationDialog(final Activity activity, final CoreServiceConnection core, final Job job, final Notification notification, final Runnable completion) {
        // The dialog appears only for the user who triggered the notification. For anyone else
        // this method does nothing and completion is not run. A notification without a
        // triggering user id is treated the same way.
        if (notification.getTriggeredByUserId() != null
                && notification.getTriggeredByUserId().longValue() == core.client().getMe().getId().longValue()) {
            triggeredNotification = true;

            final AlertDialog dialog = CoreDialogs.deliveryNotificationDialog(activity, core.service(), job, notification, new CoreDialogs.SelectDeliveryNotificationOptionListener() {
                @Override
                public void onSelect(int reason) {
                    triggeredNotification = false;
                    // The one-argument callback delegates with no manually estimated arrival time.
                    onSelect(reason, null);
                }

                @Override
                public void onSelect(int reason, Date manuallyEstimatedArrivalTime) {
                    triggeredNotification = false;
                    selectDeliveryNotificationOption(core, reason, manuallyEstimatedArrivalTime, notification, completion);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    triggeredNotification = false;
                    selectDeliveryNotificationOption(null, -1, null, completion);
                }
            }).create();
            // The buttons exist only once the dialog is shown, so the neutral and negative buttons
            // are greyed in the show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.GRAY);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
                }
            });
            dialog.show();
        }
    }

    /**
     * Overload without a manually estimated arrival time; the cancel path uses it with a null
     * core.
     */
    private static void selectDeliveryNotificationOption(CoreServiceConnection core, int option, Notification notification, Runnable completion) {
        selectDeliveryNotificationOption(core, option, null, notification, completion);
    }

    /**
     * With a null core nothing is queued. With a core, option 1 queues a DELETE on the
     * notification-cancel resource and option 0 queues a POST on the send resource, both keyed by
     * the notification uuid; other values queue nothing. completion runs in every case and must be
     * non-null. Queue failures are only printed.
     */
    private static void selectDeliveryNotificationOption(CoreServiceConnection core, int option, Date manuallyEstArrival,
                                                         Notification notification, Runnable completion) {
        if (core != null) {
            // 1 cancels the notification, 0 sends it
            switch (option) {
                case 1:
                    try {
                        core.client().getRestClient().resource("core/notification/cancel").queryParam("id", notification.getUuid()).queueDelete();
                    } catch (RestClientException e) {
                        e.printStackTrace();
                    }
                    break;
                case 0:
                    try {
                        RestResource restResource = core.client().getRestClient().resource("core/notification/send");
                        restResource.queryParam("id", notification.getUuid());
                        if (manuallyEstArrival != null) {
                            // The manual estimate is sent as epoch milliseconds from
                            // Date.getTime().
                            restResource.queryParam("manuallyEstimatedArrivalTime", manuallyEstArrival.getTime());
                        }
                        restResource.queuePost();
                    } catch (RestClientException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
        completion.run();
    }
}
