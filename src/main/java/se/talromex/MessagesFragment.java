/*
 * Shows the user's messages as a chat-style list of bubbles, taken from the message cache of the
 * shared core connection and refetched in the background. On resume, once the core reports the
 * current user is available, it creates an image cache, registers itself as the service's message
 * listener and copies the cache into a local list; pause removes the listener and clears the image
 * cache. The anonymous adapter reads that list, and bindView styles each row by sender, priority
 * and read state, rendering content as HTML whose inline images load asynchronously.
 * FetchMessagesTask performs every fetch, whether from the menu, swipe-to-refresh or the stale-age
 * check, and then recopies the list.
 */
package se.talromex;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import net.talromex.android.common.util.BackgroundTask;
import net.talromex.android.common.util.CommonAnimations;
import net.talromex.android.common.util.ImageCache;
import net.talromex.android.core.CoreService;
import net.talromex.android.core.CoreServiceConnection;
import net.talromex.android.core.R;

import roboguice.RoboGuice;
import roboguice.fragment.RoboListFragment;
import roboguice.inject.InjectView;

import se.talromex.common.Priority;
import se.talromex.core.client.entities.Attachment;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Message;

public class MessagesFragment extends RoboListFragment
        implements CoreService.MessageReceivedListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Options ids are dispatched in onOptionsItemSelected and context ids in
     * onContextItemSelected, so equal values across the two groups are handled by different
     * callbacks.
     */
    private static final int MENU_ADD = 1003;
    private static final int CONTEXT_MENU_REPLY = 1001;
    private static final int CONTEXT_MENU_REPLY_ALL = 1002;
    private static final int MENU_FETCH_MORE = 1002;
    private static final int MENU_REFRESH = 1001;

    /**
     * 1000 × 60 × 60 = 3,600,000 ms; onResume compares it with the message cache's getAge() to
     * decide whether to refetch.
     */
    public static final long REFETCH_AGE = 1000 * 60 * 60;

    /**
     * Limit passed to the message fetch; each "fetch more" doubles it, 10 → 20 → 40.
     */
    private Integer maxMessages = 10;

    /**
     * Local copy of the cache in reversed order, replaced wholesale by copyMessages and read only
     * through the adapter.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private CoreServiceConnection core;

    /**
     * Null until the ME_AVAILABLE runnable in onResume runs, and imageGetter returns no image
     * while it is null; cleared in onPause and recreated on each resume.
     */
    private ImageCache imageCache;
    /**
     * Replaced by the content TextView's width once that view has been laid out; wider inline
     * images are scaled down to it.
     */
    private int maxImageWidth = 100;

    /**
     * True while a FetchMessagesTask runs; onPrepareOptionsMenu hides the refresh item while it is
     * set.
     */
    private boolean refreshing;

    /**
     * Floating send button used on Lollipop and later instead of the action-bar item; its
     * visibility follows the MENU_ADD permission check.
     */
    private ImageButton addButton;

    @Inject
    private NotificationManager notificationManager;
    @Inject
    private LayoutInflater inflater;

    /**
     * Injected only in onViewCreated through injectViewMembers, so it is null until the view
     * exists.
     */
    @InjectView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.messages, container, false);
        // Outline providers exist from Lollipop on; on older versions addButton stays null and the
        // send action remains in the action bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if ((addButton = (ImageButton) view.findViewById(R.id.addButton)) != null) {
                // Gives the button a circular outline, so its shadow and clipping match a circle
                // of the round_button_diameter dimension.
                ViewOutlineProvider circleOutlineProvider = new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        int diameter = getResources().getDimensionPixelSize(R.dimen.round_button_diameter);
                        outline.setOval(0, 0, diameter, diameter);
                    }
                };
                addButton.setOutlineProvider(circleOutlineProvider);
            }
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), SendMessageActivity.class));
                }
            });
            // Starts hidden; onPrepareOptionsMenu shows it only when the user may send messages.
            addButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injects only non-view members here, because the views do not exist yet; view members are
        // injected in onViewCreated.
        RoboGuice.getInjector(getActivity()).injectMembersWithoutViews(this);

        core = Application.getCore();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);


        // Inject components from view (swipeLayout)
        RoboGuice.getInjector(getActivity()).injectViewMembers(this);

        setListAdapter(adapter);
        getListView().setDivider(null);
        // Newest-first ordering comes from the adapter's index mapping, so the list itself is not
        // stacked from the bottom.
        getListView().setStackFromBottom(false);
        getListView().setOnItemClickListener(this);
        // Long-press on a row opens the reply context menu built in onCreateContextMenu.
        registerForContextMenu(getListView());

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(R.color.refresh1, R.color.refresh2, R.color.refresh3, R.color.refresh4);

        // Without a bound core service the adapter reports no rows, so any host other than
        // MainActivity is closed.
        if (!core.isBound() && getActivity() != null && !(getActivity() instanceof MainActivity))
            getActivity().finish();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Deferred until the core reaches ME_AVAILABLE, because bindView and formatFromText call
        // getMe() on the client.
        core.runOnInitState(new CoreService.InitStateRunnable(CoreService.InitState.ME_AVAILABLE) {
            @Override
            public void run() {
                imageCache = new ImageCache(core.service().getCacheDir().getAbsolutePath() + "/images");
                core.service().setMessageReceivedListener(MessagesFragment.this);
                copyMessages();

                // Refetches only when the cache is older than REFETCH_AGE: an empty list gets a
                // blocking, cancellable progress dialog, while a non-empty one refreshes silently.
                if (core.client().getMessageCache().getAge() > REFETCH_AGE) {
                    if (adapter.getCount() == 0)
                        new FetchMessagesTask().progressDialog(getString(R.string.Synchronizing)).cancelable().execute();
                    else
                        new FetchMessagesTask().execute();
                }
                // Re-evaluates the menu now that the client exists, so the send permission check
                // in onPrepareOptionsMenu can pass.
                if (getActivity() != null) getActivity().invalidateOptionsMenu();
            }
        });

        // The new-message notification is dismissed because the user is now viewing the messages.
        notificationManager.cancel(CoreService.Constants.NOTIFICATION_ID_NEW_MESSAGE);

        Application.trackScreenView(this);
    }

    @Override
    public void onPause() {
        // Unregisters the listener so the service stops calling onMessagesReceived while the
        // fragment is paused.
        if (core.service() != null)
            core.service().setMessageReceivedListener(null);
        if (imageCache != null)
            imageCache.clear();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(1, MENU_REFRESH, 8, R.string.Update).setIcon(R.drawable.ic_action_refresh)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(1, MENU_ADD, 10, R.string.SendMessage).setIcon(R.drawable.ic_action_edit)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(1, MENU_FETCH_MORE, 0, R.string.FetchMore).setIcon(android.R.drawable.ic_menu_more);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hidden while a fetch is running, which prevents overlapping refreshes started from the
        // menu.
        menu.findItem(MENU_REFRESH).setVisible(!refreshing);
        if (core == null || core.client() == null) {
            menu.findItem(MENU_ADD).setVisible(false);
        } else {
            // Sending needs both the general "send_messages" permission and that permission in at
            // least one group.
            menu.findItem(MENU_ADD).setVisible(core.client().hasPermission("send_messages") && core.client().hasPermissionInAnyGroup("send_messages"));
        }
        // On Lollipop and later the send action moves to the floating button, so the action-bar
        // item is always hidden after its visibility is copied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (addButton != null)
                addButton.setVisibility(menu.findItem(MENU_ADD).isVisible() ? View.VISIBLE : View.GONE);
            menu.findItem(MENU_ADD).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_REFRESH:
                if (core.service() != null)
                    new FetchMessagesTask().progressDialog(getString(R.string.Synchronizing)).cancelable().execute();
                return true;
            case MENU_FETCH_MORE:
                if (core.service() != null) {
                    // Raises the limit before fetching, so repeated taps load 20, then 40
                    // messages, and so on.
                    if (maxMessages != null) maxMessages *= 2;
                    new FetchMessagesTask().progressDialog(getString(R.string.Synchronizing)).cancelable().execute();
                }
                return true;
            case MENU_ADD:
                startActivity(new Intent(getActivity(), SendMessageActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The context menu is built only when the user can send in some group; its header shows
        // the same "from … to …" text as the row.
        if (info != null && core.client().hasPermissionInAnyGroup("send_messages")) {
            Message message = (Message) adapter.getItem(info.position);
            menu.setHeaderTitle(formatFromText(message));
            menu.add(0, CONTEXT_MENU_REPLY, 0, R.string.Reply);
            // Reply-all is offered only for messages sent to a group or to all users.
            if (message.getToGroupId() != null || message.isToAll())
                menu.add(0, CONTEXT_MENU_REPLY_ALL, 0, R.string.ReplyAll);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        Message message = (Message) adapter.getItem(info.position);
        switch (menuItem.getItemId()) {
            case CONTEXT_MENU_REPLY:
                Intent intent = new Intent(getActivity(), SendMessageActivity.class);
                // "reply" carries the message id so SendMessageActivity can address the reply.
                intent.putExtra("reply", message.getId());
                startActivity(intent);
                return true;
            case CONTEXT_MENU_REPLY_ALL:
                intent = new Intent(getActivity(), SendMessageActivity.class);
                intent.putExtra("reply", message.getId());
                intent.putExtra("replyAll", true);
                startActivity(intent);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onMessageClick((Message) adapter.getItem(position));
    }

    /**
     * Opens the composer as a reply, and returns without doing anything for system messages (null
     * sender), when no client exists, for the user's own messages, or when the user lacks group
     * send permission.
     */
    private void onMessageClick(Message message) {
        if (message == null) return;
        if (message.getFromUserId() == null) return;
        if (core.client() == null) return;
        if (message.getFromUserId().equals(core.client().getMe().getId())) return; // Not reply to your own message
        if (!core.client().hasPermissionInAnyGroup("send_messages"))
            return;
        Intent intent = new Intent(getActivity(), SendMessageActivity.class);
        // A message without an id is addressed by the sender's short name instead.
        if (message.getId() != null)
            intent.putExtra("reply", message.getId());
        else
            intent.putExtra("to", message.fromShortName());
        startActivity(intent);
    }

    @Override
    public void onMessagesReceived() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                copyMessages();
            }
        });
    }

    private View createView(ViewGroup container) {
        return inflater.inflate(R.layout.message, container, false);
    }

    @SuppressWarnings("deprecation")
    private void bindView(View view, final Message originalMessage) {
        if (originalMessage == null) {
            Log.e("CDN", "null message");
            return;
        }
        // "out" means the current user sent the message; it selects bubble style, margin side and
        // click behaviour.
        boolean out = originalMessage.getFromUserId() != null && originalMessage.getFromUserId().equals(core.client().getMe().getId());

        LinearLayout linearLayout = view.findViewById(R.id.messageLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
        if (out) {
            // Every priority whose ordinal is at or above URGENT gets the urgent background.
            if (originalMessage.getPriority() != null && originalMessage.getPriority().ordinal() >= Priority.URGENT.ordinal())
                linearLayout.setBackgroundResource(R.drawable.listitem_background_message_out_urgent);
            else
                linearLayout.setBackgroundResource(R.drawable.listitem_background_message_out);
            // Outgoing bubbles are indented 40 px from the left and incoming ones 40 px from the
            // right, giving the chat layout.
            params.setMargins(40, 0, 0, 0);
        } else {
            if (originalMessage.getPriority() != null && originalMessage.getPriority().ordinal() >= Priority.URGENT.ordinal())
                linearLayout.setBackgroundResource(R.drawable.listitem_background_message_in_urgent);
            else
                linearLayout.setBackgroundResource(R.drawable.listitem_background_message_in);
            params.setMargins(0, 0, 40, 0);
        }

        TextView from = view.findViewById(R.id.fromText);
        from.setText(formatFromText(originalMessage));
        from.requestLayout();

        TextView time = view.findViewById(R.id.timeText);
        time.setText(se.talromex.common.Formatting.dateDifference(originalMessage.getDate(), new Date()));

        TextView content = view.findViewById(R.id.contentText);
        // Content that already contains anchor tags keeps them clickable through
        // LinkMovementMethod; otherwise plain URLs, emails, phone numbers and addresses are
        // auto-linked.
        if (originalMessage.getContent() != null && originalMessage.getContent().contains("<a ")) {
            content.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            content.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
        }

        if (originalMessage.getContent() != null) {
            // Width is zero before layout, so the first rows keep the previous value, initially
            // 100.
            if (content.getWidth() > 0)
                maxImageWidth = content.getWidth();
            // imageGetter may start a download and return null; the image then appears when
            // FetchImageTask triggers a rebind.
            Spanned html = Html.fromHtml(originalMessage.getContent(), imageGetter, null);
            content.setText(html);
        } else {
            content.setText("");
        }
        // Only incoming messages reply on tap; outgoing rows clear the listener left by a recycled
        // view.
        if (!out) {
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMessageClick(originalMessage);
                }
            });
        } else {
            content.setOnClickListener(null);
        }

        ImageView priorityImage = view.findViewById(R.id.priorityIcon);
        Drawable priorityIcon = JobsFragment.getPriorityIcon(getResources(), originalMessage.getPriority());
        if (priorityIcon != null) {
            priorityImage.setImageDrawable(priorityIcon);
            priorityImage.setVisibility(View.VISIBLE);
        } else {
            priorityImage.setVisibility(View.GONE);
        }

        ImageView repliedImage = view.findViewById(R.id.repliedIcon);
        if (originalMessage.isReplied()) {
            repliedImage.setVisibility(View.VISIBLE);
        } else {
            repliedImage.setVisibility(View.GONE);
        }

        // Unread senders are drawn black and read ones gray; because the message is marked read
        // below, the next rebind shows it gray.
        if (!originalMessage.isRead()) {
            from.setTextColor(Color.BLACK);
        } else {
            from.setTextColor(Color.GRAY);
        }

        LinearLayout attachmentsLayout = view.findViewById(R.id.attachmentsLayout);
        if (originalMessage.getAttachments() != null && !originalMessage.getAttachments().isEmpty()) {
            attachmentsLayout.setVisibility(View.VISIBLE);
            // Clears attachments a recycled view may still hold before adding this message's own.
            attachmentsLayout.removeAllViews();
            for (Attachment attachment : originalMessage.getAttachments()) {
                attachmentsLayout.addView(createAttachmentView(attachment));
            }
        } else {
            attachmentsLayout.setVisibility(View.GONE);
        }

        // Marks the message read locally once it has been displayed.
        originalMessage.setRead(true);

        // Animate new messages
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Only messages still in the service's incoming list animate; copyMessages clears that
            // list 500 ms later, so later rebinds stay still.
            if (core.service() != null && core.service().getIncomingMessages().contains(originalMessage)) {
                // Transient state keeps the ListView from recycling this row while it slides in,
                // and the listener releases it when the animation ends.
                view.setHasTransientState(true);
                Animation animation = CommonAnimations.inFromLeft(200);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            view.setHasTransientState(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                view.startAnimation(animation);
            }
        }
    }

    private View createAttachmentView(final Attachment attachment) {
        View view = inflater.inflate(R.layout.message_attachment_item, null);
        TextView title = view.findViewById(androidx.media.R.id.text);
        title.setText(attachment.getTitle());

        TextView description = view.findViewById(R.id.description);
        description.setText(attachment.getDescription());
        description.setVisibility(attachment.getDescription() != null && attachment.getDescription().length() > 0 ? View.VISIBLE : View.GONE);

        ImageView icon = view.findViewById(androidx.media.R.id.icon);
        // The icon is chosen by attachment type: "job", "route", or a generic paperclip for any
        // other type.
        if ("job".equals(attachment.getType())) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.glyphicons_357_suitcase));
        } else if ("route".equals(attachment.getType())) {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.glyphicons_026_road));
        } else {
            icon.setImageDrawable(getResources().getDrawable(R.drawable.glyphicons_062_attach));
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jobs and routes open their viewers with the reference id; other types are only
                // logged.
                if ("job".equals(attachment.getType())) {
                    Intent intent = new Intent(getActivity(), JobViewPagerActivity.class);
                    intent.putExtra("jobId", attachment.getReferenceId());
                    startActivity(intent);
                } else if ("route".equals(attachment.getType())) {
                    Intent intent = new Intent(getActivity(), RouteViewActivity.class);
                    intent.putExtra("routeId", attachment.getReferenceId());
                    startActivity(intent);
                } else {
                    Log.d("CDN.messages", "Click attachment " + attachment.getType() + " " + attachment.getReferenceId());
                }
            }
        });
        return view;
    }

    /**
     * Builds the row header as sender plus optional recipient; for example, the user's own message
     * to two users gives "Me to 2 users", while a system message to all gives the system label
     * plus "to" and the all-users label.
     */
    private String formatFromText(Message message) {
        String result;
        if (message.getFromUserId() == null) {
            result = getString(R.string.SystemMessage);
        } else if (message.getFromUserId().equals(core.client().getMe().getId())) {
            result = getString(R.string.Me);
        } else {
            result = message.fromShortName();
        }
        if (message.getToGroupId() != null) {
            Group group = core.client().getGroupCache().getGroupById(message.getToGroupId());
            // A group id missing from the group cache still shows a placeholder instead of
            // failing.
            if (group != null)
                result += " " + getString(R.string.to) + " " + group.getName();
            else
                result += " " + getString(R.string.to) + " (group)?";
        } else if (message.isToAll()) {
            result += " " + getString(R.string.to) + " " + getString(R.string.AllUsers);
        } else if (message.getFromUserId() != null && message.getFromUserId().equals(core.client().getMe().getId())) {
            result += " " + getString(R.string.to) + " ";
            if (message.getToUserIds().size() == 1) {
                result += core.client().getUserCache().shortName(message.getToUserIds().get(0));
            } else {
                result += message.getToUserIds().size() + " " + getString(R.string.Users).toLowerCase();
            }
        }
        return result;
    }

    /**
     * Does nothing until the service, client, cache and its message list all exist.
     */
    private void copyMessages() {
        if (core == null || core.service() == null || core.client() == null ||
                core.client().getMessageCache() == null || core.client().getMessageCache().getMessages() == null)
            return;
        messages.clear();
        messages.addAll(core.client().getMessageCache().getMessages());
        // The adapter reverses the index again, so positions follow cache order: cache [A,B,C]
        // becomes [C,B,A] here and getItem(0) returns A.
        Collections.reverse(messages);
        adapter.notifyDataSetChanged();
        // Schedule clearing of incoming messages, so that they are animated
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                core.service().clearIncomingMessages();
            }
        }, 500);
    }

    /**
     * Reports no rows and null items while no service is bound, even if the list still holds
     * messages.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            if (core == null || core.service() == null)
                return 0;
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            if (core == null || core.service() == null)
                return null;
            return messages.get(messages.size() - position - 1);
        }

        @Override
        public long getItemId(int position) {
            if (core == null || core.service() == null)
                return 0;
            Message message = (Message) getItem(position);
            // Messages without an id report item id 0.
            return message.getId() != null ? message.getId() : 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = createView(parent);
            }
            bindView(view, (Message) getItem(position));
            return view;
        }

    };

    @Override
    public void onRefresh() {
        new FetchMessagesTask().execute();
    }

    @SuppressWarnings("deprecation")
    private class FetchMessagesTask extends BackgroundTask {

        public FetchMessagesTask() {
            super(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            refreshing = true;
            if (getActivity() != null) getActivity().invalidateOptionsMenu();
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (core != null && core.client() != null) {
                try {
                    // Exceptions are logged and not rethrown, so onPostExecute still runs and
                    // resets the refreshing state.
                    core.client().getMessageCache().fetch(true, maxMessages);
                } catch (Exception e) {
                    Log.e("CDN", "Exception getting messages", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            refreshing = false;
            swipeLayout.setRefreshing(false);
            // The list is recopied only while attached, but the refreshing flag and spinner are
            // reset in every case.
            if (getActivity() != null) {
                copyMessages();
                Log.v("CDN", adapter.getCount() + " messages");
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    /**
     * Called by Html.fromHtml for each image tag; it either returns a cached, size-bounded
     * drawable or starts a download and returns null.
     */
    private Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            if (imageCache == null) return null;
            if (!imageCache.has(source)) {
                new FetchImageTask(source).execute();
                return null;
            } else {
                Drawable d = imageCache.get(source);
                if (d != null) {
                    int width = d.getIntrinsicWidth();
                    int height = d.getIntrinsicHeight();
                    // Scales proportionally with integer arithmetic: a 400×300 image with
                    // maxImageWidth 100 becomes 100 wide and 300 × 100 / 400 = 75 high.
                    if (width > maxImageWidth) {
                        height = height * maxImageWidth / width;
                        width = maxImageWidth;
                    }
                    d.setBounds(0, 0, width, height);
                }
                return d;
            }
        }
    };

    /**
     * Downloads one image into the cache and, on success, refreshes the list so imageGetter finds
     * it on the next bind.
     */
    private class FetchImageTask extends AsyncTask<Void, Void, Drawable> {
        String url;

        public FetchImageTask(String url) {
            this.url = url;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            Log.v("CDN", "FetchImageTask " + url);
            Drawable d = imageCache.getOrDownload(url);
            Log.v("CDN", "FetchImageTask drawable " + d);
            return d;
        }

        @Override
        protected void onPostExecute(Drawable d) {
            if (d != null) {
                Log.d("CDN.msg", "Got image - update it");
                // The rebind reruns Html.fromHtml, which now hits the cache; a null result leaves
                // the list unchanged.
                adapter.notifyDataSetChanged();
            }
        }

    }
}
