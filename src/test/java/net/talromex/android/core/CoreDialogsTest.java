/*
 * Tests that show the core layer's dialogs in a Robolectric activity, read the widgets they
 * inflated by id, press a button and check what reached the caller. Each test opens its dialog on
 * the activity built in setUp, asserts what is shown, then clicks through the click helper so the
 * dialog's handlers have run before the result is checked. The duration and delivery dialogs
 * report through a listener, while the tips dialog reports through its return value, which is null
 * when the tip is not shown.
 */
package net.talromex.android.core;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import net.talromex.android.common.util.CommonDialogs;
import se.talromex.TestHost;
import se.talromex.common.WorkState;
import se.talromex.core.client.entities.Contact;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.Notification;

/**
 * The dialogs of the core layer that inflate its own layouts (dialog_durationpick,
 * dialog_deliverynotification, dialog_tips), shown in an activity as the screens show them.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreDialogsTest {
	/**
	 * A fresh activity for each test, so no dialog outlives its test.
	 */
	private Activity activity;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so dialogs can be shown on
		// it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Presses a dialog button and then idles through TestHost for 100 before returning, so the
	 * button's listener has run by the time the caller asserts. getButton only finds the button
	 * once the dialog is shown.
	 */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		TestHost.idle(100);
	}

	// a duration is picked as hours and minutes in steps, 95 minutes in 15-minute steps showing 1 h 30
	@Test
	public void durationPickerRoundsDownToTheStep() {
		// A one-element array lets the lambda store the result. The -1 stays there if the listener
		// is never called.
		final int[] picked = { -1 };
		// 95 minutes in 15-minute steps rounds down to 6 steps, 90 minutes, which shows as 1 hour
		// and 30 minutes.
		AlertDialog dialog = (AlertDialog) CoreDialogs.showDurationPickDialog(activity, "Duration", 95, 15, minutes -> picked[0] = minutes);
		NumberPicker hours = dialog.findViewById(net.talromex.android.lib.core.R.id.hour);
		NumberPicker mins = dialog.findViewById(net.talromex.android.lib.core.R.id.mins);
		assertEquals(1, hours.getValue());
		// The minutes picker shows labels, and getValue is an index into them, so the shown label
		// is checked rather than the raw value.
		assertEquals("30", mins.getDisplayedValues()[mins.getValue()]);

		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The picked value is the rounded 90, not the 95 passed in.
		assertEquals(90, picked[0]);
	}

	// whole-hour steps leave only the hours to pick
	@Test
	public void durationPickerInWholeHoursHidesTheMinutes() {
		final int[] picked = { -1 };
		// With a 60-minute step, 95 rounds down to one step of 60, so only hours are left to pick.
		AlertDialog dialog = (AlertDialog) CoreDialogs.showDurationPickDialog(activity, "Duration", 95, 60, minutes -> picked[0] = minutes);
		assertEquals(View.GONE, dialog.findViewById(net.talromex.android.lib.core.R.id.mins).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(net.talromex.android.lib.core.R.id.mins_header).getVisibility());

		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(60, picked[0]);
	}

	// before a delivery notification goes out, the job's start is offered as the arrival time
	@Test
	public void deliveryNotificationOffersTheJobStartAsArrivalTime() {
		// The start is set to 14:05 today, which the dialog must format as "14:05".
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 14);
		start.set(Calendar.MINUTE, 5);
		Job job = new Job();
		job.setStartTime(start.getTime());
		Notification notification = new Notification();
		Contact contact = new Contact();
		contact.setName("Carl Contact");
		notification.setContact(contact);
		notification.setSendOnState(WorkState.IN_TRANSIT);
		// Slot 0 holds the chosen option and slot 1 the time. Only the timed onSelect fills slot
		// 1, so a filled slot shows which overload was called.
		final Object[] chosen = new Object[2];
		CoreDialogs.SelectDeliveryNotificationOptionListener listener = new CoreDialogs.SelectDeliveryNotificationOptionListener() {
			@Override
			public void onSelect(int option, Date time) {
				chosen[0] = option;
				chosen[1] = time;
			}

			@Override
			public void onSelect(int option) {
				chosen[0] = option;
			}
		};

		// deliveryNotificationDialog returns a builder, and show() returns the AlertDialog whose
		// views are read.
		AlertDialog dialog = CoreDialogs.deliveryNotificationDialog(activity, null, job, notification, listener).show();
		assertEquals("14:05", ((TextView) dialog.findViewById(net.talromex.android.lib.core.R.id.estimated)).getText().toString());
		assertTrue(((TextView) dialog.findViewById(net.talromex.android.lib.core.R.id.message)).getText().toString().contains("Carl Contact"));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, chosen[0]);
		// The positive button reports option 0 together with exactly the offered job start.
		assertEquals(start.getTime(), chosen[1]);
	}

	// a tip shows once; ticking "show again" brings it back next time
	@Test
	public void tipShowsOnceUnlessAskedAgain() {
		// The tip is keyed by "tip_swipe". The final false means it shows only if it has not been
		// shown before.
		AlertDialog tip = CommonDialogs.showTipsDialog(activity, net.talromex.android.lib.common.R.string.app_name, "Swipe to refresh", "tip_swipe", false);
		assertEquals("Swipe to refresh", ((TextView) tip.findViewById(net.talromex.android.lib.common.R.id.text)).getText().toString());
		click(tip, DialogInterface.BUTTON_POSITIVE);
		// After the tip has been confirmed once, asking again with false gets null, because no
		// dialog is shown.
		assertNull(CommonDialogs.showTipsDialog(activity, net.talromex.android.lib.common.R.string.app_name, "Swipe to refresh", "tip_swipe", false));

		// With true the tip is shown even though it was already seen, which gives the test a
		// show-again box to tick.
		tip = CommonDialogs.showTipsDialog(activity, net.talromex.android.lib.common.R.string.app_name, "Swipe to refresh", "tip_swipe", true);
		((CheckBox) tip.findViewById(net.talromex.android.lib.common.R.id.showAgain)).setChecked(true);
		click(tip, DialogInterface.BUTTON_POSITIVE);
		// Confirming with show-again ticked undoes the once-only rule, so a plain request shows
		// the tip again.
		assertNotNull(CommonDialogs.showTipsDialog(activity, net.talromex.android.lib.common.R.string.app_name, "Swipe to refresh", "tip_swipe", false));
	}
}
