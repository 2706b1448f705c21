/*
 * Static helpers that build Android dialogs for text, duration, date and time input, and for
 * picking places, assets, users, vehicles, groups, priorities, activities and workflow states. The
 * input, duration, date and time helpers show their dialog at once, while most pickers return an
 * AlertDialog.Builder that the caller must create or show. Pickers fill their lists from caches
 * reached through coreService.getCoreClient() and keep labels and values in parallel lists or
 * maps, so the tapped row index maps straight to the value passed to a nested listener interface.
 * Two-stage pickers reopen themselves with the chosen category, and the date and time dialogs
 * share one static timestamp to filter repeated callbacks.
 */
package net.talromex.android.core;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Paint;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.DbUtils;
import net.talromex.android.core.cache.AssetSqliteCache;
import net.talromex.android.lib.core.R;

import se.talromex.common.ActivityType;
import se.talromex.common.AssetState;
import se.talromex.common.Priority;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.entities.Activity;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.AssetType;
import se.talromex.core.client.entities.Category;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.core.client.entities.JobSpecification;
import se.talromex.core.client.entities.Notification;
import se.talromex.core.client.entities.Place;
import se.talromex.core.client.entities.Route;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.restclient.RestClientException;

/**
 * All members are static; the only shared mutable state is the pick timestamp used by the date and
 * time dialogs.
 */
public class CoreDialogs {

    /**
     * One shared listener that opens a view's registered context menu on an ordinary tap, so a
     * single instance can be attached to any number of views.
     */
    public static View.OnClickListener showContextMenuOnClickListener = new View.OnClickListener() {
       
        @Override
        public void onClick(View v) {
            v.showContextMenu();
        }
    };
    
    /**
     * Resolves the title and the optional hint from resources and delegates; a null hintResource
     * leaves the field without a hint.
     */
    public static AlertDialog showInputDialog(final Context context, int titleResource, final Integer hintResource, final String text, final Integer inputType, final InputDialogListener listener) {

        return showInputDialog(context, context.getString(titleResource), hintResource != null ? context.getString(hintResource) : null, text, inputType, listener);
    }
    
    /**
     * Shows a single-line text dialog at once and returns it; the typed text reaches the listener
     * from the OK button or the keyboard's Go action, and Cancel closes it without calling the
     * listener, so listener must not be null.
     */
    public static AlertDialog showInputDialog(final Context context, String title, final String hint, final String text, final Integer inputType, final InputDialogListener listener) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);

        final EditText input = new EditText(context);

        // With no inputType the field takes plain text that starts each sentence in capitals.
        if (inputType != null) {
            input.setInputType(inputType);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        if (hint != null) {
            input.setHint(hint);
        }
        // Prefilled text gets its caret at the end, so typing appends instead of replacing or
        // inserting at the start.
        if (text != null) {
            input.setText(text);
            input.setSelection(text.length(), text.length());
        }
        // Asks the soft keyboard for a Go key; the editor-action listener below treats that key as
        // OK.
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        alertDialogBuilder.setView(input);

        // The builder's positive button closes the dialog by itself after this handler, so only
        // the text needs to be passed on.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onOK(input.getText().toString());
            }
        });
        // Cancel only dismisses; the listener gets no callback, so callers cannot tell a cancel
        // from the dialog never being answered.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // Create the alert dialog and show it
        final AlertDialog dialog = alertDialogBuilder.show();

        // Added after show() because it needs the dialog's window; when the field gains focus the
        // soft keyboard is forced visible so the user can type without tapping again.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });      
        
        // The Go key submits the same text as OK, but here the dialog has to be dismissed by hand
        // because no button press closes it; returning false for any other action leaves it to the
        // default handling.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
               if (actionId == EditorInfo.IME_ACTION_GO) {
                  
                  listener.onOK(input.getText().toString());
                  dialog.dismiss();
                  return true;
               }
               return false;
            }
         });
        
        return dialog;
    }

    /**
     * Resource-id variant of the multi-line dialog; the hint id may be null.
     */
    public static AlertDialog showMultiLineInputDialog(final Context context, int titleResource, final Integer hintResource, final String text, final Integer inputType, final InputDialogListener listener) {

        return showMultiLineInputDialog(context, context.getString(titleResource), hintResource != null ? context.getString(hintResource) : null, text, inputType, listener);
    }
    
    /**
     * Same as the single-line dialog except that the field wraps onto several lines, there is no
     * Go-key submit and no Cancel button, so only OK reports text and back or an outside touch
     * closes it silently.
     */
    public static AlertDialog showMultiLineInputDialog(final Context context, String title, final String hint, final String text, final Integer inputType, final InputDialogListener listener) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);

        final EditText input = new EditText(context);

        if (inputType != null) {
            input.setInputType(inputType);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        if (hint != null) {
            input.setHint(hint);
        }
        if (text != null) {
            input.setText(text);
            input.setSelection(text.length(), text.length());
        }
        // Applied after the input type so the field keeps accepting line breaks whatever inputType
        // was passed.
        input.setSingleLine(false);
        alertDialogBuilder.setView(input);

        // As in the single-line variant, the builder closes the dialog after this handler runs.
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onOK(input.getText().toString());
            }
        });

        // Create the alert dialog and show it
        final AlertDialog dialog = alertDialogBuilder.show();

        // Forces the soft keyboard visible when the field gains focus, using the window of the
        // dialog that was just shown.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });       
        
        return dialog;
    }

    /**
     * Resolves the title from resources and delegates to the String-title version.
     */
    public static Dialog showDurationPickDialog(Context context, int titleResource, int minutes, int minuteStep, DurationDialogListener listener) {
        
        return showDurationPickDialog(context, context.getString(titleResource), minutes, minuteStep, listener);
    }
    
    /**
     * Shows an hours picker and a minutes picker whose entries step by minuteStep, and reports the
     * total in minutes. For example minutes 135 with step 15 opens on 2 hours and the "15" entry,
     * and OK returns 2*60 + 1*15 = 135.
     */
    public static Dialog showDurationPickDialog(Context context, String title, int minutes, int minuteStep, DurationDialogListener listener) {
        // A zero step would make the label loop below never advance, so it is treated as 1, giving
        // one entry per minute.
        if (minuteStep == 0) minuteStep = 1;
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.dialog_durationpick, null);
        
        builder.setView(dialogView);
        builder.setTitle(title);
        builder.setCancelable(true);
 
        final NumberPicker hours = dialogView.findViewById(R.id.hour);
        // Hours run from 0 to 99 with no wrap-around, so scrolling stops at the ends instead of
        // jumping from 99 to 0.
        hours.setMinValue(0);
        hours.setMaxValue(99);
        int hour = minutes / 60;
        hours.setValue(hour);
        hours.setWrapSelectorWheel(false);
        
        // The picker's inner text field is found by search so that typing an hour brings up a
        // numeric keyboard; if none is found the keyboard stays as it is.
        EditText editText = findEditText(hours);
        if (editText != null) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        
        final NumberPicker mins = dialogView.findViewById(R.id.mins);
        ArrayList<String> minutesStrings = new ArrayList<>();
        // Builds one label per step within the hour; for step 15 that is "0", "15", "30", "45",
        // and for step 7 it is "0", "7", ... "56", nine entries.
        for (int i = 0; i<60; i+=minuteStep) {
            minutesStrings.add(Integer.toString(i));
        }
        // A step of 60 or more leaves only "0", so the minutes picker and its header are hidden
        // and OK reports whole hours only.
        if (minutesStrings.size() == 1) {
            mins.setValue(0);
            mins.setVisibility(View.GONE);
            dialogView.findViewById(R.id.mins_header).setVisibility(View.GONE);
        } else {
            // The labels are set before the range so the maximum never exceeds the label count;
            // each picker value is an index into the labels, not a minute count.
            mins.setDisplayedValues(minutesStrings.toArray(new String[]{}));
            mins.setMinValue(0);
            mins.setMaxValue(minutesStrings.size()-1);
            // Picks the label index for the minutes left over after whole hours, rounding down to
            // a step: 140 minutes with step 15 gives (140-120)/15 = 1, showing "15", so OK would
            // report 135.
            mins.setValue(((minutes-hour*60)/minuteStep));
            mins.setWrapSelectorWheel(false);
            editText = findEditText(mins);
            if (editText != null) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }
        // minuteStep is reassigned above, so a final copy is needed for the anonymous OK handler
        // to capture it.
        final int finalMinuteStep = minuteStep;
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing focus makes each picker commit text typed into its field, so getValue()
                // reads what the user typed and not the last scrolled value.
                hours.clearFocus();
                mins.clearFocus();
                // The minutes picker value is a label index, so it is multiplied back by the step;
                // with the picker hidden its value is 0 and adds nothing.
                listener.onOK(hours.getValue()*60+mins.getValue()*finalMinuteStep);
            }
        });
 
        // A null listener on Cancel just closes the dialog, so no callback is made.
        builder.setNegativeButton(android.R.string.cancel, null);
        
        return builder.show();
    }

    /**
     * Depth-first search of a view tree for the first EditText, used to reach the text field
     * inside a NumberPicker; it goes into child groups before later siblings and returns null when
     * the tree has none.
     */
    private static EditText findEditText(ViewGroup group) {
        EditText result = null;
        int count = group.getChildCount();
        View view;
        for (int i=0; i<count; i++) {
            view = group.getChildAt(i);
            if (view instanceof ViewGroup) {
                result = findEditText((ViewGroup) view);
                if (result != null) {
                    return result;
                }
            } else if (view instanceof EditText) {
                return (EditText)view;
            }
        }
        return result;
    }
    /**
     * Time of the last accepted date/time pick or press of the clear button, shared by both
     * dialogs; a set callback within 100 ms of it is ignored.
     */
    private static long lastDateTimePickTimstamp = 0;
    
    /**
     * Shows a date picker opened on date (today when null) and reports the chosen day at local
     * midnight with includeTime false; when clearResource is given, a neutral button labelled with
     * it reports a null date.
     */
    public static Dialog showDatePickDialog(Context context, Integer titleResource, final Integer clearResource, Date date, final DateDialogListener listener) {

        final Calendar calendar = Calendar.getInstance();
        // A null date only chooses where the picker opens; it never reaches the listener.
        if (date == null) {
            date = new Date();
        }
        calendar.setTime(date);

        // Create a new instance of DatePickerDialog and return it
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The Calendar is captured and changed in place, so its time zone and any fields not set
        // here come from the starting date.
        Dialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            
            @Override
            public void onDateSet(DatePicker datePicker, int i, int i2, int i3) {

                // Only when a clear button exists, a set callback arriving within 100 ms of the
                // last recorded pick or clear is dropped, so pressing clear yields just the null
                // report and a repeated set callback is reported once.
                if (clearResource != null) {
                    if (System.currentTimeMillis() - lastDateTimePickTimstamp < 100) {
                        return;
                    }
                    lastDateTimePickTimstamp = System.currentTimeMillis();
                }
                calendar.set(Calendar.YEAR,i);
                calendar.set(Calendar.MONTH,i2);
                calendar.set(Calendar.DAY_OF_MONTH,i3);
                // Time-of-day fields are zeroed, so picking 5 March gives 5 March 00:00:00.000
                // local time whatever time the starting date had.
                calendar.set(Calendar.HOUR_OF_DAY,0);
                calendar.set(Calendar.MINUTE,0);
                calendar.set(Calendar.SECOND,0);
                calendar.set(Calendar.MILLISECOND,0);
                if (listener != null) listener.onOK(calendar.getTime(),false);
            }
        }, year, month, day);
        
        // The clear button reuses the neutral slot of the dialog, whose default close still
        // happens after this handler.
        if (clearResource != null) {
            ((DatePickerDialog)datePickerDialog).setButton(DatePickerDialog.BUTTON_NEUTRAL, context.getString(clearResource), new DialogInterface.OnClickListener() {
 
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  // Stamps the time before calling back so that a set callback straight after it
                  // falls inside the 100 ms window.
                  lastDateTimePickTimstamp = System.currentTimeMillis();
                  if (listener != null) listener.onOK(null,false);
              }
            });
        }
        
        // Without a title id the picker keeps its default header.
        if (titleResource != null) {
            datePickerDialog.setTitle(titleResource);
        }
        
        datePickerDialog.show();

        return datePickerDialog;
    }
    
    /**
     * Shows a time picker opened on date (now when null) in the device's 12- or 24-hour format and
     * reports the result with includeTime true; an optional neutral button reports null the same
     * way as the date dialog.
     */
    public static Dialog showTimePickDialog(Context context, Integer titleResource, final Integer clearResource, Date date, final DateDialogListener listener) {

        final Calendar calendar = Calendar.getInstance();
        if (date == null) {
            date = new Date();
        }
        calendar.setTime(date);

        // Create a new instance of TimePickerDialog and return it
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        Dialog timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i2) {
                // The same 100 ms filter as the date dialog, using the shared timestamp, so
                // clearing in either dialog mutes the other's set callback for that window too.
                if (clearResource != null) {
                    if (System.currentTimeMillis() - lastDateTimePickTimstamp < 100) {
                        return;
                    }
                    lastDateTimePickTimstamp = System.currentTimeMillis();
                }
                // Only hour and minute change, so the result keeps the day of the given date (or
                // today); picking 14:30 from 5 March 09:12:47 gives 5 March 14:30:00.000.
                calendar.set(Calendar.HOUR_OF_DAY,i);
                calendar.set(Calendar.MINUTE,i2);
                calendar.set(Calendar.SECOND,0);
                calendar.set(Calendar.MILLISECOND,0);
                if (listener != null) listener.onOK(calendar.getTime(),true);
            }
        }, hour, minute, DateFormat.is24HourFormat(context));
        
        if (clearResource != null) {
            ((TimePickerDialog)timePickerDialog).setButton(TimePickerDialog.BUTTON_NEUTRAL, context.getString(clearResource), new DialogInterface.OnClickListener() {
 
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  lastDateTimePickTimstamp = System.currentTimeMillis();
                  if (listener != null) listener.onOK(null,true);
              }
            });
        }
        
        if(titleResource != null) {
            timePickerDialog.setTitle(titleResource);
        }
        
        timePickerDialog.show();
        return timePickerDialog;
    }

    /**
     * Returns the index of the entry in values nearest to minutes, or -1 for an empty array; when
     * alwaysIncluded is given and at least as near, it returns 0, which suggests that value sits
     * first in the caller's list.
     */
    public static int closestIndex(int minutes, Integer[] values, Integer alwaysIncluded) {

        int minDiff = Integer.MAX_VALUE;
        int index = -1;
        int diff;
        
        for (int i = 0; i<values.length; i++) {
            diff = Math.abs(minutes-values[i]);
            // Using <= lets a later entry win a tie: for minutes 20 and values {10, 30} both are
            // 10 away and index 1 is returned.
            if (diff <= minDiff) {
                minDiff = diff;
                index = i;
            }
        }
        // Example: minutes 20, values {0, 15, 30} picks index 1 (diff 5); with alwaysIncluded 18
        // (diff 2 <= 5) the result becomes 0. With an empty array and alwaysIncluded set, the
        // result is 0, not -1.
        if (alwaysIncluded != null && Math.abs(minutes - alwaysIncluded) <= minDiff) {
            index = 0;
        }
        
        return index;
    }
    
    /**
     * Resolves the message from resources and, when given, the title; a null titleResId produces a
     * dialog with no title.
     */
    public static AlertDialog.Builder yesNoDialog(Context context, Integer titleResId, int messageResId, DialogInterface.OnClickListener yesClickListener) {
        
        return yesNoDialog(context, titleResId != null ? context.getString(titleResId) : null, context.getString(messageResId), yesClickListener);
    }
    
    /**
     * This overload unboxes titleResId straight into getString, so the title id must be non-null
     * here.
     */
    public static AlertDialog.Builder yesNoDialog(Context context, Integer titleResId, String message, DialogInterface.OnClickListener yesClickListener) {
        
        return yesNoDialog(context, context.getString(titleResId), message, yesClickListener);
    }
    
    /**
     * Delegates with no No-button listener, so pressing No only closes the dialog.
     */
    public static AlertDialog.Builder yesNoDialog(Context context, String title, String message, DialogInterface.OnClickListener yesClickListener) {
        
        return yesNoDialog(context, title, message, yesClickListener, null);
    }
    
    /**
     * Returns an unshown builder with Yes and No buttons; a null listener on either button just
     * closes the dialog.
     */
    public static AlertDialog.Builder yesNoDialog(Context context, String title, String message, DialogInterface.OnClickListener yesClickListener, DialogInterface.OnClickListener noClickListener) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(R.string.yes, yesClickListener);
        builder.setNegativeButton(R.string.no, noClickListener);
        
        return builder;
    }
    
    /**
     * Two-stage place picker: with no categoryId it lists categories plus sentinel rows and
     * reopens itself with the chosen id; with a categoryId it lists the matching places and hands
     * the chosen place id to listener.
     */
    public static AlertDialog.Builder selectPlaceDialog(final Context context, final CoreService coreService, final Long categoryId, final SelectIdListener listener) {

        if (categoryId == null) {
            
            final ArrayList<CharSequence> categoryOptions = new ArrayList<>();
            final ArrayList<Long> categoryIds = new ArrayList<>();
            
            // -3 = my location, -1 = no category, -2 = all categories
            if (coreService.isLocationEnabled()) {
                // My Location is offered first, and only when the service reports location as
                // enabled; picking it skips the second stage.
                categoryOptions.add(context.getString(R.string.MyLocation));
                categoryIds.add(-3L);
            }
            for (Category category : coreService.getCoreClient().getCategoryCache().getCategories()) {
                categoryOptions.add(category.getName());
                categoryIds.add(category.getId());
            }
            // None (-1) and All (-2) always come last, after the cached categories in cache order.
            categoryOptions.add(context.getString(R.string.NoneSelection));
            categoryIds.add(-1L);
            categoryOptions.add(context.getString(R.string.AllSelection));
            categoryIds.add(-2L);
            
            return selectIdDialog(context, context.getString(R.string.Category), categoryOptions, categoryIds, new SelectIdListener() {
                
                @Override
                public void onSelected(Long id) {
                    // The sentinel -3 goes straight to the caller; every other id, including -1
                    // and -2, opens the place stage via show() on the returned builder.
                    if (id == -3L) {
                        listener.onSelected(id);
                    } else {
                        selectPlaceDialog(context, coreService, id, listener).show();
                    }
                }
            });
        } else {
            // Places are listed in place-cache order with their ids in a parallel list, so row
            // index i maps to placeIds.get(i).
            final ArrayList<CharSequence> placeOptions = new ArrayList<>();
            final ArrayList<Long> placeIds = new ArrayList<>();
            
            for (Place place : coreService.getCoreClient().getPlaceCache().getPlaces()) {
                // -2 keeps every place, a real id keeps places in that category, and -1 keeps
                // places with no category; with categoryId 7 only places whose category id equals
                // 7 appear.
                if ((
                        (categoryId == -2L 
                        || (place.getCategoryId() != null && categoryId.equals(place.getCategoryId()))
                        || (categoryId == -1L && place.getCategoryId() == null)
                        ))) {
                    placeOptions.add(place.getName());
                    placeIds.add(place.getId());
                }
            }
            return selectIdDialog(context, context.getString(R.string.Place), placeOptions, placeIds, listener);
        }
    }
    
    /**
     * Like selectPlaceDialog, but the first stage can also list asset types that have located
     * assets, and the second stage then lists those assets instead of places; groupId limits which
     * asset types and assets appear and is passed along when the dialog reopens.
     */
    public static AlertDialog.Builder selectPlaceOrAssetDialog(final Context context, final CoreService coreService, final Long categoryId, final Long groupId, final String title, final SelectIdListener listener) {

        if (categoryId == null) {
            
            final ArrayList<CharSequence> categoryOptions = new ArrayList<>();
            final ArrayList<Long> categoryIds = new ArrayList<>();
            
            // -3 = my location, -1 = no category, -2 = all categories
            if (coreService.isLocationEnabled()) {
                categoryOptions.add(context.getString(R.string.MyLocation));
                categoryIds.add(-3L);
            }
            for (Category category : coreService.getCoreClient().getCategoryCache().getCategories()) {
                categoryOptions.add(category.getName());
                categoryIds.add(category.getId());
            }
            // A null or unknown groupId gives a null group, which counts as not configured below.
            Group group = coreService.getCoreClient().getGroupCache().getGroupById(groupId);

            // Asset types are offered only to users with the view_assets permission, and not at
            // all when the group is configured with geofence_from_asset_location.
            if (coreService.hasPermission("view_assets") && (group == null || !group.configured("geofence_from_asset_location"))) {
                AssetSqliteCache assetCache = (AssetSqliteCache)coreService.getCoreClient().getAssetCache();
                Cursor cursor = assetCache.getTypesWithLocationCursor();
                if (cursor.moveToFirst()) {
                    do {
                        // Rows whose group is not valid for groupId, and rows with no _id, are
                        // skipped; type ids share the same list as category ids.
                        if (coreService.getCoreClient().getGroupCache().isEntityGroupValidForGroup(DbUtils.getLongOrNull(cursor, "groupId"), groupId) && DbUtils.getLongOrNull(cursor, "_id") != null) {
                            categoryOptions.add(cursor.getString(cursor.getColumnIndex("assetTypeName")));
                            categoryIds.add(DbUtils.getLongOrNull(cursor, "_id"));
                        }
                    } while (cursor.moveToNext());
                }
                // The cursor is closed once it has been read through so the database resources are
                // released before the dialog is built.
                cursor.close();
            }
            
            categoryOptions.add(context.getString(R.string.NoneSelection));
            categoryIds.add(-1L);
            categoryOptions.add(context.getString(R.string.AllSelection));
            categoryIds.add(-2L);
            
            return selectIdDialog(context, context.getString(R.string.Category), categoryOptions, categoryIds, new SelectIdListener() {
                
                @Override
                public void onSelected(Long id) {
                    if (id == -3L) {
                        listener.onSelected(id);
                    } else {
                        // Reopens with the chosen category, sentinel or asset type id, keeping
                        // groupId, title and the caller's listener.
                        selectPlaceOrAssetDialog(context, coreService, id, groupId, title, listener).show();
                    }
                }
            });
        }
        
        // Reached only with a non-null categoryId. A known category id or the -1/-2 sentinels
        // select places; any other id is treated as an asset type id, so if an asset type shared
        // its id with a category, the category lookup would win.
        if (coreService.getCoreClient().getCategoryCache().getCategoryById(categoryId) != null || categoryId == -2L || categoryId == -1L) {
            
            final ArrayList<CharSequence> placeOptions = new ArrayList<>();
            final ArrayList<Long> placeIds = new ArrayList<>();
            
            for (Place place : coreService.getCoreClient().getPlaceCache().getPlaces()) {
                if ((
                        (categoryId == -2L 
                        || (place.getCategoryId() != null && categoryId.equals(place.getCategoryId()))
                        || (categoryId == -1L && place.getCategoryId() == null)
                        ))) {
                    placeOptions.add(place.getName());
                    placeIds.add(place.getId());
                }
            }
                        
            return selectIdDialog(context, context.getString(R.string.Place), placeOptions, placeIds, listener);
        } else {
            
            // categoryId is an asset type id here
            final ArrayList<CharSequence> assetOptions = new ArrayList<>();
            // Assets are gathered in cursor order with their ids in a parallel list for
            // selectIdDialog.
            final ArrayList<Long> assetIds = new ArrayList<>();
            
            AssetSqliteCache assetCache = (AssetSqliteCache)coreService.getCoreClient().getAssetCache();
            ArrayList<AssetState> assetStates = new ArrayList<>();
            // Only assets in the IN_USE state are queried.
            assetStates.add(AssetState.IN_USE);
            
            AssetType type = coreService.getCoreClient().getAssetCache().getTypeById(categoryId);

            // Limits the query to assets with both latitude and longitude, and to the type's uuid
            // when the type is found; with no matching type, every located in-use asset is listed.
            Cursor cursor = assetCache.getCursor(assetStates, "lat is not null and lon is not null" + (type != null ? " and assetTypeUuid = '" + type.getUuid() + "'" : ""), null);
            if (cursor.moveToFirst()) {
                do {
                    // Each asset row is kept only if its group is valid for groupId, the same rule
                    // used for the type rows above.
                    if (coreService.getCoreClient().getGroupCache().isEntityGroupValidForGroup(DbUtils.getLongOrNull(cursor, "groupId"), groupId)) {
                        assetOptions.add(cursor.getString(cursor.getColumnIndex("name")));
                        assetIds.add(DbUtils.getLongOrNull(cursor, "id"));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            
            // The asset list takes the type's name as its title when that name is non-empty, else
            // a generic asset label.
            return selectIdDialog(context, type != null && type.getName() != null && type.getName().length() > 0 ? type.getName() : context.getString(R.string.Asset), assetOptions, assetIds, listener);
        }
    }

    /**
     * Builds an unshown list dialog where row i reports ids.get(i); items and ids must have the
     * same length and order, and a null listener makes taps only close the dialog.
     */
    public static AlertDialog.Builder selectIdDialog(final Context context, String title, final List<CharSequence> items, final List<Long> ids, final SelectIdListener listener){
        
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (listener != null) {
                            listener.onSelected(ids.get(i));
                        }
                    }
                });
        
        return builder;
    }

    /**
     * String version of selectIdDialog: the tapped label itself is reported, and duplicate labels
     * each report their own entry.
     */
    public static AlertDialog.Builder selectStringDialog(final Context context, String title, final List<String> strings, final SelectTextListener listener){
        
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, strings);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (listener != null) {
                            listener.onSelected(strings.get(i));
                        }
                    }
                });
        
        return builder;
    }

    
    /**
     * Shows the map's keys as rows in the map's iteration order, so pass an ordered map for a
     * stable order; a tap reports the Integer stored for that label.
     */
    public static AlertDialog.Builder choiceDialog(final Context context, String title, final Map<? extends CharSequence,Integer> choices, final ChoiceListener listener){
        
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, choices.keySet().toArray(new CharSequence[0]));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The value is looked up by the tapped label, so a label mapped to null
                        // gives no callback at all.
                        Integer index = choices.get(adapter.getItem(i));
                        if (index != null && listener != null) {
                            listener.onSelected(index);
                        }
                    }
                });
        
        return builder;
    }

    /**
     * Same as choiceDialog but with Long values, in insertion order; labels mapped to null, such
     * as a none entry, produce no callback.
     */
    public static AlertDialog.Builder choiceByIdDialog(final Context context, String title, final LinkedHashMap<CharSequence,Long> choices, final ChoiceByIdListener listener){
        
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, choices.keySet().toArray(new CharSequence[0]));
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Long id = choices.get(adapter.getItem(i));
                        if (id != null && listener != null) {
                            listener.onSelected(id);
                        }
                    }
                });
        
        return builder;
    }

    /**
     * Delegates with no id list, so the choice is made among all cached users.
     */
    public static AlertDialog selectUserMenuOrAutoCompleteDialog(final Context context, int titleId, final CoreService coreService, boolean noneSelection, final SelectIdListener listener){

        return selectUserMenuOrAutoCompleteDialog(context, titleId, null, coreService, noneSelection, listener);
    }
    
    /**
     * Uses a plain list when userIds holds at most 10 entries or the whole cache has at most 10
     * user names, otherwise a type-ahead field. Because of operator precedence, 15 ids with only 8
     * cached names still gives the list.
     */
    public static AlertDialog selectUserMenuOrAutoCompleteDialog(final Context context, int titleId, List<Long> userIds, final CoreService coreService, boolean noneSelection, final SelectIdListener listener){

        if (userIds != null && userIds.size() <= 10 || coreService.getCoreClient().getUserCache().getUserNames().size() <= 10) {
        
            // The list path calls create() so both paths return an AlertDialog that the caller
            // still has to show.
            return selectUserDialog(context, titleId, userIds, coreService, noneSelection, listener).create();
        } else {
        
            return selectUserAutoCompleteDialog(context, titleId, userIds, coreService, noneSelection, listener);
        }
    }
    
    public static AlertDialog selectUserAutoCompleteDialog(final Context context, int titleId, final CoreService coreService, boolean noneSelection, final SelectIdListener listener){

        return selectUserAutoCompleteDialog(context, titleId, null, coreService, noneSelection, listener);
    }
    
    /**
     * Builds an unshown dialog with a type-ahead field offering user names, full names and email
     * addresses; OK looks up whatever text is in the field and reports the resulting id to
     * listener.
     */
    public static AlertDialog selectUserAutoCompleteDialog(final Context context, int titleId, List<Long> userIds, final CoreService coreService, boolean noneSelection, final SelectIdListener listener){
        
        ArrayList<String> completeOptions = new ArrayList<>();
        if (noneSelection) {
            completeOptions.add(context.getString(R.string.NoneSelection));
        }
        // For given ids, each user adds its user name, full name and email when present, so one
        // user can give up to three suggestions.
        if (userIds != null) {
            for (Long userId : userIds) {
                String userName = coreService.getCoreClient().getUserCache().getUserName(userId);
                if (userName != null) {
                    completeOptions.add(userName);
                }
                String fullName = coreService.getCoreClient().getUserCache().getFullName(userId);
                if (fullName != null) {
                    completeOptions.add(fullName);
                }
                String emailAddress = coreService.getCoreClient().getUserCache().getEmailAddress(userId);
                if (emailAddress != null) {
                    completeOptions.add(emailAddress);
                }
            }
        } else {
            // With no id list, every cached user name, full name and email is offered, grouped by
            // kind rather than by user.
            for (String userName : coreService.getCoreClient().getUserCache().getUserNames()) {
                completeOptions.add(userName);
            }
            for (String fullName : coreService.getCoreClient().getUserCache().getFullNames()) {
                completeOptions.add(fullName);
            }
            for (String emailAddress : coreService.getCoreClient().getUserCache().getEmailAddresses()) {
                completeOptions.add(emailAddress);
            }
            // The current user's own name, full name and email are removed; remove(Object) takes
            // out only the first matching entry.
            completeOptions.remove(coreService.getCoreClient().getMe().getUserName());
            completeOptions.remove(coreService.getCoreClient().getMe().getFullName());
            completeOptions.remove(coreService.getCoreClient().getMe().getEmailAddress());
        }
        // The current user's full name is removed in both cases, so it is also kept out of an
        // explicit id list.
        completeOptions.remove(coreService.getCoreClient().getMe().getFullName());
        
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, completeOptions);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);

        final AutoCompleteTextView textView = new AutoCompleteTextView(context);
        textView.setAdapter(adapter);
        textView.setHint(R.string.User);
        textView.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The field is free text, so the reported id is whatever the cache lookup returns
                // for it, including for text that matches no suggestion.
                Long userId = coreService.getCoreClient().getUserCache().getUserIdByName(textView.getText().toString());
                listener.onSelected(userId);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        
        builder.setView(textView);

        // Created but not shown so the focus listener below can capture the dialog.
        final AlertDialog dialog = builder.create();

        // When the field gains focus the soft keyboard is forced visible through the dialog's
        // window.
        textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });        
        return dialog;
    }
    
    /**
     * Delegates with no id list, listing every cached short name.
     */
    public static AlertDialog.Builder selectUserDialog(final Context context, int titleId, final CoreService coreService, boolean noneSelection, final SelectIdListener listener){

        return selectUserDialog(context, titleId, null, coreService, noneSelection, listener);
    }
    
    /**
     * Lists users by short name, optionally led by a None row, and resolves the tapped name back
     * to an id through the user cache.
     */
    public static AlertDialog.Builder selectUserDialog(final Context context, int titleId, List<Long> userIds, final CoreService coreService, boolean noneSelection, final SelectIdListener listener){
        
        ArrayList<CharSequence> userOptions = new ArrayList<>();
        if (noneSelection) {
            userOptions.add(context.getString(R.string.NoneSelection));
        }
        if (userIds != null) {
            for (Long userId : userIds) {
                String shortName = coreService.getCoreClient().getUserCache().shortName(userId);
                // The cache returns "?" for an id it cannot name, and such users are left out.
                if (!"?".equals(shortName)) {
                    userOptions.add(shortName);
                }
            }
        } else {
            for (String shortName : coreService.getCoreClient().getUserCache().getShortNames()) {
                userOptions.add(shortName);
            }
        }
        // Removes the current user's short name once, so the caller is never offered as a choice
        // unless another user shares that exact name.
        userOptions.remove(coreService.getCoreClient().getMe().shortName());
        
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, userOptions);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);

        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The None row is at index 0 and reports null; any other row is resolved
                        // by name, so two users with the same short name resolve to whichever one
                        // the cache returns.
                        Long userId = noneSelection && i <= 0 ? null : coreService.getCoreClient().getUserCache().getUserIdByName((String)adapter.getItem(i));
                        listener.onSelected(userId);
                    }
                });
        
        return builder;
    }

    /**
     * Lists active users of the group who hold the permissions, either all of them or, when
     * anyPermission is true, at least one; ids parallels the labels, with null for the None row.
     */
    public static AlertDialog.Builder selectUserByPermissionsDialog(final Context context, int titleId, final CoreService coreService, boolean noneSelection, List<String> permissionNames, boolean anyPermission, Long groupId, final SelectIdListener listener){
        
        ArrayList<CharSequence> labels = new ArrayList<>();
        final ArrayList<Long> ids = new ArrayList<>();
        if (noneSelection) {
            labels.add(context.getString(R.string.NoneSelection));
            ids.add(null);
        }

        List<User> users = coreService.getCoreClient().getUserCache().getUserList();
        Group group = coreService.getCoreClient().getGroupCache().getGroupById(groupId);

        // With no group found or no permission list, only the optional None row appears.
        if (group != null && permissionNames != null) {

            for (User user : users) {
                
                if (user != null && !user.isDeleted() && !user.isBlocked()) {

                    boolean hasAnyPermission = false;
                    // hasAllPermissions starts false for an empty list, so an empty permission
                    // list matches no user.
                    boolean hasAllPermissions = permissionNames.size() > 0 ? true : false;

                    for (String permissionName : permissionNames) {
                        
                        hasAnyPermission = hasAnyPermission | group.memberHasPermission(user.getId(), permissionName);
                        hasAllPermissions = hasAllPermissions & group.memberHasPermission(user.getId(), permissionName);
                    }
                    
                    // Holding every permission always qualifies. Example: permissions {a, b}, a
                    // user with only a passes only when anyPermission is true.
                    if (anyPermission && hasAnyPermission || hasAllPermissions) {

                        // The long name is preferred, the short name is the fallback, and users
                        // whose name is still empty or "?" are skipped.
                        String name = user.longName();
                        
                        if ((name == null || name.length() <= 0) || "?".equals(name)) {
                            name = user.shortName();
                        }
                        if (name != null && name.length() > 0 && !"?".equals(name)) {
                            ids.add(user.getId());
                            labels.add(name);
                        }
                    }
                }
            }
        }
        
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleId);

        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Row 0 reports null when None is shown; otherwise ids.get(i) matches the
                        // row because ids was filled in step with labels.
                        Long id = noneSelection && i <= 0 ? null : ids.get(i);
                        listener.onSelected(id);
                    }
                });
        
        return builder;
    }

    /**
     * With a null type all cached vehicles are offered; otherwise only vehicles whose asset, found
     * by the vehicle's uuid, has that asset type id.
     */
    public static AlertDialog.Builder selectVehicleByTypeDialog(final Context context, final CoreService coreService, boolean noneSelection, Long assetTypeId, final SelectIdListener listener) {
        
        if (assetTypeId == null) {
            return selectVehicleDialog(context, coreService, noneSelection, listener);
        }
        
        List<Vehicle> vehicles = coreService.getCoreClient().getVehicleCache().getVehicles();
        List<Vehicle> filteredVehicles = new ArrayList<>();
        for (Vehicle vehicle : vehicles) {
            // Every vehicle's uuid must resolve to a cached asset here, since the result is
            // dereferenced at once.
            if (assetTypeId.equals(coreService.getCoreClient().getAssetCache().getByUuid(vehicle.getUuid()).getAssetTypeId())) {
                filteredVehicles.add(vehicle);
            }
        }
        return selectVehicleDialog(context, coreService, noneSelection, filteredVehicles, listener);
    }
        
    /**
     * Offers every cached vehicle.
     */
    public static AlertDialog.Builder selectVehicleDialog(final Context context, final CoreService coreService, boolean noneSelection, final SelectIdListener listener) {
        return selectVehicleDialog(context, coreService, noneSelection, coreService.getCoreClient().getVehicleCache().getVehicles(), listener);
    }

    /**
     * Lists vehicles by their formatted name and registration number in the given order,
     * optionally led by a no-vehicle row that reports null.
     */
    public static AlertDialog.Builder selectVehicleDialog(final Context context, final CoreService coreService, boolean noneSelection, List<Vehicle> vehicles, final SelectIdListener listener) {
        
        final LinkedHashMap<CharSequence,Long> idByVehicleRegNr = new LinkedHashMap<>();
        
        if (noneSelection) {
            // The no-vehicle label maps to null, so picking it reports a null id to the listener.
            idByVehicleRegNr.put(context.getString(R.string.NoVehicleSelection), null);
        }
        for (Vehicle vehicle : vehicles) {
            
            // Vehicles with no label are skipped. Labels are map keys, so two vehicles with the
            // same label show once, in the first one's position, and report the later vehicle's
            // id.
            if (CoreFormatting.vehicleAndRegNo(vehicle) != null) {
                idByVehicleRegNr.put(CoreFormatting.vehicleAndRegNo(vehicle), vehicle.getId());
            }
        }
        
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, idByVehicleRegNr.keySet().toArray(new CharSequence[0]));
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.ChooseVehicle);

        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The map value is passed through even when null, unlike choiceByIdDialog,
                        // so the no-vehicle row does reach the listener.
                        Long vehicleId = idByVehicleRegNr.get(adapter.getItem(i));
                        if (listener != null) {
                            listener.onSelected(vehicleId);
                        }
                    }
                });
        
        return builder;
    }

    /**
     * Lists job priorities strictly between LOWEST and EMERGENCY, optionally led by a none row
     * that reports null.
     */
    public static AlertDialog.Builder selectPriorityDialog(final Context context, boolean noneSelection, String noneSelectionLabel, final SelectPriorityListener listener) {

        ArrayList<CharSequence> labels = new ArrayList<>();
        final ArrayList<Priority> priorities = new ArrayList<>();
        
        if (noneSelection) {
            // An empty noneSelectionLabel uses the default none text; when noneSelection is true
            // the label must not be null.
            if (noneSelectionLabel.equalsIgnoreCase("")) {
                labels.add(context.getString(R.string.NoneSelection));
            } else {
                labels.add(noneSelectionLabel);
            }
            priorities.add(null);
        }
        
        for (Priority priority : Priority.values()) {
            
            // The range test uses ordinals, so which priorities appear depends on the enum's
            // declaration order; LOWEST and EMERGENCY themselves are never listed.
            if (priority.ordinal() > Priority.LOWEST.ordinal() && priority.ordinal() < Priority.EMERGENCY.ordinal()) {
                labels.add(Translations.jobPriority(context, priority));
                priorities.add(priority);
            }
        }
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.SelectPriority));

        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // priorities is filled in step with labels, so row i maps to
                        // priorities.get(i), which is null for the none row.
                        Priority p = priorities.get(i);
                        listener.onSelected(p);
                    }
                });
        
        return builder;
    }

    /**
     * Lists group names the user may act on, with an optional none row first and an optional row
     * last for creating a group, and reports the chosen group's id.
     */
    public static AlertDialog.Builder selectGroupDialog(final Context context, final CoreService coreService, boolean noneSelection, String noneSelectionLabel, final boolean newSelection, String permission, final SelectIdListener listener) {
        
        final ArrayList<CharSequence> groups = new ArrayList<>();

        if (noneSelection) {
            if (noneSelectionLabel.equalsIgnoreCase("")) {
                groups.add(context.getString(R.string.NoneSelection));
            } else {
                groups.add(noneSelectionLabel);
            }
        }
        
        List<Group> groupObjects = coreService.getCoreClient().getGroupCache().getGroups();

        for (Group group : groupObjects) {
            // A null permission lists every cached group; otherwise only groups where the user
            // holds that permission.
            if (permission == null || coreService.hasGroupPermission(group.getId(), permission)) {
                groups.add(group.getName());
            }
        }
        // The create row is added only when both the caller asks for it and the user has the
        // create_group permission.
        if (newSelection && coreService.hasPermission("create_group")) {
            groups.add(context.getString(R.string.NewGroupSelection));
        }
        
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, groups);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.ChooseGroup);

        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        
                        // A tap on the create row starts the naming and creation flow, and the
                        // listener is called later, only if creation succeeds.
                        if (newSelection && groups.get(i).equals(context.getString(R.string.NewGroupSelection))) {
                            createAndSelectGroup(context, coreService, listener);
                            return;
                        }
                        
                        // Row 0 reports null when None is shown; other rows are resolved by group
                        // name, so the name must exist in the group cache.
                        Long groupId = noneSelection && i <= 0 ? null : coreService.getCoreClient().getGroupCache().getGroupByName((String)adapter.getItem(i)).getId();
                        listener.onSelected(groupId);
                    }
                });
        
        return builder;
    }

    /**
     * Asks for a group name, creates the group on a background thread with a progress dialog, and
     * reports the new id on success.
     */
    private static void createAndSelectGroup(final Context context, final CoreService coreService, final SelectIdListener listener) {
        
        final Group group = new Group();
        showInputDialog(context, R.string.NewGroup, R.string.GroupName, null, null, new InputDialogListener() {
            @Override
            public void onOK(String text) {

                // Empty names are ignored without any message.
                if (text != null && text.length() > 0 && coreService != null) {

                    group.setName(text);

                    new BackgroundTask(context) {
                        
                        Group newGroup;
                        
                        @Override
                        protected Void doInBackground(Void... voids) {
                          
                            try {
                                // Runs off the main thread because creating the group goes through
                                // the REST client.
                                newGroup  = coreService.getCoreClient().getGroupCache().createGroup(group, null, false, false);
                            } catch (RestClientException e) {
                                // On a REST failure the task's errorMessage is set and newGroup
                                // stays null, so no selection is reported.
                                errorMessage = context.getString(R.string.Failed);
                                Logger.getLogger(CoreDialogs.class.getName()).log(Level.SEVERE, null, e);
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void avoid) {
                            super.onPostExecute(avoid);
                        
                            // Runs back on the main thread after the task and reports only a
                            // successfully created group.
                            if (newGroup != null && listener != null) {
                                listener.onSelected(newGroup.getId());
                            }  
                        }
                        
                    }.progressDialog(context.getString(R.string.PleaseWait)).cancelable().execute();                    
                }
            }
        });
    }
    
    /**
     * Multi-choice list of all groups whose ticks start from the caches' included groups; the
     * selection is applied when the dialog is cancelled, since it has no buttons.
     */
    public static AlertDialog.Builder selectGroupsDialog(final Context context, final CoreService coreService, final SelectMultipleIdListener listener) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.Groups);

        final List<Group> groups = coreService.getCoreClient().getGroupCache().getGroups();
        
        final ArrayList<Long> groupIds = new ArrayList<>();

        // A null included list means every group is included, so all boxes start ticked.
        if (coreService.getCoreClient().getUserCache().getIncludedGroupIds() != null) {
            groupIds.addAll(coreService.getCoreClient().getUserCache().getIncludedGroupIds());
        } else {
            for (Group group : groups) {
                groupIds.add(group.getId());
            }
        }

        CharSequence[] names = new CharSequence[groups.size()];
        boolean[] checked = new boolean[groups.size()];
        for (int i = 0; i<groups.size(); i++) {
            names[i] = groups.get(i).getName();
            checked[i] = groupIds.contains(groups.get(i).getId());
        }

        // Each tick or untick edits groupIds at once; boxing makes remove(groupId) remove that id
        // value, not the entry at that index.
        builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                
                long groupId = groups.get(which).getId();
                if (isChecked) {
                    groupIds.add(groupId);
                } else {
                    groupIds.remove(groupId);
                }
            }
        });

        // The result is applied only on cancel (back or an outside touch); a dialog closed any
        // other way keeps the old selection.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                
                // null means all groups are included
                ArrayList<Long> result = groupIds.size() == groups.size() ? null : groupIds;
                // The user, vehicle and place caches all get the same filter; with 5 groups and 5
                // ids ticked the stored result is null, meaning all.
                coreService.getCoreClient().getUserCache().setIncludedGroupIds(result);
                coreService.getCoreClient().getVehicleCache().setIncludedGroupIds(result);
                coreService.getCoreClient().getPlaceCache().setIncludedGroupIds(result);
                if (listener != null) {
                    listener.onSelected(result);
                }
            }
        });        
        
        return builder;
    }

    /**
     * Fixed list of six route resource states; labels and states are parallel arrays, and the
     * chosen state is reported with a null message.
     */
    public static AlertDialog.Builder selectRouteResourceStateDialog(final Context context, final CoreService coreService, final Route route, final SelectJobResourceStateListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.RouteState);
        
        final CharSequence[] stateLabels = new CharSequence[] {
                context.getString(R.string.JobStateInactive),
                context.getString(R.string.JobStateInTransit),
                context.getString(R.string.JobStateOnStation),
                context.getString(R.string.JobStatePaused),
                context.getString(R.string.JobStateFinished),
                context.getString(R.string.JobStateCanceled)};
        
        final WorkResourceState[] states = new WorkResourceState[] {
                WorkResourceState.INACTIVE,
                WorkResourceState.IN_TRANSIT,
                WorkResourceState.ON_STATION,
                WorkResourceState.PAUSED,
                WorkResourceState.FINISHED,
                WorkResourceState.CANCELED
        };
        
        builder.setItems(stateLabels, new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                
                WorkResourceState state = states[i];
                
                listener.onSelect(state, null);
            }
        });
        
        return builder;
    }
    
    /**
     * Lists job states in workflow order, adding the transit states and a day-finished state only
     * when the job uses them, and reports the chosen state with a null message.
     */
    public static AlertDialog.Builder selectJobStateDialog(final Context context, final CoreService coreService, final Job job, final SelectJobStateListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.JobState);
        
        ArrayList<CharSequence> labels = new ArrayList<>();
        
        final ArrayList<WorkState> stateList = new ArrayList<>();
        
        labels.add(context.getString(R.string.JobStateDraft)); stateList.add(WorkState.DRAFT);
        labels.add(context.getString(R.string.JobStatePublished)); stateList.add(WorkState.PUBLISHED);
        labels.add(context.getString(R.string.JobStateAssigned)); stateList.add(WorkState.ASSIGNED);
        labels.add(context.getString(R.string.JobStateScheduled)); stateList.add(WorkState.SCHEDULED);
        // In-transit and on-station appear only for a non-null job that uses transit states.
        if (job != null && job.isTransitStatesUsed()) {
            labels.add(context.getString(R.string.JobStateInTransit)); stateList.add(WorkState.IN_TRANSIT);
            labels.add(context.getString(R.string.JobStateOnStation)); stateList.add(WorkState.ON_STATION);
        }
        labels.add(context.getString(R.string.JobStateStarted)); stateList.add(WorkState.STARTED);
        labels.add(context.getString(R.string.JobStatePaused)); stateList.add(WorkState.PAUSED);
        // Day-finished appears only for a non-null job with multiple reports.
        if (job != null && job.isMultipleReports()) {
            labels.add(context.getString(R.string.JobStateDayFinished)); stateList.add(WorkState.DAY_FINISHED);
        }
        labels.add(context.getString(R.string.JobStateFinished)); stateList.add(WorkState.FINISHED);
        labels.add(context.getString(R.string.JobStateCanceled)); stateList.add(WorkState.CANCELED);
        
        // Labels and states are built together, so index i in the dialog picks states[i].
        final CharSequence[] stateLabels = labels.toArray(new CharSequence[labels.size()]);
        final WorkState[] states = stateList.toArray(new WorkState[stateList.size()]);
        
        builder.setItems(stateLabels, new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                
                WorkState state = states[i];
                
                listener.onSelect(state, null);
            }
        });
        
        return builder;
    }
    
    /**
     * Fixed list of the eight job order states; the chosen state is reported with a null message.
     */
    public static AlertDialog.Builder selectJobOrderStateDialog(final Context context, final CoreService coreService, final JobOrder jobOrder, final SelectJobOrderStateListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.JobOrderState);
        
        ArrayList<CharSequence> labels = new ArrayList<>();
        
        final ArrayList<JobOrder.State> stateList = new ArrayList<>();
        
        labels.add(context.getString(R.string.JobOrderStateInactive)); stateList.add(JobOrder.State.INACTIVE);
        labels.add(context.getString(R.string.JobOrderStatePending)); stateList.add(JobOrder.State.PENDING);
        labels.add(context.getString(R.string.JobOrderStateConfirmed)); stateList.add(JobOrder.State.CONFIRMED);
        labels.add(context.getString(R.string.JobOrderStatePublished)); stateList.add(JobOrder.State.PUBLISHED);
        labels.add(context.getString(R.string.JobOrderStateScheduled)); stateList.add(JobOrder.State.SCHEDULED);
        labels.add(context.getString(R.string.JobOrderStateActive)); stateList.add(JobOrder.State.ACTIVE);
        labels.add(context.getString(R.string.JobOrderStateDelivered)); stateList.add(JobOrder.State.DELIVERED);
        labels.add(context.getString(R.string.JobOrderStateCanceled)); stateList.add(JobOrder.State.CANCELED);
        
        final CharSequence[] stateLabels = labels.toArray(new CharSequence[labels.size()]);
        final JobOrder.State[] states = stateList.toArray(new JobOrder.State[stateList.size()]);
        
        builder.setItems(stateLabels, new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                
                JobOrder.State state = states[i];
                
                listener.onSelect(state, null);
            }
        });
        
        return builder;
    }
    
    /**
     * Lists resource states for a job, with optional transit and day-finished entries; before some
     * states are reported, a vehicle may have to be picked.
     */
    public static AlertDialog.Builder selectJobResourceStateDialog(final Context context, final CoreService coreService, final Job job, final SelectJobResourceStateListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.JobState);
        
        ArrayList<CharSequence> labels = new ArrayList<>();
        
        final ArrayList<WorkResourceState> stateList = new ArrayList<>();
        
        labels.add(context.getString(R.string.JobStateInactive)); stateList.add(WorkResourceState.INACTIVE);
        if (job != null && job.isTransitStatesUsed()) {
            labels.add(context.getString(R.string.JobStateInTransit)); stateList.add(WorkResourceState.IN_TRANSIT);
            labels.add(context.getString(R.string.JobStateOnStation)); stateList.add(WorkResourceState.ON_STATION);
        }
        labels.add(context.getString(R.string.JobStateStarted)); stateList.add(WorkResourceState.STARTED);
        labels.add(context.getString(R.string.JobStatePaused)); stateList.add(WorkResourceState.PAUSED);
        if (job != null && job.isMultipleReports()) {
            labels.add(context.getString(R.string.JobStateDayFinished)); stateList.add(WorkResourceState.DAY_FINISHED);
        }
        labels.add(context.getString(R.string.JobStateFinished)); stateList.add(WorkResourceState.FINISHED);
        labels.add(context.getString(R.string.JobStateCanceled)); stateList.add(WorkResourceState.CANCELED);
        
        final CharSequence[] stateLabels = labels.toArray(new CharSequence[labels.size()]);
        final WorkResourceState[] states = stateList.toArray(new WorkResourceState[stateList.size()]);
        
        builder.setItems(stateLabels, new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                
                WorkResourceState state = states[i];
                // if state is after INACTIVE and before FINISHED then check that there is a vehicle and report changes at the end of the confirm dialog

                if (job != null && job.getActivityId() != null && state.ordinal() > WorkResourceState.INACTIVE.ordinal() && state.ordinal() < WorkResourceState.FINISHED.ordinal()) {
                
                    // For states between INACTIVE and FINISHED by ordinal, a job whose activity
                    // requires a vehicle while the user is in none first opens the vehicle picker.
                    User user = coreService.getCoreClient().getMe();
                    Activity activity = coreService.getCoreClient().getActivityCache().getActivityById(job.getActivityId());
                    if (activity != null && activity.isVehicleRequired() && user.getInVehicleId() == null) {

                        // The picker includes a no-vehicle row, so the state is still reported
                        // even if the user picks none; a cancelled picker reports nothing.
                        selectVehicleDialog(
                                context,
                                coreService,
                                true,
                                new SelectIdListener() {
                                    @Override
                                    public void onSelected(Long vehicleId) {
                                        // The vehicle is stored through the service before the
                                        // state is reported, so the listener sees the new vehicle.
                                        coreService.setVehicle(vehicleId);

                                        listener.onSelect(state, null);
                                    }
                                }).show();
                        return;
                    }
                }
                
                // Every other case reports the state directly.
                listener.onSelect(state, null);
            }
        });
        
        return builder;
    }
    
    /**
     * Builds the dialog asking whether to send a delivery notification, with an optional estimated
     * arrival time the user can set or clear; Send reports option 0 with the time, Don't Send
     * reports 1 and Cancel reports 2.
     */
    public static AlertDialog.Builder deliveryNotificationDialog(final Context context, final CoreService coreService, final Job job, final Notification notification, final SelectDeliveryNotificationOptionListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = layoutInflater.inflate(R.layout.dialog_deliverynotification, null);
        
        final TextView deliveryNotificationTextView = dialogView.findViewById(R.id.message);
        deliveryNotificationTextView.setText(deliveryNotificationMessageContent(context, job, notification));

        final TextView changeArrivalTimeButton = dialogView.findViewById(R.id.changeestimated);

        String changeText = context.getString(R.string.deliveryNotificationAddEstimatedArrival);
        changeArrivalTimeButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        
        final TextView estimatedTextView = dialogView.findViewById(R.id.estimated);

        // The job's start time is the first estimate and must be read before the rest of the
        // setup.
        final Date jobStartTime = job.getStartTime();

        // With a start time the estimate is shown and the link offers to change it; otherwise it
        // offers to add one.
        if (jobStartTime != null) {
            estimatedTextView.setText(formatEstimatedArrivalTime(jobStartTime));
            changeText = context.getString(R.string.deliveryNotificationChange);
        }

        changeArrivalTimeButton.setText(changeText);

        final Date now = new Date();
        // A one-element array lets the anonymous listeners below change the selected time they
        // share.
        final Date[] selectedTime = {null};
        selectedTime[0] = jobStartTime;

        final TimePickerDialog.OnTimeSetListener timePicker = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                // The picked time is placed on today's date and keeps the current seconds; only
                // the hour and minute come from the picker.
                Date date = new Date();
                date.setHours(hourOfDay);
                date.setMinutes(minute);

                // The time label, the message and the link text are refreshed together so they all
                // match the new estimate.
                estimatedTextView.setText(formatEstimatedArrivalTime(date));
                selectedTime[0] = new Date(date.getTime());
                deliveryNotificationTextView.setText(deliveryNotificationMessageContent(context, job, notification, date));
                changeArrivalTimeButton.setText(context.getString(R.string.deliveryNotificationChange));
            }
        };

        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The picker opens on the selected time, else the job's start time, else now;
                // after a cancel the selection is null, so it reopens on the start time when one
                // exists.
                int startHour = now.getHours();
                int startMinute = now.getMinutes();
                if (selectedTime[0] != null) {
                    startHour = selectedTime[0].getHours();
                    startMinute = selectedTime[0].getMinutes();
                } else if (jobStartTime != null) {
                    startHour = jobStartTime.getHours();
                    startMinute = jobStartTime.getMinutes();
                }
                // Always uses the 24-hour picker, in line with the HH:mm label.
                TimePickerDialog dialog = new TimePickerDialog(context, timePicker, startHour, startMinute, true );
                // Cancelling the picker clears the estimate: Send then reports a null time and the
                // message asks for an estimate again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        selectedTime[0] = null;
                        estimatedTextView.setText("--:--");
                        deliveryNotificationTextView.setText(deliveryNotificationMessageContent(context, job, notification, null));
                        changeArrivalTimeButton.setText(context.getString(R.string.deliveryNotificationAddEstimatedArrival));
                    }
                });
                dialog.show();
            }
        };

        // Both the link and the time label open the same picker.
        changeArrivalTimeButton.setOnClickListener(onClickListener);
        estimatedTextView.setOnClickListener(onClickListener);

        builder.setView(dialogView);

        builder.setPositiveButton(context.getString(R.string.deliveryNotificationSend), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Option 0 carries the selected time, which may be null when no estimate was set
                // or it was cleared.
                listener.onSelect(0, selectedTime[0]);
            }
        });
        builder.setNegativeButton(R.string.deliveryNotificationDontSend, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Options 1 and 2 use the overload without a time.
                listener.onSelect(1);
            }
        });
        builder.setNeutralButton(R.string.deliveryNotificationCancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                listener.onSelect(2);
            }
        });
        
        return builder;
    }

    /**
     * A new formatter per call keeps instances from being shared; it prints 24-hour time in the
     * default time zone, for example "09:05".
     */
    private static String formatEstimatedArrivalTime(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        return formatter.format(date);
    }

    /**
     * Uses the job's start time, so the message mentions an estimate exactly when the job has one.
     */
    private static String deliveryNotificationMessageContent(Context context, Job job, Notification notification) {
        return deliveryNotificationMessageContent(context, job, notification, job.getStartTime());
    }
    /**
     * Builds a two-line message: who will be notified and why, then a sentence on the estimated
     * arrival. startTime only chooses the second sentence; the time itself is not written into the
     * text.
     */
    private static String deliveryNotificationMessageContent(Context context, Job job, Notification notification, Date startTime) {
        String text;
        String name = notification.getContact().getName();
        WorkState sendOnState = notification.getSendOnState();
        String forStarting = context.getString(R.string.deliveryNotificationDoYouWantToNotify);
        // A send-on state of in transit or started gives a question naming the contact and the
        // state; any other state gives the default message followed by the name.
        if (sendOnState.equals(WorkState.IN_TRANSIT) || sendOnState.equals(WorkState.STARTED)) {
            text = forStarting + " " +  name + " ";
            if (sendOnState.equals(WorkState.IN_TRANSIT)) {
                text += context.getString(R.string.deliveryNotificationThatYouAreInTransit);
            } else if (sendOnState.equals(WorkState.STARTED)) {
                text += context.getString(R.string.deliveryNotificationThatYouHaveStarted);
            }
        } else {
            text = context.getString(R.string.deliveryNotificationDefaultMessage) + " " +  name;
        }

        String message = text + "\n";
        if (startTime != null) {
            message += context.getString(R.string.deliveryNotificationYourEstimatedArrivalTimeIs);
        } else {
            message += context.getString(R.string.deliveryNotificationYouCanAddEstimatedArrivalTime);
        }

        return message;
    }

    /**
     * Fixed list of eleven asset states in lifecycle order; labels and states are parallel arrays,
     * and the chosen state is reported to listener.
     */
    public static AlertDialog.Builder selectAssetStateDialog(final Context context, final CoreService coreService, final Asset asset, final SelectAssetStateListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.JobState);
        
        final CharSequence[] stateLabels = new CharSequence[] {
                context.getString(R.string.AssetStateDraft),
                context.getString(R.string.AssetStateProcured),
                context.getString(R.string.AssetStatePreparation),
                context.getString(R.string.AssetStateRepair),
                context.getString(R.string.AssetStateAvailable),
                context.getString(R.string.AssetStateReserved),
                context.getString(R.string.AssetStateProvisioning),
                context.getString(R.string.AssetStateInUse),
                context.getString(R.string.AssetStateUnprovisioning),
                context.getString(R.string.AssetStateOutOfOrder),
                context.getString(R.string.AssetStateDiscarded)};
        
        final AssetState[] states = new AssetState[] {
                AssetState.DRAFT,
                AssetState.PROCURED,
                AssetState.PREPARATION,
                AssetState.REPAIR,
                AssetState.AVAILABLE,
                AssetState.RESERVED,
                AssetState.PROVISIONING,
                AssetState.IN_USE,
                AssetState.UNPROVISIONING,
                AssetState.OUT_OF_ORDER,
                AssetState.DISCARDED};
        
        builder.setItems(stateLabels, new DialogInterface.OnClickListener () {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                
                AssetState state = states[i];

                listener.onSelect(state);
            }
        });
        
        return builder;
    }

    /**
     * Lists asset types whose group is valid for groupId, optionally led by a None row with id -1,
     * and reports the chosen id.
     */
    public static AlertDialog.Builder selectAssetTypeDialog(final Context context, final CoreService coreService, boolean noneSelection, boolean requireIdentifiedAssets, final Long groupId, final SelectIdListener listener) {
        
        final ArrayList<CharSequence> typeOptions = new ArrayList<>();
        final ArrayList<Long> typeIds = new ArrayList<>();
        
        if (noneSelection) {
            typeOptions.add(context.getString(R.string.NoneSelection));
            typeIds.add(-1L);
        }
        
        AssetSqliteCache assetCache = (AssetSqliteCache)coreService.getCoreClient().getAssetCache();
        
        Cursor cursor = assetCache.getTypesCursor();
        if (cursor.moveToFirst()) {
            do {
                // Types are read from the asset cache's database cursor and filtered by group one
                // row at a time.
                if (coreService.getCoreClient().getGroupCache().isEntityGroupValidForGroup(DbUtils.getLongOrNull(cursor, "groupId"), groupId)) {
                    typeOptions.add(cursor.getString(cursor.getColumnIndex("name")));
                    typeIds.add(DbUtils.getLongOrNull(cursor, "id"));
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed once all rows have been read.
        cursor.close();
        // The wrapper only forwards the id, so -1 reaches the caller for None.
        return CoreDialogs.selectIdDialog(context, context.getString(R.string.ChooseAssetType), typeOptions, typeIds, new SelectIdListener() {
            @Override
            public void onSelected(Long id) {

                listener.onSelected(id);
            }
        });
        
    }

    /**
     * Lists activities that match the requested type and are valid for groupId, optionally led by
     * None (-1); a null type lets every activity through the type test.
     */
    public static AlertDialog.Builder selectActivityDialog(final Context context, final CoreService coreService, boolean noneSelection, boolean requireIdentifiedAssets, final Long groupId, ActivityType type, final SelectIdListener listener) {
        
        final ArrayList<CharSequence> activityOptions = new ArrayList<>();
        final ArrayList<Long> activityIds = new ArrayList<>();
        
        if (noneSelection) {
            activityOptions.add(context.getString(R.string.NoneSelection));
            activityIds.add(-1L);
        }
        
        // Example: for type ROUTE an activity typed JOB is excluded and an untyped one is kept;
        // for a type other than JOB, STANDALONE or ROUTE, untyped activities are excluded.
        for (Activity activity : coreService.getCoreClient().getActivityCache().getActivities()) {
            // activities without a type count as JOB, STANDALONE or ROUTE
            if (!(activity.getType() != null && type != null && !type.equals(activity.getType()) || (activity.getType() == null && type != null && !type.equals(ActivityType.JOB) && !type.equals(ActivityType.STANDALONE) && !type.equals(ActivityType.ROUTE))) && coreService.getCoreClient().getGroupCache().isEntityGroupValidForGroup(activity.getGroupId(), groupId)) {
                    activityOptions.add(activity.getName());
                    activityIds.add(activity.getId());
            }
        }
        return CoreDialogs.selectIdDialog(context, context.getString(R.string.ChooseActivity), activityOptions, activityIds, new SelectIdListener() {
            @Override
            public void onSelected(Long id) {
                listener.onSelected(id);
            }
        });
        
    }

    /**
     * Lists the job order's specifications by title and reports the id of the chosen one's
     * content.
     */
    public static AlertDialog.Builder selectMomentDialog(final Context context, final CoreService coreService, JobOrder jobOrder, final SelectIdListener listener) {

        List<Long> ids = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        for (JobSpecification specification : jobOrder.getJobSpecifications()) {
            // Null specifications are skipped so that ids and labels stay the same length.
            if (specification != null) {
                ids.add(specification.content().getId());
                labels.add(specification.getTitle());
            }
        }

        return selectIdDialog(context, context.getString(R.string.ChooseJobSpecification), labels, ids, new SelectIdListener() {
            @Override
            public void onSelected(Long id) {

                listener.onSelected(id);
            }
        });
    }

    /**
     * Receives the chosen id; depending on the picker it can be null for a none row or one of the
     * negative sentinel ids.
     */
    public interface SelectIdListener {
        void onSelected(Long id);
    }
    
    /**
     * Receives the included group ids, or null when every group is included.
     */
    public interface SelectMultipleIdListener {
        void onSelected(List<Long> ids);
    }
    
    public interface SelectUuidListener {
        void onSelected(String uuid);
    }
    
    public interface SelectTextListener {
        void onSelected(String text);
    }
    
    public interface InputDialogListener {
        void onOK(String text);
    }
    
    public interface ChoiceListener {
        void onSelected(int index);
    }
    
    public interface ChoiceByIdListener {
        void onSelected(Long id);
    }
    
    /**
     * Receives the total duration in minutes, hours included.
     */
    public interface DurationDialogListener {
        void onOK(int minutes);
    }
    
    /**
     * Receives a null date when the clear button was pressed; includeTime is false from the date
     * picker and true from the time picker.
     */
    public interface DateDialogListener {
        void onOK(Date date, boolean includeTime);
    }
    
    public interface SelectPriorityListener {
        void onSelected(Priority priority);
    }
    
    public interface SelectJobStateListener {
        void onSelect(WorkState state, String message);
    }
    
    public interface SelectJobOrderStateListener {
        void onSelect(JobOrder.State state, String message);
    }
    
    public interface SelectJobResourceStateListener {
        void onSelect(WorkResourceState state, String message);
    }
    /**
     * Option 0 is send with a possibly null time, 1 is don't send, 2 is cancel.
     */
    public interface SelectDeliveryNotificationOptionListener {
        void onSelect(int option, Date time);
        void onSelect(int option);
    }
    
    public interface SelectAssetStateListener {
        void onSelect(AssetState state);
    }
}
