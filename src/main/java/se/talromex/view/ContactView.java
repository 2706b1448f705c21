/*
 * Shows a contact read-only: role, name, email and phone each appear only when non-blank. Tapping
 * the email starts an email intent and the SMS button sends a text. A confirmed single tap on the
 * phone number places a call once CALL_PHONE is granted. Comma-separated phone numbers open a
 * chooser dialog first. When the permission has to be requested, the view is stored in a static
 * field so the host can call call() after the grant.
 */
package se.talromex.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import net.talromex.android.common.util.CommonIntents;
import net.talromex.android.core.R;
import net.talromex.android.core.view.CustomCompositeView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

import se.talromex.core.client.entities.Contact;

@ContentView(R.layout.contact_view)
public class ContactView extends CustomCompositeView implements View.OnClickListener {

    @InjectView(R.id.nameText)
    TextView nameText;

    @InjectView(R.id.roleText)
    TextView roleText;

    @InjectView(R.id.emailText)
    TextView emailText;

    @InjectView(R.id.phoneLayout)
    RelativeLayout phoneLayout;

    @InjectView(R.id.phoneText)
    TextView phoneText;

    @InjectView(R.id.smsButton)
    ImageButton smsButton;

    private Contact contact = new Contact();

    /**
     * Used by the gesture detector, the permission check and the cast to Activity for the request.
     */
    private Context context;

    private boolean haveSetupViews = false;

    public ContactView(Context context) {
        super(context);
        this.context = context;
    }

    public ContactView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    /**
     * The view awaiting a CALL_PHONE permission result. Every tap and click clears it, and it is
     * set again only when a request is actually made from an Activity context.
     */
    public static ContactView viewBeforePermissionRequest;

    protected void setupViews() {
        emailText.setOnClickListener(this);
        smsButton.setOnClickListener(this);
        // The gesture detector separates a single tap from a double tap, so only a confirmed
        // single tap starts a call.
        final GestureDetectorCompat detector =
                new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener());
        detector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                viewBeforePermissionRequest = null;
                // From a non-Activity context no request can be made, so the tap does nothing.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    if (context instanceof Activity) {
                        viewBeforePermissionRequest = ContactView.this;
                        ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.CALL_PHONE}, 179);
                    }
                } else
                    call();
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent motionEvent) {
                return false;
            }
        });

        phoneText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // The detector only observes; returning false lets the phone text handle the touch
                // normally.
                detector.onTouchEvent(motionEvent);
                return false;
            }
        });

    }

    public void updateViews() {
        if (!haveSetupViews)
            setupViews();
        // With a null contact the views keep whatever they showed before.
        if (contact != null) {
            roleText.setText(contact.getRole());
            roleText.setVisibility(contact.getRole() != null && contact.getRole().trim().length() > 0 ? View.VISIBLE : View.GONE);
            nameText.setText(contact.getName());
            nameText.setVisibility(contact.getName() != null && contact.getName().trim().length() > 0 ? View.VISIBLE : View.GONE);
            emailText.setText(contact.getEmailAddress());
            emailText.setVisibility(contact.getEmailAddress() != null && contact.getEmailAddress().trim().length() > 0 ? View.VISIBLE : View.GONE);
            phoneText.setText(contact.getPhoneNo());
            // A blank phone hides the whole phone layout, SMS button included.
            phoneLayout.setVisibility(contact.getPhoneNo() != null && contact.getPhoneNo().trim().length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click abandons a pending call permission request.
        viewBeforePermissionRequest = null;
        if (contact == null)
            return;
        switch (v.getId()) {
            case R.id.emailText :
                getContext().startActivity(CommonIntents.sendEmail(contact.getEmailAddress(), null, null));
                break;
            case R.id.smsButton :
                // Splits on commas and the spaces around them: "123 , 456" gives ["123", "456"]
                // and a chooser dialog, while "123" gives one entry and a direct SMS.
                final String[] phoneNumbers = contact.getPhoneNo().split("\\s*,\\s*");
                if (phoneNumbers.length > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.SendSMS);
                    builder.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, phoneNumbers), new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getContext().startActivity(CommonIntents.sendSMS(phoneNumbers[which], null));
                        }
                    });
                    builder.show();
                } else
                    getContext().startActivity(CommonIntents.sendSMS(contact.getPhoneNo(), null));
                break;
        }
    }

    /**
     * Public so the host can place the call after the permission is granted. It uses the same
     * comma splitting as SMS, with a chooser for several numbers.
     */
    public void call() {
        if (contact == null)
            return;
        final String[] phoneNumbers = contact.getPhoneNo().split("\\s*,\\s*");
        if (phoneNumbers.length > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.Call);
            builder.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, phoneNumbers), new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getContext().startActivity(CommonIntents.phoneCall(phoneNumbers[which]));
                }
            });
            builder.show();
        } else
            getContext().startActivity(CommonIntents.phoneCall(contact.getPhoneNo()));
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * Unlike the edit view, a null contact is stored as null; the views then keep their old
     * values.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
    }

}
