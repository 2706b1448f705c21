/*
 * Runs the compose screen for one outgoing message. The user types comma-separated recipients with
 * autocomplete, styled body text and a priority. Saved state or the launching intent prefills
 * these fields, and a reply intent can replace the recipients and priority with those of the
 * cached original. The shared recipients list is filled from the user and group caches at creation
 * and again after a background refresh. Send turns the text into a Message by resolving each name
 * against the caches, queues it through MessageCache, and closes the screen.
 */
package se.talromex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.ErrorMessages;
import net.talromex.android.common.util.UiUtils;
import net.talromex.android.core.CoreDialogs;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;
import net.talromex.android.core.Translations;

import se.talromex.common.Priority;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.MessageCache;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Message;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClientException;

public class SendMessageActivity extends Activity implements View.OnClickListener {
    /**
     * One hour in milliseconds (60 * 60 * 1000 = 3,600,000), which fits in an int; it is the
     * maximum cache age before recipients are refetched.
     */
    private static final int REFETCH_AGE = 60 * 60 * 1000; 
    private static final int MENU_SEND = 1001;
    private Button priorityButton;
    private MultiAutoCompleteTextView toText;
    private CustomEditText contentEdit;
    /**
     * Backing list for every autocomplete adapter built in updateRecipientAdapter; copyRecipients
     * clears and refills it in place.
     */
    private ArrayList<String> recipients = new ArrayList<String>();
    private CoreServiceConnection core;
    /**
     * Stays -1 when this is not a reply; otherwise it holds the id read from the "reply" extra,
     * which createMessage and sendMessage both use.
     */
    private long replyId = -1;
    private Priority priority = Priority.NORMAL;
    /**
     * CustomEditText calls this every time the caret or selection moves in the body; it only reads
     * the editor text and keeps no result.
     */
    private CustomEditText.OnSelectionListener selectionListener = new CustomEditText.OnSelectionListener() {
        @Override
        public void onSelectionChanged(int selStart, int selEnd) {
            contentEdit.getText();
        }
    };

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendmessage);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);

        toText = (MultiAutoCompleteTextView) findViewById(R.id.ToText);
        toText.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        toText.setEnabled(false); // Until we have the data.

        priorityButton = (Button)findViewById(R.id.PriorityButton);
        priorityButton.setOnClickListener(this);

        contentEdit = (CustomEditText) findViewById(R.id.ContentText);
        contentEdit.setOnSelectionListener(selectionListener);

        // Make sure old list of recipients is cleared until we have the new.
        setRecipientText("");

        Intent intent = getIntent();
        // A saved bundle takes precedence over the intent. The body was saved as HTML by
        // getContent, so Html.fromHtml restores its spans.
        if (savedInstanceState != null) {
            String toRecipient = savedInstanceState.getString("to");
            String content = savedInstanceState.getString("content");
            if (toRecipient != null) {
                setRecipientText(toRecipient);
            }
            if (content != null) {
                contentEdit.setText(Html.fromHtml(content));
            }
            priority = (Priority) savedInstanceState.getSerializable("priority");
        } else {
            // On a fresh start, an intent "to" extra prefills the recipients and moves focus to
            // the body so the user can type at once.
            if (intent.getStringExtra("to") != null) {
                setRecipientText(intent.getStringExtra("to"));
                contentEdit.requestFocus();
            }
            if (intent.getSerializableExtra("priority") != null) {
                priority = (Priority) intent.getSerializableExtra("priority");
            }
        }
        priorityButton.setText(Translations.jobPriority(this, priority));

        // Every insertion or replacement range is passed to setStyle. A pure deletion (count 0,
        // before greater than 0) leaves spans alone. Typing one character at offset 5 gives
        // start=5, count=1, so setStyle(5, 6).
        contentEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 0 && before > 0) {
                    // Deletion: keep the existing style.
                } else {
                    setStyle(start, start + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // When the core service or client is not ready, the screen closes before any cache is
        // touched; everything below assumes core.client() is non-null.
        core = Application.getCore();
        if (core.service() == null || core.client() == null) {
            finish();
            return;
        }
        // Fills suggestions from whatever the caches hold now; FetchRecipientsTask then refreshes
        // the caches and refills the list.
        copyRecipients(); // Populate with current contents.
        new FetchRecipientsTask().execute();

        // Reply extras are read on every creation, including after a restore, so a cached original
        // message replaces restored recipients and priority.
        replyId = intent.getLongExtra("reply", -1);
        boolean replyAll = intent.getBooleanExtra("replyAll", false);
        if (replyId != -1) {
            Message msg = core.client().getMessageCache().getMessageById(replyId);
            if (msg != null) {
                // A reply-all to a group uses the same "name (group)" form that copyRecipients
                // lists and createMessage strips; a to-all message maps to the AllUsers string,
                // and a plain reply goes to the sender's short name.
                if (replyAll) {
                    if (msg.getToGroupId() != null) {
                        Group group = core.client().getGroupCache().getGroupById(msg.getToGroupId());
                        if (group != null) {
                            String recipient = group.getName() + " (" + getString(R.string.group) + ")";
                            setRecipientText(recipient);
                        }
                    } else if (msg.isToAll()) {
                        setRecipientText(getString(R.string.AllUsers));
                    }
                } else if (msg.getFromUserId() != null) {
                    setRecipientText(core.client().getUserCache().shortName(msg.getFromUserId()));
                }
                // Take over the priority of the message being replied to.
                if (msg.getPriority() != null && !msg.getPriority().equals(priority)) {
                    priority = msg.getPriority();
                    priorityButton.setText(Translations.jobPriority(this, priority));
                }
            }
            contentEdit.requestFocus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Recipients are stored as raw text and the body as HTML, matching the keys onCreate reads
        // back.
        outState.putString("to", toText.getText().toString());
        outState.putString("content", getContent());
        outState.putSerializable("priority", priority);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Group 1 is removed before the item is added, so repeated prepare calls never stack
        // several Send items.
        menu.removeGroup(1);
        menu.add(1, MENU_SEND, 0, R.string.Send).setIcon(R.drawable.ic_action_send).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
            
        case MENU_SEND:
            // The keyboard is hidden before validation. The screen finishes only when
            // createMessage returns a message; otherwise it stays open behind the toast that
            // createMessage showed.
            contentEdit.clearFocus();
            UiUtils.hideSoftKeyboard(this, contentEdit);

            Message m = createMessage();
            if (m != null) {
                sendMessage(m);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the caches off the UI thread through BackgroundTask, then rebuilds the suggestion
     * list in onPostExecute. The client is captured when the task is constructed in onCreate.
     */
    private class FetchRecipientsTask extends BackgroundTask {
        private CoreClient client = core.client();

        public FetchRecipientsTask() {
            super(SendMessageActivity.this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Refetch if cache is older than 1 hour.
                if (client.getUserCache().getListAge() > REFETCH_AGE) {
                    client.getUserCache().fetchList();
                }
                // Groups are refetched through the cache's own age check, using the same one-hour
                // limit.
                client.getGroupCache().getOrFetchGroups(REFETCH_AGE);
            } catch (Exception e) {
                // Failures are logged and swallowed, so onPostExecute still rebuilds from whatever
                // the caches hold.
                Log.e("CDN", "Exception getting recipients", e);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Rebuild the recipient list from the refreshed caches.
            copyRecipients();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.PriorityButton) {
            // The chosen priority updates both the field that createMessage reads and the button
            // label.
            CoreDialogs.selectPriorityDialog(SendMessageActivity.this, false, "", new CoreDialogs.SelectPriorityListener() {                
                @Override
                public void onSelected(Priority p) {
                    priority = p;
                    priorityButton.setText(Translations.jobPriority(getBaseContext(), priority));
                }
            }).show();
        }
    }

    /**
     * Queues the message through the REST client, puts it at the head of the cached message list
     * and marks the original as replied before clearing both fields. If queueing throws, the cache
     * and fields are left untouched and a toast shows the error.
     */
    private void sendMessage(Message m) {
        try {
            MessageCache.queueSendMessage(core.client().getRestClient(), m);
            core.client().getMessageCache().getMessages().add(0, m);
            if (replyId >= 0 && core != null && core.service() != null) {
                Message orgMsg = core.client().getMessageCache().getMessageById(replyId);
                if (orgMsg != null) {
                    orgMsg.setReplied(true);
                }
            }
            contentEdit.setText("");
            toText.setText("");

        } catch (RestClientException e) {
            Log.e("CDN.sendMessage", "Failed to send", e);
            Toast.makeText(this, ErrorMessages.format(this, R.string.Failed, e, false), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Validates in order: non-empty body, non-blank recipients, then each recipient token. Any
     * failure shows a toast and returns null.
     */
    private Message createMessage() {
        Message m = new Message();
        User me = core.client().getMe();
        String content = getContent();
        if (getContent().length() == 0) {
            Toast.makeText(this, R.string.NoContent, Toast.LENGTH_SHORT).show();
            return null;
        }
        m.setContent(content);
        m.setDate(new Date());
        m.setPriority(priority);
        m.setFromUserId(me.getId());
        m.setFromUserName(me.shortName());
        String recipient = toText.getText().toString();
        if (recipient.trim().length() == 0) {
            Toast.makeText(this, R.string.NoRecipients, Toast.LENGTH_SHORT).show();
            return null;
        } 
        // Splits on commas with optional surrounding whitespace. "u1 , Sales (group)," gives "u1"
        // and "Sales (group)"; String.split drops the trailing empty token.
        String[] recipients = recipient.split("\\s*,\\s*");
        for (String r : recipients) {
            // The localized " (group)" suffix is removed before the group lookup, so "Sales
            // (group)" looks up "Sales". A bare name that matches a group is treated as that group
            // as well.
            Group group = core.client().getGroupCache().getGroupByName(r.replaceAll(" \\(" + getString(R.string.group) + "\\)", ""));
            if (group != null) {
                m.setToGroupId(group.getId());
                Log.d("CDN", "To group " + group.getId());
            } else if (r.equals(getString(R.string.AllUsers))) {
                m.setToAll(true);
            } else {
                // Anything that is not a group or all users must resolve to a user id, otherwise the whole
                // message is rejected.
                Long userId = core.client().getUserCache().getUserIdByName(r);
                if (userId == null) {
                    Toast.makeText(this, getString(R.string.UnknownRecipient) + ": " + r, Toast.LENGTH_SHORT).show();
                    return null;
                }
                m.addRecipientId(userId);
                Log.d("CDN", "To user " + userId);
            }
        }
        // This check runs only after every token has resolved. A message may address a group or a
        // set of users, but not both.
        if (m.getToGroupId() != null && m.getToUserIds() != null && !m.getToUserIds().isEmpty()) {
            Toast.makeText(this, R.string.RecipientEitherGroupOrUsers, Toast.LENGTH_SHORT).show();
            return null;
        }
        if (replyId >= 0) {
            m.setInReplyToId(replyId);
        }
        return m;
    }
    
    /**
     * Every text change rebuilds the adapter, so suggestions always come from the current
     * recipients list.
     */
    private void setRecipientText(String text) {
        toText.setText(text);
        updateRecipientAdapter();
    }
    
    /**
     * With a threshold of 1, suggestions appear after the first typed character.
     */
    private void updateRecipientAdapter() {
        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, recipients);
        toText.setAdapter(ad);
        toText.setThreshold(1);
        Log.d("CDN", ad.getCount() + " recipients");
        ad.notifyDataSetChanged();
    }

    /**
     * Html.toHtml wraps the text in paragraph elements with a direction attribute, and the regex
     * strips those opening and closing tags. Trimming then removes the trailing newline, so typed
     * "hi" comes back as "hi".
     */
    private String getContent() {
        // Convert to HTML and strip the paragraph tags.
        return Html.toHtml(contentEdit.getText()).replaceAll("<.?p.*?>", "").trim();
    }


    /**
     * Reconciles the existing StyleSpans around [s1, s2] with the style for newly typed text. A
     * span of the same style is absorbed by widening the range. A span of another style is split,
     * removed or trimmed: existing 0..10 over a new range 3..5 becomes 0..3 and 5..10, and
     * existing 2..8 over a new range 5..10 becomes 2..5.
     */
    private void setStyle(int s1, int s2, final int flags) {
        final Spannable t = contentEdit.getText();
        int style = currentStyle();
        // The query starts one character early so that a span ending just before the insertion
        // point is found and can be merged. When s1 is 0 the query starts at -1.
        for (StyleSpan existingSpan : t.getSpans(s1 - 1, s2, StyleSpan.class)) {
            final int existingS1 = t.getSpanStart(existingSpan);
            final int existingS2 = t.getSpanEnd(existingSpan);
            if (existingSpan.getStyle() == style) {
                // Merge with a span of the same style.
                if (s1 > existingS1) {
                    s1 = existingS1;
                }
                if (s2 < existingS2) {
                    s2 = existingS2;
                }
                t.removeSpan(existingSpan);
            } else if (existingS2 > s2 && existingS1 < s1) {
                Log.d("CDN", "Split middle");
                t.setSpan(new StyleSpan(existingSpan.getStyle()), existingS1, s1, flags);
                t.setSpan(new StyleSpan(existingSpan.getStyle()), s2, existingS2, flags);
                t.removeSpan(existingSpan);
            } else if (existingS2 <= s2 && existingS1 >= s1) {
                Log.d("CDN", "Replace");
                t.removeSpan(existingSpan);
            } else if (existingS2 > s1 && existingS1 < s1) {
                Log.d("CDN", "Trim start s " + existingS1 + " e " + existingS2 + " start " + s1 + " end " + s2);
                t.setSpan(new StyleSpan(existingSpan.getStyle()), existingS1, s1, flags);
                t.removeSpan(existingSpan);
            } else if (existingS2 > s2 && existingS1 < s2) {
                Log.d("CDN", "Trim end s " + existingS1 + " e " + existingS2 + " start " + s1 + " end " + s2);
                t.setSpan(new StyleSpan(existingSpan.getStyle()), s2, existingS2, flags);
                t.removeSpan(existingSpan);
            }
        }
        // Normal text needs no span, so the cut-out range is simply left unstyled. The endpoints
        // are ordered in case merging reversed them.
        if (style != Typeface.NORMAL)
            t.setSpan(new StyleSpan(style), s1 < s2 ? s1 : s2, s1 < s2 ? s2 : s1, flags);
    }

    /**
     * Style for newly typed text: always Typeface.NORMAL here, so setStyle only removes or trims
     * other-style spans over typed text.
     */
    private int currentStyle() {
        return Typeface.NORMAL;
    }

    /**
     * Does nothing without a service. Otherwise it merges user names, email addresses and full
     * names, removes the current user's own three identifiers, then appends each group with its
     * localized suffix.
     */
    private void copyRecipients() {
        if ((core == null || core.service() == null)) {
            return;
        }
        CoreClient client = core.client();
        recipients.clear();
        recipients.addAll(client.getUserCache().getUserNames());
        recipients.addAll(client.getUserCache().getEmailAddresses());
        recipients.addAll(client.getUserCache().getFullNames());

        // Remove me
        User me = client.getMe();
        recipients.remove(me.getUserName());
        recipients.remove(me.getFullName());
        recipients.remove(me.getEmailAddress());
        // Drops null entries so the adapter receives only strings.
        for (Iterator<String> i = recipients.iterator(); i.hasNext();) {
            if (i.next() == null) {
                i.remove();
            }
        }
        for (Group g : client.getGroupCache().getGroups()) {
            recipients.add(g.getName() + " (" + getString(R.string.group) + ")");
        }

        // Enables the field once any recipient is known; onCreate disables it until then.
        toText.setEnabled(!recipients.isEmpty());
        updateRecipientAdapter();
    }
    
    /**
     * An EditText that forwards selection changes to a single listener. Its three constructors
     * match View's, so it can be inflated from a layout.
     */
    public static class CustomEditText extends EditText {
        OnSelectionListener listener;
        
        public interface OnSelectionListener {
            public void onSelectionChanged(int selStart, int selEnd);
        }
        
        public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
        
        public CustomEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
        
        public CustomEditText(Context context) {
            super(context);
        }
        
        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            // The superclass constructor can report a selection before any listener is set, so a
            // null listener has to be tolerated.
            if (listener != null) {
                listener.onSelectionChanged(selStart, selEnd);
            }
        }
        
        /**
         * Only one listener is kept: a new one replaces the old, and null turns forwarding off.
         */
        public void setOnSelectionListener(OnSelectionListener l) {
            listener = l;
        }
    }
}
