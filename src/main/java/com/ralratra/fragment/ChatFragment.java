/*
 * Shows one meeting's chat and keeps it current from the server while the screen is resumed.
 * onActivityCreated starts loader 0, which reads the stored messages and this meeting's not-sent
 * messages. Its result fills the shared messages list and starts a poll on loader 1. Each poll
 * result posts the next poll until the fragment pauses. Each typed message gets a negative id, is
 * saved as not sent and is posted by its own loader. On success, the server's copy replaces it in
 * the same row. The rows are drawn from three shared fields: messages, senders and
 * sendingMessagesIds.
 */
package com.ralratra.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralratra.R;
import com.ralratra.concurrent.BaseLoader;
import com.ralratra.concurrent.LoaderIdsGenerator;
import com.ralratra.dialog.ResendMessageDialog;
import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.primaryObject.Message;
import com.ralratra.primaryObject.User;
import com.ralratra.provider.AuthorizationInformationProvider;
import com.ralratra.provider.message.DiscussedMeetingIdProvider;
import com.ralratra.provider.message.MessagesProvider;
import com.ralratra.provider.message.NotSentMessagesProvider;
import com.ralratra.provider.user.UsersProvider;
import com.ralratra.provider.web.DownloadStateProvider;
import com.ralratra.toast.NetworkErrorToast;
import com.ralratra.util.TimeUtils;
import com.ralratra.view.recyclerView.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat of the meeting given under "m_i". Shows the stored messages, polls new ones while shown
 * (the service skips the discussed meeting meanwhile) and sends what the user types. A message
 * that fails to send is kept in NotSentMessagesProvider and can be resent by tapping it.
 */
public class ChatFragment extends Fragment implements View.OnClickListener,
        ResendMessageDialog.OnResendMessageListener, DialogInterface.OnDismissListener {
    // The target lives in MainFragment's child fragment manager while this screen is shown in
    // the activity's, which the support library refuses as a target, so the target is kept here.
    private Fragment targetFragment;

    /**
     * Super is not called, so getTargetFragment() stays unset for this fragment, and
     * notifyNewMessage reads the field instead.
     */
    @Override
    public void setTargetFragment(Fragment fragment, int requestCode) {
        targetFragment = fragment;
    }


    /**
     * Called with the id of each message newly stored here, whether it came from a poll or is the
     * server's copy of a sent message.
     */
    public interface OnNewMessageListener {

        void onNewMessage(int messageId);

    }

    /**
     * The next poll is posted only from the previous poll's onLoadFinished, so polls never
     * overlap, and the interval counts from the end of one poll.
     */
    private static final int POLLING_INTERVAL_MILLIS = 5000;

    // loader IDs; sending loaders get negative generated IDs
    private final int STORED_MESSAGES_GETTING_LOADER_ID = 0;
    /**
     * initLoader on an id whose loader still exists only reattaches to it, so a poll posted while
     * one is running starts no second request. Every result destroys its loader, so the next
     * initLoader starts fresh.
     */
    private final int NEW_MESSAGES_GETTING_LOADER_ID = 1;

    private FragmentActivity activity;
    private int meetingId;
    private int authorizedUserId;
    private String authorizationToken;
    private LoaderManager loaderManager;
    private LoaderIdsGenerator loaderIdsGenerator;
    private MessagesGettingLoaderListener messagesGettingLoaderListener;
    private MessageSendingLoaderListener messageSendingLoaderListener;
    private MessagesProvider messagesProvider;
    private NotSentMessagesProvider notSentMessagesProvider;
    private DownloadStateProvider downloadStateProvider;
    /**
     * The same list object is handed to the adapter, so adding to it here and inserting through
     * the adapter both change what is shown.
     */
    private List<Message> messages;
    /**
     * Maps a user id to a User and is filled only on the main thread from loader results. A row
     * whose sender is missing shows an empty name.
     */
    private Map<Integer, User> senders;
    /**
     * Holds the ids of not-sent messages whose request is still running, and hides their not-sent
     * label meanwhile.
     */
    private Set<Integer> sendingMessagesIds;
    /**
     * Polling waits for this flag, so a resume that comes before the stored messages arrive starts
     * no poll. The stored-messages result starts it instead.
     */
    private boolean storedMessagesShown;
    private MessageViewAdapter messageViewAdapter;
    private ResendMessageDialog resendMessageDialog;
    private View resendingMessageView;
    private Handler handler;
    private Runnable newMessagesPoller;

    // views
    private RecyclerView messagesList;
    private EditText messageInput;
    private Button messageSendingButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read on every creation, since the caller reuses the instance with new arguments.
        meetingId = getArguments().getInt("m_i");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        messagesList = (RecyclerView) view.findViewById(R.id.chatMessagesList);
        messageInput = (EditText) view.findViewById(R.id.chatMessageInput);
        messageSendingButton = (Button) view.findViewById(R.id.chatMessageSendingButton);
        messageSendingButton.setOnClickListener(this);
        return view;
    }

    /**
     * All state is built anew here. The stored-messages load at the end fills the list, and its
     * result starts the first poll.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        AuthorizationInformationProvider authorizationInformationProvider =
                AuthorizationInformationProvider.getInstance(activity);
        authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
        authorizationToken = authorizationInformationProvider.getAuthorizationToken();
        messagesProvider = MessagesProvider.getInstance(activity);
        notSentMessagesProvider = NotSentMessagesProvider.getInstance(activity);
        downloadStateProvider = DownloadStateProvider.getInstance(activity);
        loaderManager = getLoaderManager();
        loaderIdsGenerator = new LoaderIdsGenerator(loaderManager);
        messagesGettingLoaderListener = new MessagesGettingLoaderListener();
        messageSendingLoaderListener = new MessageSendingLoaderListener();
        messages = new ArrayList<>();
        senders = new HashMap<>();
        sendingMessagesIds = new HashSet<>();
        storedMessagesShown = false;
        messageViewAdapter = new MessageViewAdapter(messages);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        // Rows fill the list from the bottom, as in a chat.
        linearLayoutManager.setStackFromEnd(true);
        messagesList.setLayoutManager(linearLayoutManager);
        messagesList.setAdapter(messageViewAdapter);
        handler = new Handler();
        // The poller only starts the loader. Rescheduling happens in onLoadFinished, so a poll
        // that fails or returns nothing still leads to the next one while resumed.
        newMessagesPoller = new Runnable() {
            @Override
            public void run() {
                loaderManager.initLoader(NEW_MESSAGES_GETTING_LOADER_ID, null,
                        messagesGettingLoaderListener);
            }
        };
        loaderManager.initLoader(STORED_MESSAGES_GETTING_LOADER_ID, null,
                messagesGettingLoaderListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service leaves this meeting's messages to the chat while it is shown.
        DiscussedMeetingIdProvider.getInstance().set(meetingId);
        if (storedMessagesShown) {
            handler.post(newMessagesPoller);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the id lets the service handle this meeting again. A load already running still
        // finishes, but since the fragment is no longer resumed, it posts no next poll.
        DiscussedMeetingIdProvider.getInstance().set(0);
        handler.removeCallbacks(newMessagesPoller);
    }

    @Override
    public void onClick(View view) {
        // Only the send button and the not-sent labels get this listener (see onCreateViewHolder),
        // so any other view here is a not-sent label.
        switch (view.getId()) {
            case R.id.chatMessageSendingButton:
                String text = messageInput.getText().toString().trim();
                // Blank or whitespace-only input is ignored, and the input field keeps it.
                if (!text.isEmpty()) {
                    messageInput.setText("");
                    // Kept as not sent until the server confirms, so a lost request can be resent.
                    Message message = new Message(generateNotSentMessageId(), meetingId,
                            authorizedUserId, text, TimeUtils.currentSecondsUTC());
                    notSentMessagesProvider.add(message);
                    sendMessage(message);
                    // Inserted at the old size, which is the last slot. With 3 messages, the new
                    // one goes to position 3, and the scroll targets 4 - 1 = 3.
                    messageViewAdapter.insertItem(message, messages.size());
                    messagesList.scrollToPosition(messages.size() - 1);
                }
                break;
            default: // the not-sent label of a message
                // Disabled so repeated taps cannot open the dialog twice; onDismiss enables it.
                view.setEnabled(false);
                resendingMessageView = view;
                // Created once and then reused with fresh arguments on each tap.
                if (resendMessageDialog == null) {
                    resendMessageDialog = new ResendMessageDialog();
                    resendMessageDialog.setTargetFragment(this, 0);
                }
                Bundle arguments = new Bundle();
                // The tag is the message id set in onBindViewHolder.
                arguments.putInt("msg_i", (Integer) view.getTag());
                resendMessageDialog.setArguments(arguments);
                resendMessageDialog.show(getFragmentManager(), null);
                break;
        }
    }

    @Override
    public void onResendMessage(int messageId) {
        // A null result means the message is no longer kept as not sent, and nothing happens then.
        Message message = notSentMessagesProvider.get(messageId);
        if (message != null) {
            sendMessage(message);
            // sendMessage has already added the id to sendingMessagesIds, so the rebound row hides
            // its not-sent label.
            messageViewAdapter.notifyItemChanged(messages.indexOf(message));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Null until a label has been tapped.
        if (resendingMessageView != null) {
            resendingMessageView.setEnabled(true);
        }
    }

    /**
     * Not-sent messages get negative IDs below all stored ones, so they never clash with server
     * IDs or with each other.
     */
    private int generateNotSentMessageId() {
        // Works as a running minimum over the not-sent messages of every meeting. For ids -1 and
        // -3 it goes -1 to -2 to -4 and returns -4. With none kept, it returns -1.
        int messageId = -1;
        for (Message message : notSentMessagesProvider.getAll()) {
            if (message.getId() <= messageId) {
                messageId = message.getId() - 1;
            }
        }
        return messageId;
    }

    private void sendMessage(Message notSentMessage) {
        // Added before the loader starts, so rows bound from now on hide the resend offer.
        sendingMessagesIds.add(notSentMessage.getId());
        Bundle arguments = new Bundle();
        arguments.putInt("msg_i", notSentMessage.getId());
        // Each send gets a fresh generated id, so several messages can be in flight at once. The
        // loader finds its message by the "msg_i" argument.
        loaderManager.initLoader(loaderIdsGenerator.generate(), arguments,
                messageSendingLoaderListener);
    }

    private void notifyNewMessage(int messageId) {
        // A target that does not implement OnNewMessageListener is logged and skipped.
        if (targetFragment != null) {
            try {
                ((OnNewMessageListener) targetFragment).onNewMessage(messageId);
            } catch (ClassCastException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Runs in a loader, so rows later show the sender's name without a web request.
     */
    private void loadSender(int senderId, Map<Integer, User> loadedSenders) {
        // The map passed in is the loader's own result, not the senders field, so the background
        // thread never touches shared state. Users the provider does not know are left out.
        if (!loadedSenders.containsKey(senderId)) {
            User sender = UsersProvider.getInstance(activity).get(senderId);
            if (sender != null) {
                loadedSenders.put(senderId, sender);
            }
        }
    }

    private static class MessageViewHolder extends RecyclerView.ViewHolder {
        private TextView senderLabel;
        private TextView textLabel;
        private TextView notSentLabel;

        public MessageViewHolder(View itemView) {
            super(itemView);
            senderLabel = (TextView) itemView.findViewById(R.id.messageSenderLabel);
            textLabel = (TextView) itemView.findViewById(R.id.messageTextLabel);
            notSentLabel = (TextView) itemView.findViewById(R.id.messageNotSentLabel);
        }
    }

    private class MessageViewAdapter extends BaseAdapter<Message, MessageViewHolder> {

        public MessageViewAdapter(List<Message> messages) {
            super(messages);
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View messageView = LayoutInflater.from(activity).inflate(R.layout.item_message, parent, false);
            MessageViewHolder messageViewHolder = new MessageViewHolder(messageView);
            // Every not-sent label sends its taps to onClick, which tells them apart from the send
            // button by id.
            messageViewHolder.notSentLabel.setOnClickListener(ChatFragment.this);
            return messageViewHolder;
        }

        @Override
        public void onBindViewHolder(MessageViewHolder viewHolder, int position) {
            Message message = getItem(position);
            int messageId = message.getId();
            User sender = senders.get(message.getSenderId());
            viewHolder.senderLabel.setText(sender != null ? sender.getName() : "");
            viewHolder.textLabel.setText(message.getText());
            // A message being sent shows no resend offer until its result arrives.
            boolean notSent = notSentMessagesProvider.get(messageId) != null
                    && !sendingMessagesIds.contains(messageId);
            viewHolder.notSentLabel.setVisibility(notSent ? View.VISIBLE : View.GONE);
            viewHolder.notSentLabel.setTag(messageId);
        }
    }

    /**
     * Loader STORED_MESSAGES_GETTING_LOADER_ID gives the stored and not-sent messages of the
     * meeting, NEW_MESSAGES_GETTING_LOADER_ID the messages after the highest downloaded one.
     */
    private class MessagesGettingLoaderListener implements LoaderManager.LoaderCallbacks<ChatFragment.MessagesGettingLoaderListener.LoaderResult> {

        /**
         * Built in the background and read only in onLoadFinished, where its senders are merged
         * into the shared map.
         */
        class LoaderResult {
            private List<Message> messages = new ArrayList<>();
            private Map<Integer, User> senders = new HashMap<>();
        }

        @Override
        public Loader<LoaderResult> onCreateLoader(final int id, Bundle args) {
            // Read on the main thread when the loader is created, so the request asks for messages
            // after the highest id downloaded at that moment.
            final int maximumDownloadedMessageId =
                    downloadStateProvider.getMaximumDownloadedMessageId(meetingId);
            Loader<LoaderResult> loader = new BaseLoader<LoaderResult>(activity) {
                @Override
                public LoaderResult loadInBackground() {
                    LoaderResult loaderResult = new LoaderResult();
                    if (id == STORED_MESSAGES_GETTING_LOADER_ID) {
                        loaderResult.messages.addAll(messagesProvider.getAll(meetingId));
                        for (Message message : notSentMessagesProvider.getAll()) {
                            if (message.getMeetingId() == meetingId) {
                                loaderResult.messages.add(message);
                            }
                        }
                        // Ascending creation time, for example 100 against 160 gives -60. The sort
                        // places not-sent messages at the time they were typed, among the stored
                        // ones.
                        Collections.sort(loaderResult.messages, new Comparator<Message>() {
                            @Override
                            public int compare(Message first, Message second) {
                                return first.getCreationTime() - second.getCreationTime();
                            }
                        });
                        // The user's own name is needed for the first message the user sends.
                        loadSender(authorizedUserId, loaderResult.senders);
                    } else {
                        loadNewMessages(loaderResult, maximumDownloadedMessageId);
                    }
                    // Runs for both loaders, so senders of polled messages are known before their
                    // rows are bound.
                    for (Message message : loaderResult.messages) {
                        loadSender(message.getSenderId(), loaderResult.senders);
                    }
                    return loaderResult;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult loaderResult) {
            int id = loader.getId();
            // Destroyed first, so the next initLoader for this id loads again instead of getting
            // the BaseLoader's kept result.
            loaderManager.destroyLoader(id);
            senders.putAll(loaderResult.senders);
            if (id == STORED_MESSAGES_GETTING_LOADER_ID) {
                messages.addAll(loaderResult.messages);
                messageViewAdapter.notifyDataSetChanged();
                storedMessagesShown = true;
                messageSendingButton.setEnabled(true);
            } else {
                // Stored here rather than in the background, so a cancelled load leaves no trace.
                for (Message message : loaderResult.messages) {
                    int messageId = message.getId();
                    // Skips messages already stored, such as the server copy of a message this
                    // screen sent, so they are not shown twice.
                    if (messagesProvider.get(messageId) == null) {
                        messagesProvider.add(message);
                        messageViewAdapter.insertItem(message, messages.size());
                        notifyNewMessage(messageId);
                    }
                    // Advances for duplicates too. If the stored maximum is 40 and a poll returns
                    // 41 and 42, it becomes 42, and the next poll sends "s_i" 42.
                    if (downloadStateProvider.getMaximumDownloadedMessageId(meetingId) < messageId) {
                        downloadStateProvider.setMaximumDownloadedMessageId(messageId, meetingId);
                    }
                }
            }
            if (!messages.isEmpty()) {
                messagesList.scrollToPosition(messages.size() - 1);
            }
            // The first poll follows the stored messages at once.
            if (isResumed()) {
                // Removing first leaves at most one poll pending, even if onResume posted one in
                // the meantime.
                handler.removeCallbacks(newMessagesPoller);
                handler.postDelayed(newMessagesPoller,
                        id == STORED_MESSAGES_GETTING_LOADER_ID ? 0 : POLLING_INTERVAL_MILLIS);
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderResult> loader) {

        }

        private void loadNewMessages(LoaderResult loaderResult, int maximumDownloadedMessageId) {
            List<Pair<String, String>> urlParameters = new ArrayList<>();
            urlParameters.add(new Pair<>("a_u_i", "" + authorizedUserId));
            urlParameters.add(new Pair<>("a_t", authorizationToken));
            urlParameters.add(new Pair<>("m_i", "" + meetingId));
            urlParameters.add(new Pair<>("s_i", "" + maximumDownloadedMessageId));
            JSONObject jsonObject = new HttpRequestHelper().makeHttpRequest("get_messages.php",
                    "GET", urlParameters);
            // With no response, a nonzero "s_r_c" or a JSON error, the result keeps only the
            // messages parsed before that point, possibly none.
            if (jsonObject != null) {
                try {
                    if (jsonObject.getInt("s_r_c") == 0) {
                        JSONArray messagesInJSON = jsonObject.getJSONArray("MSG");
                        for (int i = 0; i < messagesInJSON.length(); i++) {
                            JSONObject messageInJSON = messagesInJSON.getJSONObject(i);
                            messageInJSON.put("m_i", meetingId);
                            loaderResult.messages.add(new Message(messageInJSON));
                        }
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    private class MessageSendingLoaderListener implements LoaderManager.LoaderCallbacks<ChatFragment.MessageSendingLoaderListener.LoaderResult> {

        class LoaderResult {
            private Message notSentMessage;
            private int serverResponseCode = -1;
            private int messageId;
        }

        @Override
        public Loader<LoaderResult> onCreateLoader(int id, Bundle args) {
            // Created on the main thread, and its message is looked up there. The background load
            // fills this same object and returns it.
            final LoaderResult loaderResult = new LoaderResult();
            loaderResult.notSentMessage = notSentMessagesProvider.get(args.getInt("msg_i"));
            Loader<LoaderResult> loader = new BaseLoader<LoaderResult>(activity) {
                @Override
                public LoaderResult loadInBackground() {
                    Message message = loaderResult.notSentMessage;
                    List<Pair<String, String>> urlParameters = new ArrayList<>();
                    urlParameters.add(new Pair<>("a_u_i", "" + authorizedUserId));
                    urlParameters.add(new Pair<>("a_t", authorizationToken));
                    urlParameters.add(new Pair<>("m_i", "" + meetingId));
                    urlParameters.add(new Pair<>("msg_t", message.getText()));
                    // The creation time goes with the text, so the server copy keeps the moment
                    // the user typed it.
                    urlParameters.add(new Pair<>("c_t", "" + message.getCreationTime()));
                    JSONObject jsonObject = new HttpRequestHelper().makeHttpRequest(
                            "add_message.php", "POST", urlParameters);
                    if (jsonObject != null) {
                        try {
                            loaderResult.serverResponseCode = jsonObject.getInt("s_r_c");
                            if (loaderResult.serverResponseCode == 0) {
                                loaderResult.messageId = jsonObject.getInt("msg_i");
                            }
                        } catch (JSONException exception) {
                            loaderResult.serverResponseCode = -1;
                            exception.printStackTrace();
                        }
                    }
                    return loaderResult;
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult loaderResult) {
            loaderManager.destroyLoader(loader.getId());
            Message notSentMessage = loaderResult.notSentMessage;
            // Removed before any rebind, so after a failure the row shows the not-sent label
            // again.
            sendingMessagesIds.remove(notSentMessage.getId());
            // Taken before the row is removed, so the server copy goes into the same slot. A
            // not-sent message at 5 is removed, and its copy is inserted at 5.
            int position = messages.indexOf(notSentMessage);
            if (loaderResult.serverResponseCode == 0) {
                notSentMessagesProvider.remove(notSentMessage);
                messageViewAdapter.removeItem(notSentMessage);
                // A poll may have brought the sent message already.
                if (messagesProvider.get(loaderResult.messageId) == null) {
                    Message message = new Message(loaderResult.messageId, meetingId,
                            authorizedUserId, notSentMessage.getText(),
                            notSentMessage.getCreationTime());
                    messagesProvider.add(message);
                    messageViewAdapter.insertItem(message, position);
                    notifyNewMessage(message.getId());
                }
            } else {
                NetworkErrorToast.make(activity).show();
                // Rebinding now shows the not-sent label, which the user can tap to resend.
                messageViewAdapter.notifyItemChanged(position);
            }
        }

        @Override
        public void onLoaderReset(Loader<LoaderResult> loader) {

        }
    }
}
