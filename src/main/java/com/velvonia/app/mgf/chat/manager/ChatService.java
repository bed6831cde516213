/*
 * Keeps the local chat database in step with a chat server and turns server updates into stored
 * messages, room changes and notifications. Start intents reach onStartCommand with a "type"
 * string whose prefix selects a handler. The handlers cover event sync through getEvent or
 * getEvents, message storage through getMessages or getMessage, read marks, corrections and
 * language-exchange steps. Bound screens reach the same instance through LocalBinder and call the
 * req* methods, which build a JSON body on a new thread, queue a ChatRequest on the app's Volley
 * queue and answer through OnChatResponseListener. Results are written into ChatDbV2 on
 * mStoreExecutor or short-lived threads, then fanned out to listeners while mListenerSet is
 * locked, and a notification is raised unless a listener reports the affected room as open. The
 * database is opened in onCreate, or again in onStartCommand when mChatDb is null, and the
 * handlers read mChatDb directly.
 */
package com.velvonia.app.mgf.chat.manager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.velvonia.app.mgf.ActionHandler;
import com.velvonia.app.mgf.NotificationDrawerFragment;
import com.velvonia.app.mgf.PopupActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.SplashActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.ChatDbV2;
import com.velvonia.app.mgf.chat.ChatHelper;
import com.velvonia.app.mgf.chat.ChatMessageActivityV2;
import com.velvonia.app.mgf.chat.req.ReqAskCorrection;
import com.velvonia.app.mgf.chat.req.ReqCorrection;
import com.velvonia.app.mgf.chat.req.ReqCreateRoom;
import com.velvonia.app.mgf.chat.req.ReqDisplayed;
import com.velvonia.app.mgf.chat.req.ReqGetEvent;
import com.velvonia.app.mgf.chat.req.ReqGetMessage;
import com.velvonia.app.mgf.chat.req.ReqInvite;
import com.velvonia.app.mgf.chat.req.ReqLanguageExchange;
import com.velvonia.app.mgf.chat.req.ReqLanguageExchangeEvent;
import com.velvonia.app.mgf.chat.req.ReqLeaveRoom;
import com.velvonia.app.mgf.chat.req.ReqOpenProfile;
import com.velvonia.app.mgf.chat.req.ReqRandomChat;
import com.velvonia.app.mgf.chat.req.ReqSendMessage;
import com.velvonia.app.mgf.chat.req.ReqValidateRandomGroup;
import com.velvonia.app.mgf.chat.resp.RespAskCorrection;
import com.velvonia.app.mgf.chat.resp.RespBase;
import com.velvonia.app.mgf.chat.resp.RespCorrection;
import com.velvonia.app.mgf.chat.resp.RespCreateRoom;
import com.velvonia.app.mgf.chat.resp.RespGetEvent;
import com.velvonia.app.mgf.chat.resp.RespGetMessage;
import com.velvonia.app.mgf.chat.resp.RespInvite;
import com.velvonia.app.mgf.chat.resp.RespLanguageExchange;
import com.velvonia.app.mgf.chat.resp.RespLanguageExchangeEvent;
import com.velvonia.app.mgf.chat.resp.RespLeaveRoom;
import com.velvonia.app.mgf.chat.resp.RespRandomChat;
import com.velvonia.app.mgf.chat.resp.RespSendMessage;
import com.velvonia.app.mgf.chat.resp.RespValidateRandomGroup;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatCorrection;
import com.velvonia.app.mgf.data.ChatLe;
import com.velvonia.app.mgf.data.ChatMessageV2;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.data.ChatUser;
import com.velvonia.app.mgf.data.ChatUserOptions;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.exchange.PostDb;
import com.velvonia.app.mgf.me.NewMyPageFragment;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.NotificationUtil;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TranslateExecutor;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.client.util.Maps;
import com.google.api.services.translate.model.LanguagesResource;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves both roles: it is started by intents through onStartCommand and bound by
 * screens through onBind, so the fields below are shared between intent handling and screen
 * requests.
 */
public class ChatService extends android.app.Service {
    private static final String TAG = "ChatService";

    /**
     * getMajorKey compares these with characters 2 and 3 of an intent type; they are public and
     * not final, so code that reassigns one changes how onStartCommand routes intents.
     */
    public static String KEY_TYPE_EVENT = "01";
    public static String KEY_TYPE_MESSAGE = "02";
    public static String KEY_TYPE_PUSH = "03";
    public static final String TYPE_SUB_EVENT = "01";
    public static final String TYPE_SUB_MESSAGE = "02";
    /**
     * Whole types matched with equals in onStartCommand, except TYPE_CHECK_READ, which is found
     * with contains because that intent also carries a room id and a message id separated by
     * slashes.
     */
    public static final String TYPE_CHECK_MESSAGE = "check_chat_message";
    public static final String TYPE_CHECK_EVENT = "check_chat_event";
    public static final String TYPE_CHECK_READ = "check_chat_read";
    public static final String TYPE_SERVER_MESSAGE = "check_server_message";
    /**
     * Apart from TYPE_MQ_DEFAULT, the types in this block are 12 characters long, and
     * onStartCommand cuts a matching type at index 12 to get its payload, so a new type here must
     * keep that length or its payload would start at the wrong character.
     */
    public static final String TYPE_DENY_OPEN_PROFILE = "ag0106000000";
    public static final String TYPE_MQ_DEFAULT = "ag";
    public static final String TYPE_EXIT_SINGLE_ROOM = "ag0101000000";
    public static final String TYPE_EXIT_MULTI_ROOM = "ag0101010000";
    public static final String TYPE_OPEN_PROFILE = "ag0105000000";
    public static final String TYPE_LE_REQUEST = "ag0401000000";
    public static final String TYPE_LE_EVENT = "ag0402000000";
    public static final String TYPE_CORRECTION = "ag0403000000";
    public static final String TYPE_ASK_CORRECTION = "ag0404000000";
    public static final String TYPE_INVITE_USER = "ag0102000000";
    public static final String TYPE_JOIN_ROOM = "ag0103000000";
    public static final String TYPE_SEND_READ_UTIL = "ag0104000000";

    /**
     * All endpoints share one host and port. Most are handed to ChatRequest and the Volley queue;
     * the block-list endpoint and the two user endpoints are opened instead with a blocking URL
     * connection by the static helpers near the end of the class.
     */
    public static final String URL_GET_EVENTS = "https://lb.chat-service.example:9002/chat2/get/event";
    public static final String URL_GET_MESSAGES = "https://lb.chat-service.example:9002/chat2/get/message";
    public static final String URL_GROUP_CHAT_MESSAGE = "https://lb.chat-service.example:9002/chat2/get/random/message";
    public static final String URL_DISPLAYED_MESSAGE = "https://lb.chat-service.example:9002/chat2/displayed/msg";
    public static final String URL_RANDOM_GROUP_VALIDATE = "https://lb.chat-service.example:9002/chat2/random/group/validate";
    public static final String URL_ROOM_CREATE = "https://lb.chat-service.example:9002/chat2/room/create";
    public static final String URL_ROOM_INVITE = "https://lb.chat-service.example:9002/chat2/room/invite";
    public static final String URL_ROOM_LEAVE = "https://lb.chat-service.example:9002/chat2/room/leave";
    public static final String URL_RANDOM_CHAT_START = "https://lb.chat-service.example:9002/chat2/random/start";
    public static final String URL_RANDOM_CHAT_STOP = "https://lb.chat-service.example:9002/chat2/random/stop";
    public static final String URL_SEND_MESSAGE = "https://lb.chat-service.example:9002/chat2/send/message";
    public static final String URL_SYNCHORONIZE_CHAT = "https://lb.chat-service.example:9002/chat2/synchronizeChat";
    public static final String URL_COMPLETE_DELIVERED = "https://lb.chat-service.example:9002/chat2/delivered/message";
    public static final String URL_OPEN_PROFILE = "https://lb.chat-service.example:9002/chat2/random/profile/open";
    public static final String URL_DENY_OPEN_PROFILE = "https://lb.chat-service.example:9002/chat2/random/profile/deny";
    public static final String URL_LE_REQUEST = "https://lb.chat-service.example:9002/chat2/le/request";
    public static final String URL_LE_EVENT = "https://lb.chat-service.example:9002/chat2/le/process";
    public static final String URL_LE_CORRECTION = "https://lb.chat-service.example:9002/chat2/le/transfer";
    public static final String URL_LE_ASKCORRECTION = "https://lb.chat-service.example:9002/chat2/le/askcorrection";
    public static final String URL_BLOCK_LIST = "https://lb.chat-service.example:9002/fs/block/list/chat";
    public static final String URL_PEOPLE_INFO = "https://lb.chat-service.example:9002/user/name";
    public static final String URL_PEOPLE_SIMPLE_INFO = "https://lb.chat-service.example:9002/user/account/simple";
    /**
     * Returned by onBind on every bind; LocalBinder.getService hands out this very instance, which
     * works only for callers in the same process.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set in onCreate, set again in onStartCommand and saveChatToNotificationDb, and cleared in
     * onDestroy; most handlers use it without a null check, so they rely on one of the opening
     * paths having run first.
     */
    private ChatDbV2 mChatDb;
    /**
     * Supplies the Volley request queue that every ChatRequest in this class is added to.
     */
    private TalkApp mApp;
    private final Gson mGson = new Gson();
    /**
     * Listeners added by registerChatListener. Every fan-out loop in the class locks this set,
     * even when it iterates a different, local set, so callbacks from the store thread and the
     * many request threads never run at the same moment.
     */
    private final Set<OnChatResponseListener> mListenerSet = Sets.newHashSet();
    // One store thread, which ends when idle, so a destroyed service leaves none behind and a late
    // response can still be stored.
    private final ThreadPoolExecutor mStoreExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    {
        // With a single thread and an unbounded queue, stores run one after another in the order
        // they were queued, so inserts from getEvent, getMessages, getGroupMessages and getMessage
        // never overlap; work started on plain threads elsewhere is not ordered against them.
        mStoreExecutor.allowCoreThreadTimeOut(true);
    }
    /**
     * Retry counter shared by every fetch path. Any reply that arrives resets it to 0; a failure
     * retries while it is at most MAX_GET_MESSAGE_RETRY, so a run of failures gives 31 retries
     * (counts 0 to 30), about 155 seconds at DELAY_GET_MESSAGE_RETRY_MS apart.
     */
    private static int getMessageRetryCount = 0;
    private static final int DELAY_GET_MESSAGE_RETRY_MS = 5000;
    private static final int MAX_GET_MESSAGE_RETRY = 30;
    /**
     * Read at the top of each send…Notification method, which returns at once while it is false.
     */
    private boolean mNotificationEnabled = true;
    /**
     * Taken from NotificationUtil after its channel is created in onCreate; every notification in
     * this class is posted through it.
     */
    private NotificationManager mNotificationManager;
    /**
     * Filled by initializeCountryAndLanguage when the language fetch returns, and read inside its
     * callback to turn practice-language codes into display names.
     */
    private List<LanguagesResource> mLanguageList;
    /**
     * Written by initUserInfo from the fetched account JSON.
     */
    private Account mOpponent;
    /**
     * Kept so onDestroy can unregister the same receiver object that onCreate registered.
     */
    private NetworkStateReceiver mNetworkStateReceiver;

    public static final String FORMAT_CHAT_IMAGES = "/chat/images/%s";

    public static final String PREFIX_ROOM_ID = "room";

    public ChatService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("[anygram]", "create chat service !!");
        // On Android O and later the service moves into the foreground under its own silent
        // channel with IMPORTANCE_NONE and notification id 1, which lets the system keep it
        // running while the app is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel mChannel;
                mChannel = new NotificationChannel("1", "anygram_service", NotificationManager.IMPORTANCE_NONE);
                mChannel.setLightColor(Color.BLUE);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                assert notificationManager != null;
                notificationManager.createNotificationChannel(mChannel);
                Notification notification = new Notification.Builder(this, mChannel.getId())
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("background service")
                        .setAutoCancel(true)
                        .build();
                startForeground(1, notification);
            } catch (Exception e) {
                Log.e(TAG, "notification create error !!", e);
                Notification notification = new Notification();
                startForeground(1, notification);
            }
        }
        // MQTT setup runs on every create and bind, and on start commands unless the intent is
        // null or sets EXTRA_KEY_DONT_INIT_MQTT to true.
        MqttManager.initialize(this, null, null, "chatService oncreate");
        mApp = (TalkApp) getApplication();
        // The app's notification channel is created before the manager is copied from
        // NotificationUtil; all later notifications in this class go through that copy.
        NotificationUtil.createNotificationChannel(this);
        mNotificationManager = NotificationUtil.notificationManager;
        // The shared ChatDbV2 instance is initialised with a fresh helper and opened before any
        // handler can run; onDestroy closes it again.
        ChatDbV2.initializeInstance(new ChatHelper(this), this);
        ChatDbV2.getInstance().openDatabase();
        mChatDb = ChatDbV2.getInstance();
        // CONNECTIVITY_ACTION reaches only receivers registered at run time (API 24+)
        mNetworkStateReceiver = new NetworkStateReceiver();
        registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // onCreate's setup is undone here: the receiver is unregistered and cleared so it is never
        // unregistered twice, and the database is closed and mChatDb nulled, which the
        // drawer-saving thread in sendNewMessageNotification checks before writing.
        if (mNetworkStateReceiver != null) {
            unregisterReceiver(mNetworkStateReceiver);
            mNetworkStateReceiver = null;
        }
        if (mChatDb != null) {
            mChatDb.closeDatabase();
            mChatDb = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding starts MQTT as well and always returns the same binder, so all bound screens
        // share one service instance.
        MqttManager.initialize(this, null, null, "chat?Service onBind");
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system sends when it recreates this sticky service, skips MQTT
        // setup and all dispatch below; the database is still reopened if needed.
        if (intent != null && !intent.getBooleanExtra(EXTRA_KEY_DONT_INIT_MQTT, false))
            MqttManager.initialize(this, null, null, "chat?Service startCommand");
        // Reopens the shared database when this instance holds none, with the same three steps as
        // onCreate.
        if (mChatDb == null) {
            ChatDbV2.initializeInstance(new ChatHelper(this), this);
            ChatDbV2.getInstance().openDatabase();
            mChatDb = ChatDbV2.getInstance();
        }
        if (intent != null) {
            // the work below runs on its own threads; the receiver's wake lock is not needed for it
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
            // The type is the only extra read; the checks below run in a fixed order, so a type
            // containing TYPE_EXIT_MULTI_ROOM anywhere is handled as a room exit before any other
            // test.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String type = bundle.getString("type");
                if (type.contains(TYPE_EXIT_MULTI_ROOM)) {
                    // Multi-room exit: the text after the 12-character prefix is a room id, and
                    // that room's events are fetched for the registered listeners so its
                    // membership is refreshed.
                    getEvent(type.substring(12, type.length()), mListenerSet);
                } else if (type.contains(TYPE_CHECK_READ)) {
                    // Read mark: the type is split on "/", the first part being the room id and
                    // the second the message id, so a value "A/B/…" marks message B in room A as
                    // displayed.
                    String[] typeSplit = type.split("/");
                    updateMessageRead(typeSplit[0], typeSplit[1], mListenerSet);
                } else if (type.startsWith(TYPE_CORRECTION)) {
                    // Correction, ask-correction and language-exchange types carry JSON after the
                    // 12-character prefix, which each update method parses itself.
                    updateMessageCorrect(type.substring(12, type.length()), mListenerSet);
                } else if (type.startsWith(TYPE_ASK_CORRECTION)) {
                    updateAskCorrection(type.substring(12, type.length()), mListenerSet);
                } else if (type.startsWith(TYPE_LE_REQUEST)) {
                    updateLeRequest(type.substring(12, type.length()), mListenerSet);
                } else if (type.startsWith(TYPE_LE_EVENT)) {
                    updateLeEvent(type.substring(12, type.length()), mListenerSet);
                } else if (TYPE_SERVER_MESSAGE.equals(type) || TYPE_CHECK_MESSAGE.equals(type)) {
                    // Message check: all events are fetched first, then a one-off listener hands
                    // the resulting RespGetEvent to getMessages for the registered listeners. That
                    // listener is not in mListenerSet and returns no room id; a reply that is not
                    // a RespGetEvent, such as the status "100" error object, fails the cast and is
                    // dropped inside it.
                    Set<OnChatResponseListener> listeners = Sets.newHashSet();
                    listeners.add(new OnChatResponseListener() {

                        @Override
                        public void onChatResponse(RespBase resp) {
                            try {
                                RespGetEvent event = (RespGetEvent) resp;
                                getMessages(event, mListenerSet);
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public String getChatRoomId() {
                            return null;
                        }
                    });
                    getEvents(listeners);
                } else if (TYPE_CHECK_EVENT.equals(type) || KEY_TYPE_PUSH.equals(getMajorKey(type))) {
                    // nothing to handle for these types
                } else {
                    // Remaining types are routed by characters 2 and 3 through getMajorKey; a type
                    // of 11 characters or fewer yields null and the intent is ignored. A type
                    // whose key is KEY_TYPE_PUSH was already taken by the empty branch above.
                    String wrapper = getMajorKey(type);
                    if (wrapper == null) return START_STICKY;
                    if (KEY_TYPE_EVENT.equals(wrapper)) {
                        // Event type: getData returns everything after index 12, used here as a
                        // room id.
                        getEvent(getData(type), mListenerSet);
                    } else if (KEY_TYPE_MESSAGE.equals(wrapper)) {
                        // Message type: the payload after index 12 is a whole RespGetMessage JSON,
                        // so the messages can be stored without downloading them again.
                        String data = getData(type);
                        Gson gson = new Gson();
                        final RespGetMessage resp = gson.fromJson(data, new TypeToken<RespGetMessage>() {
                        }.getType());
                        // Only the first message's id is checked, so a payload whose first message
                        // is already stored is dropped entirely; a null payload or an empty or
                        // missing list is dropped too.
                        if (resp != null && resp.messageList != null && !resp.messageList.isEmpty()
                                && !mChatDb.existMessage(resp.messageList.get(0).messageId)) {
                            Set<OnChatResponseListener> listeners = Sets.newHashSet();
                            listeners.add(new OnChatResponseListener() {

                                @Override
                                public void onChatResponse(RespBase base) {
                                    try {
                                        RespGetEvent event = (RespGetEvent) base;
                                        getMessage(event, mListenerSet, resp);
                                    } catch (Exception e) {
                                    }
                                }

                                @Override
                                public String getChatRoomId() {
                                    return null;
                                }
                            });
                            // The room's events are fetched before storing, so insertChatMessages
                            // can find members and the group flag in the RespGetEvent when it has
                            // to create the room; the wrapper then calls getMessage with the
                            // payload parsed above.
                            getEvent(resp.messageList.get(0).roomId, listeners);
                        }
                    }
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed and call this
        // method again with a null intent, which the checks above tolerate.
        return START_STICKY;
    }

    /**
     * Runs on the thread that called onStartCommand. The correction is written into the stored
     * message only when both the message id and the text are present; listeners hear status "205"
     * with the sender id either way.
     */
    private void updateMessageCorrect(String json, Set<OnChatResponseListener> listeners) {
        Type type = new TypeToken<ReqCorrection>() {
        }.getType();
        ReqCorrection resp = (ReqCorrection) mGson.fromJson(json, type);
        if (resp.messageId != null && resp.correction != null) {
            mChatDb.updateCorrection(resp.messageId, resp.correction);
        }
        synchronized (mListenerSet) {
            // A listener that is not showing this room, or shows no room, triggers a notification;
            // because every notification for a room type uses the same id, several such listeners
            // post into the same slot and the last post stands.
            for (OnChatResponseListener l : listeners) {
                if (l.getChatRoomId() != null) {
                    if (!l.getChatRoomId().equals(resp.roomId)) {
                        List<String> roomIdList = Lists.newArrayList();
                        roomIdList.add(resp.roomId);
                        sendNewCorrectionNotification(roomIdList, resp.correction);
                    }
                } else {
                    List<String> roomIdList = Lists.newArrayList();
                    roomIdList.add(resp.roomId);
                    sendNewCorrectionNotification(roomIdList, resp.correction);
                }
                l.onChatResponse(new RespCorrection("205", resp.fromId));
            }
            // With no listener at all the notification is posted once here, the loop above having
            // posted none.
            if (listeners != null && listeners.size() < 1) {
                List<String> roomIdList = Lists.newArrayList();
                roomIdList.add(resp.roomId);
                sendNewCorrectionNotification(roomIdList, resp.correction);
            }
        }
    }

    /**
     * Parsing runs on the caller's thread, and status is overwritten with "208" before the object
     * reaches listeners; notifying and saving run on a new thread.
     */
    private void updateAskCorrection(String json, Set<OnChatResponseListener> listeners) {
        Type type = new TypeToken<RespAskCorrection>() {
        }.getType();
        final RespAskCorrection resp = (RespAskCorrection) mGson.fromJson(json, type);
        resp.status = "208";
        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (mListenerSet) {
                    for (OnChatResponseListener l : listeners) {
                        if (l.getChatRoomId() != null) {
                            if (!l.getChatRoomId().equals(resp.roomId)) {
                                List<String> roomIdList = Lists.newArrayList();
                                roomIdList.add(resp.roomId);
                                sendAskCorrectionNotification(roomIdList, resp);
                            }
                        } else {
                            List<String> roomIdList = Lists.newArrayList();
                            roomIdList.add(resp.roomId);
                            sendAskCorrectionNotification(roomIdList, resp);
                        }
                        // The latest request for the room is kept as JSON under a per-room
                        // preference key, overwriting any earlier one; it is written once per
                        // listener, and once below when there are none.
                        Pref.save(ChatService.this, "pref_key_str_chat_ask_correction" + resp.roomId, new Gson().toJson(resp));
                        l.onChatResponse(resp);
                    }
                    if (listeners != null && listeners.size() < 1) {
                        List<String> roomIdList = Lists.newArrayList();
                        roomIdList.add(resp.roomId);
                        sendAskCorrectionNotification(roomIdList, resp);
                        Pref.save(ChatService.this, "pref_key_str_chat_ask_correction" + resp.roomId, new Gson().toJson(resp));
                    }
                }
            }
        }).start();
    }

    /**
     * Requests from a user in the cached block list or the mute list are dropped before anything
     * is stored or shown.
     */
    private void updateLeRequest(String json, Set<OnChatResponseListener> listeners) {
        Type type = new TypeToken<RespLanguageExchange>() {
        }.getType();
        final RespLanguageExchange resp = (RespLanguageExchange) mGson.fromJson(json, type);

        if (isBlockedUser(this, resp.fromId))
        {
            return;
        }else if(isMuteUser(this, resp.fromId)){
            return;
        }

        // Status "206" is set on the object that listeners receive.
        resp.status = "206";

        // Nothing happens unless the room exists locally and has a member list, because the
        // opponent is chosen from those members.
        ChatRoomV2 room = mChatDb.getChatRoom(resp.roomId, Account.getSavedAccount(this).userId);
        if (room == null) return;
        if (room.members == null) return;

        // Picks the other party: if someone else sent the request, that sender is the opponent; if
        // the current user sent it, the first member other than the sender is. With the user as 5
        // and members [5, 9], a request from 5 yields 9 and a request from 9 yields 9; an empty
        // member list leaves null.
        Long oppUserId = null;
        for (Long memberId : room.members) {
            if (!Account.getSavedAccount(this).userId.equals(resp.fromId)) {
                oppUserId = resp.fromId;
                break;
            } else {
                if (!memberId.equals(resp.fromId)) {
                    oppUserId = memberId;
                    break;
                }
            }
        }
        final Long finalOppUserId = oppUserId;

        new Thread(new Runnable() {

            @Override
            public void run() {
                // getUserInfo makes a blocking HTTPS request, which is why it runs on this thread;
                // with a service context it returns a ChatUser even when the request fails.
                resp.opponent = getUserInfo(ChatService.this, finalOppUserId);
                synchronized (mListenerSet) {
                    for (OnChatResponseListener l : listeners) {
                        if (l.getChatRoomId() != null) {
                            if (!l.getChatRoomId().equals(resp.roomId)) {
                                List<String> roomIdList = Lists.newArrayList();
                                roomIdList.add(resp.roomId);
                                sendLeEventNotification(roomIdList, resp);
                            }
                        } else {
                            List<String> roomIdList = Lists.newArrayList();
                            roomIdList.add(resp.roomId);
                            sendLeEventNotification(roomIdList, resp);
                        }
                        // The flag records that a language-exchange event is waiting, and the JSON
                        // keeps only the newest one, overwritten by each request.
                        Pref.save(ChatService.this, "pref_key_bool_chat_exist_le_event", true);
                        Pref.save(ChatService.this, "pref_key_str_chat_le_event", new Gson().toJson(resp));
                        l.onChatResponse(resp);
                    }
                    if (listeners != null && listeners.size() < 1) {
                        List<String> roomIdList = Lists.newArrayList();
                        roomIdList.add(resp.roomId);
                        sendLeEventNotification(roomIdList, resp);
                        Pref.save(ChatService.this, "pref_key_bool_chat_exist_le_event", true);
                        Pref.save(ChatService.this, "pref_key_str_chat_le_event", new Gson().toJson(resp));
                    }
                }
            }
        }).start();
    }

    /**
     * Same structure as updateLeRequest with status "207", but without the block and mute checks,
     * and a room without members still goes ahead with a null opponent.
     */
    private void updateLeEvent(String json, Set<OnChatResponseListener> listeners) {
        Type type = new TypeToken<RespLanguageExchangeEvent>() {
        }.getType();
        final RespLanguageExchangeEvent resp = (RespLanguageExchangeEvent) mGson.fromJson(json, type);
        resp.status = "207";

        // A leave event sent by the current user is ignored, as is any event without a room id.
        if (resp.roomId == null ||
                (resp.state == RespLanguageExchangeEvent.STATE_LEAVE && resp.fromId.equals(Account.getSavedAccount(this).userId)))
            return;

        ChatRoomV2 room = mChatDb.getChatRoom(resp.roomId, Account.getSavedAccount(this).userId);
        if (room == null) return;

        Long oppUserId = null;
        if (room.members != null) {
            for (Long memberId : room.members) {
                if (!Account.getSavedAccount(this).userId.equals(resp.fromId)) {
                    oppUserId = resp.fromId;
                    break;
                } else {
                    if (!memberId.equals(resp.fromId)) {
                        oppUserId = memberId;
                        break;
                    }
                }
            }
        }
        final Long finalOppUserId = oppUserId;

        new Thread(new Runnable() {

            @Override
            public void run() {
                resp.opponent = getUserInfo(ChatService.this, finalOppUserId);
                synchronized (mListenerSet) {
                    for (OnChatResponseListener l : listeners) {
                        if (l.getChatRoomId() != null) {
                            if (!l.getChatRoomId().equals(resp.roomId)) {
                                List<String> roomIdList = Lists.newArrayList();
                                roomIdList.add(resp.roomId);
                                sendLeProcessEventNotification(roomIdList, resp);
                            }
                        } else {
                            List<String> roomIdList = Lists.newArrayList();
                            roomIdList.add(resp.roomId);
                            sendLeProcessEventNotification(roomIdList, resp);
                        }
                        l.onChatResponse(resp);
                    }
                    if (listeners != null && listeners.size() < 1) {
                        List<String> roomIdList = Lists.newArrayList();
                        roomIdList.add(resp.roomId);
                        sendLeProcessEventNotification(roomIdList, resp);
                    }
                }
            }
        }).start();
    }

    /**
     * Tells the listeners status "100", then schedules another getMessages for the same event
     * after the retry delay while the shared counter allows it.
     */
    private void onErrorGetMessage(final RespGetEvent event, final Set<OnChatResponseListener> listeners) {
        synchronized (mListenerSet) {
            for (OnChatResponseListener l : listeners) {
                l.onChatResponse(new RespBase("100"));
            }
        }
        if (getMessageRetryCount <= MAX_GET_MESSAGE_RETRY) {
            getMessageRetryCount++;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(DELAY_GET_MESSAGE_RETRY_MS);
                        getMessages(event, listeners);
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    }

    /**
     * An event whose status is not "0" is passed straight to the listeners and no messages are
     * fetched. Otherwise the request is built on a new thread and the results are stored on
     * mStoreExecutor.
     */
    private void getMessages(final RespGetEvent event, final Set<OnChatResponseListener> listeners) {
        if (!"0".equals(event.status)) {
            synchronized (mListenerSet) {
                for (OnChatResponseListener l : listeners) {
                    l.onChatResponse(event);
                }
            }
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The request body is a ReqGetMessage with no fields set here, so the server
                // decides which pending messages to return.
                ReqGetMessage req = new ReqGetMessage();
                ChatRequest request = new ChatRequest(ChatService.this, URL_GET_MESSAGES, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final RespGetMessage resp = mGson.fromJson(response, RespGetMessage.class);
                            // Any parsed reply, even one with an error status, resets the shared
                            // retry counter.
                            getMessageRetryCount = 0;

                            if (!"0".equals(resp.status)) {
                                synchronized (mListenerSet) {
                                    for (OnChatResponseListener l : listeners) {
                                        l.onChatResponse(resp);
                                    }
                                }
                                return;
                            }
                            // Storing is queued on the single store thread so message inserts and
                            // room updates from concurrent fetches are applied one at a time.
                            mStoreExecutor.execute(new Runnable() {

                                @Override
                                public void run() {
                                    // Returns the distinct rooms that received a newly inserted
                                    // message; duplicates and messages from blocked or muted users
                                    // add nothing.
                                    List<String> roomIdList = insertChatMessages(resp, event);
                                    synchronized (mListenerSet) {
                                        for (OnChatResponseListener l : listeners) {
                                            l.onChatResponse(resp);
                                        }
                                    }
                                    // Decides whether to notify: listeners with no room id are
                                    // ignored, and for the others each new room is compared with
                                    // the open room, a match clearing the flag and a mismatch
                                    // setting it and ending the search. With a listener showing
                                    // room A, new messages in [A] give no notification, while [A,
                                    // B] pass the whole list on, A included. When several
                                    // listeners show different rooms the result follows HashSet
                                    // order.
                                    boolean sendNotification = true;
                                    synchronized (mListenerSet) {
                                        searchBreak:
                                        for (OnChatResponseListener l : listeners) {
                                            for (String id : roomIdList) {
                                                if (l.getChatRoomId() != null) {
                                                    if (!l.getChatRoomId().equals(id)) {
                                                        sendNotification = true;
                                                        break searchBreak;
                                                    } else {
                                                        sendNotification = false;
                                                        continue;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (sendNotification) {
                                        sendNewMessageNotification(roomIdList);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Any exception while parsing or queueing, for example an empty reply
                            // that parses to null, is handled like a network error and retried.
                            onErrorGetMessage(event, listeners);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onErrorGetMessage(event, listeners);
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();
    }

    /**
     * Fetches messages for one room and sender from the group endpoint and stores them the same
     * way as getMessages; on a network error it reports status "100" and retries itself.
     */
    public void getGroupMessages(final RespGetEvent event, final Long fromId, final String roomId, final Set<OnChatResponseListener> listeners) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                ReqGetEvent req = new ReqGetEvent();
                req.fromId = fromId;
                req.roomId = roomId;
                ChatRequest request = new ChatRequest(ChatService.this, URL_GROUP_CHAT_MESSAGE, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The counter is reset as soon as any reply arrives.
                        getMessageRetryCount = 0;
                        final RespGetMessage resp = mGson.fromJson(response, RespGetMessage.class);
                        if (!"0".equals(resp.status)) {
                            synchronized (mListenerSet) {
                                for (OnChatResponseListener l : listeners) {
                                    l.onChatResponse(resp);
                                }
                            }
                            return;
                        }
                        mStoreExecutor.execute(new Runnable() {

                            @Override
                            public void run() {
                                List<String> roomIdList = insertChatMessages(resp, event);
                                synchronized (mListenerSet) {
                                    for (OnChatResponseListener l : listeners) {
                                        l.onChatResponse(resp);
                                    }
                                }
                                boolean sendNotification = true;
                                synchronized (mListenerSet) {
                                    searchBreak:
                                    for (OnChatResponseListener l : listeners) {
                                        for (String id : roomIdList) {
                                            if (l.getChatRoomId() != null) {
                                                if (!l.getChatRoomId().equals(id)) {
                                                    sendNotification = true;
                                                    break searchBreak;
                                                } else {
                                                    sendNotification = false;
                                                    continue;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (sendNotification) {
                                    sendNewMessageNotification(roomIdList);
                                }
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        synchronized (mListenerSet) {
                            for (OnChatResponseListener l : listeners) {
                                l.onChatResponse(new RespBase("100"));
                            }
                        }
                        // Retries call this method again with the same event, sender and room,
                        // sharing the counter with the other fetch paths.
                        if (getMessageRetryCount <= MAX_GET_MESSAGE_RETRY) {
                            getMessageRetryCount++;
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(DELAY_GET_MESSAGE_RETRY_MS);
                                        getGroupMessages(event, fromId, roomId, listeners);
                                    } catch (Exception e) {
                                    }
                                }
                            }).start();
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();
    }

    /**
     * Stores messages that arrived inside an intent payload instead of fetching them; a payload
     * status other than "0" is passed to the listeners and nothing is stored.
     */
    private void getMessage(final RespGetEvent event, final Set<OnChatResponseListener> listeners, final RespGetMessage resp) {
        if (!"0".equals(resp.status)) {
            synchronized (mListenerSet) {
                for (OnChatResponseListener l : listeners) {
                    l.onChatResponse(resp);
                }
            }
            return;
        }
        mStoreExecutor.execute(new Runnable() {

            @Override
            public void run() {
                List<String> roomIdList = insertChatMessages(resp, event);
                // Only the first message in the payload is confirmed to the server as delivered,
                // under the current user's id, and only after it was stored.
                completeDelivered(resp.messageList.get(0).messageId, resp.messageList.get(0).roomId, Account.getSavedAccount(ChatService.this).userId);
                synchronized (mListenerSet) {
                    for (OnChatResponseListener l : listeners) {
                        l.onChatResponse(resp);
                    }
                }
                boolean sendNotification = true;
                synchronized (mListenerSet) {
                    searchBreak:
                    for (OnChatResponseListener l : listeners) {
                        for (String id : roomIdList) {
                            if (l.getChatRoomId() != null) {
                                if (!l.getChatRoomId().equals(id)) {
                                    sendNotification = true;
                                    break searchBreak;
                                } else {
                                    sendNotification = false;
                                    continue;
                                }
                            }
                        }
                    }
                }
                if (sendNotification) {
                    sendNewMessageNotification(roomIdList);
                }
            }
        });
    }

    /**
     * Fetches events for one room. The request is built on the store thread and its reply is
     * processed there too, so event processing waits behind any stores already queued.
     */
    private void getEvent(final String roomId, final Set<OnChatResponseListener> listeners) {
        mStoreExecutor.execute(new Runnable() {

            @Override
            public void run() {
                ReqGetEvent req = new ReqGetEvent();
                req.roomId = roomId;
                ChatRequest request = new ChatRequest(ChatService.this, URL_GET_EVENTS, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final RespGetEvent resp;
                        // Reset as soon as any reply arrives, before it is parsed.
                        getMessageRetryCount = 0;
                        try {
                            resp = mGson.fromJson(response, RespGetEvent.class);
                            if (!"0".equals(resp.status)) {
                                synchronized (mListenerSet) {
                                    for (OnChatResponseListener l : listeners) {
                                        l.onChatResponse(resp);
                                    }
                                }
                                return;
                            }
                            mStoreExecutor.execute(new Runnable() {

                                @Override
                                public void run() {
                                    // Locks the URL_GET_EVENTS constant, which getEvents locks
                                    // too, so the two paths never apply event batches at the same
                                    // time even though getEvents processes on a plain thread.
                                    synchronized (URL_GET_EVENTS) {
                                        boolean getMessage = false;
                                        Set<String> roomIdSet = resp.roomEventMap.keySet();
                                        // Runs before the loop because it can add entries to
                                        // roomEventMap for local random rooms the server no longer
                                        // lists; roomIdSet is a live view of that map, so the loop
                                        // then processes those added rooms too.
                                        checkAndInsertEventMessage(resp);
                                        for (String id : roomIdSet) {
                                            RespGetEvent.RoomEvent event = resp.roomEventMap.get(id);
                                            // A room not stored yet means its messages must be
                                            // fetched; a random room is first created or left
                                            // depending on whether a match was requested.
                                            if (!mChatDb.existRoom(id, Account.getSavedAccount(ChatService.this).userId)) {
                                                getMessage = true;
                                                if (ChatRoomV2.Type.RANDOM.name().equalsIgnoreCase(event.roomType)) {
                                                    checkRandomChatCreateOrDelete(id, event);
                                                }
                                            }
                                            // updateRoomEvents returns at once for rooms still
                                            // missing locally, so new non-random rooms are created
                                            // only by the message fetch below.
                                            updateRoomEvents(id, event);
                                        }
                                        // Messages are fetched for the registered listeners, not
                                        // the caller's, and only once per batch however many rooms
                                        // were new.
                                        if (getMessage) {
                                            getMessages(resp, mListenerSet);
                                        }
                                        synchronized (mListenerSet) {
                                            for (OnChatResponseListener l : listeners) {
                                                l.onChatResponse(resp);
                                            }
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // A reply that cannot be processed counts as an error: status "100"
                            // goes to the listeners and a delayed retry runs through getEvents,
                            // whose request carries no room id.
                            synchronized (mListenerSet) {
                                for (OnChatResponseListener l : listeners) {
                                    l.onChatResponse(new RespBase("100"));
                                }
                            }
                            if (getMessageRetryCount <= MAX_GET_MESSAGE_RETRY) {
                                getMessageRetryCount++;
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(DELAY_GET_MESSAGE_RETRY_MS);
                                            getEvents(listeners);
                                        } catch (Exception e) {
                                        }
                                    }
                                }).start();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        synchronized (mListenerSet) {
                            for (OnChatResponseListener l : listeners) {
                                l.onChatResponse(new RespBase("100"));
                            }
                        }
                        if (getMessageRetryCount <= MAX_GET_MESSAGE_RETRY) {
                            getMessageRetryCount++;
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(DELAY_GET_MESSAGE_RETRY_MS);
                                        getEvents(listeners);
                                    } catch (Exception e) {
                                    }
                                }
                            }).start();
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        });
    }

    /**
     * Fetches events for all rooms: the ReqGetEvent carries no room id. A reply that cannot be
     * parsed ends the call without informing listeners or retrying; a network error reports status
     * "100" and retries after the delay.
     */
    private void getEvents(final Set<OnChatResponseListener> listeners) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                ReqGetEvent req = new ReqGetEvent();
                ChatRequest request = new ChatRequest(ChatService.this, URL_GET_EVENTS, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        getMessageRetryCount = 0;
                        Log.d(TAG, "getEvent : " + response);
                        final RespGetEvent resp;
                        try {
                            Type type = new TypeToken<RespGetEvent>() {
                            }.getType();
                            resp = (RespGetEvent) mGson.fromJson(response, type);
                        } catch (Exception e) {
                            return;
                        }
                        if (!"0".equals(resp.status)) {
                            synchronized (mListenerSet) {
                                for (OnChatResponseListener l : listeners) {
                                    l.onChatResponse(resp);
                                }
                            }
                            return;
                        }
                        // Processing runs on a new thread but takes the same lock as getEvent, so
                        // batches from both paths are applied one after another.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (URL_GET_EVENTS) {
                                    boolean getMessage = false;
                                    Set<String> roomIdSet = resp.roomEventMap.keySet();
                                    checkAndInsertEventMessage(resp);
                                    for (String id : roomIdSet) {
                                        RespGetEvent.RoomEvent event = resp.roomEventMap.get(id);
                                        if (!mChatDb.existRoom(id, Account.getSavedAccount(ChatService.this).userId)) {
                                            getMessage = true;
                                            if (ChatRoomV2.Type.RANDOM.name().equalsIgnoreCase(event.roomType)) {
                                                checkRandomChatCreateOrDelete(id, event);
                                            }
                                        }
                                        updateRoomEvents(id, event);
                                    }
                                    if (getMessage) {
                                        getMessages(resp, mListenerSet);
                                    }
                                    synchronized (mListenerSet) {
                                        for (OnChatResponseListener l : listeners) {
                                            l.onChatResponse(resp);
                                        }
                                    }
                                }
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        synchronized (mListenerSet) {
                            for (OnChatResponseListener l : listeners) {
                                l.onChatResponse(new RespBase("100"));
                            }
                        }
                        if (getMessageRetryCount <= MAX_GET_MESSAGE_RETRY) {
                            getMessageRetryCount++;
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(DELAY_GET_MESSAGE_RETRY_MS);
                                        getEvents(listeners);
                                    } catch (Exception e) {
                                    }
                                }
                            }).start();
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();
    }

    /**
     * Tells the server a message was displayed; the reply is parsed with the RespCreateRoom type
     * and passed to the listener, which may be null.
     */
    public void reqDisplayed(final String roomId, final String messageId, final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                ReqDisplayed req = new ReqDisplayed();
                req.roomId = roomId;
                req.messageId = messageId;
                ChatRequest request = new ChatRequest(ChatService.this, URL_DISPLAYED_MESSAGE, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Type type = new TypeToken<RespCreateRoom>() {
                        }.getType();
                        RespCreateRoom resp = (RespCreateRoom) mGson.fromJson(response, type);
                        if (listener != null) {
                            listener.onChatResponse(resp);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();
    }

    /**
     * Creates a room on the server. Only on status "0" is a local room built, when createLocalRoom
     * is set, and the listener is called after that local room is written; other statuses reach
     * the listener directly.
     */
    public void reqCreateRoom(final ChatRoomV2.Type type, final List<Long> userIds, final String firstUserName, final boolean createLocalRoom, final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                ReqCreateRoom req = new ReqCreateRoom();
                req.userIds = userIds;
                req.roomType = type.name();
                ChatRequest request = new ChatRequest(ChatService.this, URL_ROOM_CREATE, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final RespCreateRoom finalResp;
                        finalResp = mGson.fromJson(response, RespCreateRoom.class);
                        if (!"0".equals(finalResp.status)) {
                            if (listener != null) {
                                listener.onChatResponse(finalResp);
                            }
                            return;
                        }
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // createLocalRoomFromMe appends the current user's id to the
                                // caller's userIds list, so the list passed in grows by one.
                                if (createLocalRoom) {
                                    createLocalRoomFromMe(finalResp.roomId, type, userIds, firstUserName);
                                }
                                if (listener != null) {
                                    listener.onChatResponse(finalResp);
                                }
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();
    }

    /**
     * Before a new match is requested, every local random room is deleted and left on the server.
     * The start request is sent from the leave callback whatever its result, and random rooms are
     * cleared once more just before it.
     */
    public void reqRandomChatStartMatch(final boolean isMuc, final OnChatResponseListener listener) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                List<ChatRoomV2> randomChatRoomList = mChatDb.getRandomChatRooms(Account.getSavedAccount(ChatService.this).userId);
                // Delete random chat.
                for (ChatRoomV2 r : randomChatRoomList)
                    mChatDb.deleteRoom(r.roomId, Account.getSavedAccount(ChatService.this).userId);
                // Lists.transform gives a lazy view over the room list; reqLeaveRoom copies it
                // into a filtered list that drops null or empty ids.
                List<String> roomIds = Lists.transform(randomChatRoomList, new Function<ChatRoomV2, String>() {

                    @Nullable
                    @Override
                    public String apply(@Nullable ChatRoomV2 input) {
                        if (input == null) return null;
                        return input.roomId;
                    }
                });
                reqLeaveRoom(roomIds, new OnChatResponseListener() {

                    @Override
                    public void onChatResponse(RespBase resp) {
                        Account account = Account.getSavedAccount(ChatService.this);
                        mChatDb.deleteRandomChatRoom(account.userId);
                        ReqRandomChat req = new ReqRandomChat();
                        req.isMuc = isMuc;
                        ChatRequest request = new ChatRequest(ChatService.this, URL_RANDOM_CHAT_START, mGson.toJson(req), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                final RespRandomChat finalResp;
                                finalResp = mGson.fromJson(response, RespRandomChat.class);
                                if (listener != null) {
                                    listener.onChatResponse(finalResp);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (listener != null) {
                                    listener.onChatResponse(new RespBase("100"));
                                }
                            }
                        });
                        mApp.getRequestQueue().add(request);
                    }

                    @Override
                    public String getChatRoomId() {
                        return null;
                    }
                });
            }
        }).start();
    }

    /**
     * Asks the server to stop matching for the current user; the reply goes to the listener
     * unchanged.
     */
    public void reqRandomChatStopMatch(final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Account account = Account.getSavedAccount(ChatService.this);
                ReqRandomChat req = new ReqRandomChat();
                req.fromId = account.userId;
                ChatRequest request = new ChatRequest(ChatService.this, URL_RANDOM_CHAT_STOP, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final RespRandomChat finalResp;
                        Type type = new TypeToken<RespRandomChat>() {
                        }.getType();
                        finalResp = (RespRandomChat) mGson.fromJson(response, type);
                        if (listener != null) {
                            listener.onChatResponse(finalResp);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();
    }

    /**
     * Invites users to a room. The current user's id is removed first; because it is a Long,
     * remove picks the element overload rather than the index one. The removal changes the
     * caller's list, which later goes to updateRoomUsers without the inviter.
     */
    public void reqInvite(final String roomId, final List<Long> userIds, final OnChatResponseListener listener) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                final ReqInvite req = new ReqInvite();
                req.roomId = roomId;
                req.userIds = userIds;
                Account account = Account.getSavedAccount(ChatService.this);
                if (req.userIds.contains(account.userId))
                    req.userIds.remove(account.userId);
                ChatRequest request = new ChatRequest(ChatService.this, URL_ROOM_INVITE, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final RespInvite finalResp;
                        finalResp = mGson.fromJson(response, RespInvite.class);

                        if (!"0".equals(finalResp.status)) {
                            if (listener != null) {
                                listener.onChatResponse(finalResp);
                            }
                            return;
                        }
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // Membership is replaced locally only for group and random rooms,
                                // following the rule in updateRoomUsers.
                                updateRoomUsers(roomId, userIds);
                                if (listener != null) {
                                    listener.onChatResponse(finalResp);
                                }
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();
    }

    /**
     * Leaves rooms on the server and then deletes them locally. Null and empty ids are filtered
     * out; if none remain, the listener gets a RespLeaveRoom with status "0" without any request,
     * which lets a caller such as reqRandomChatStartMatch continue at once.
     */
    public void reqLeaveRoom(final List<String> roomIds, final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ReqLeaveRoom req = new ReqLeaveRoom();
                req.roomIds = Lists.newArrayList(Collections2.filter(roomIds, new Predicate<String>() {

                    @Override
                    public boolean apply(@Nullable String input) {
                        return !TextUtils.isEmpty(input);
                    }
                }));
                if (req.roomIds.isEmpty()) {
                    RespLeaveRoom resp = new RespLeaveRoom();
                    resp.status = "0";
                    if (listener != null) {
                        listener.onChatResponse(resp);
                    }
                    return;
                }

                ChatRequest request = new ChatRequest(ChatService.this, URL_ROOM_LEAVE, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final RespLeaveRoom finalResp;
                        finalResp = mGson.fromJson(response, RespLeaveRoom.class);
                        if (!"0".equals(finalResp.status)) {
                            if (listener != null) {
                                listener.onChatResponse(finalResp);
                            }
                            return;
                        }
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                Account account = Account.getSavedAccount(ChatService.this);
                                // Local rows are deleted only after the server accepts, using the
                                // unfiltered list; deleteRooms skips empty ids itself.
                                deleteRooms(roomIds, account.userId);
                                if (listener != null) {
                                    listener.onChatResponse(finalResp);
                                }
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();
    }

    /**
     * Checks a random group room with the server and hands the reply to the listener unchanged.
     */
    public void reqValidateRandomGroupChat(final String roomId, final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ReqValidateRandomGroup req = new ReqValidateRandomGroup();
                req.roomId = roomId;
                ChatRequest request = new ChatRequest(ChatService.this, URL_RANDOM_GROUP_VALIDATE, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final RespValidateRandomGroup finalResp;
                        Type type = new TypeToken<RespValidateRandomGroup>() {
                        }.getType();
                        finalResp = (RespValidateRandomGroup) mGson.fromJson(response, type);
                        if (listener != null) {
                            listener.onChatResponse(finalResp);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();
    }

    /**
     * Sends a message in three steps: store it locally as SENDING, tell the listener status "0" at
     * once, then upload it with the optional image file and update the stored state from the
     * reply.
     */
    public void reqSendMessage(final ChatRoomV2.Type type, final String roomId, final String message, final String messageTransGray, final Long whisperTo, final File imageFile, final String msgDuration, final String originPhrase, final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ReqSendMessage data = new ReqSendMessage();
                Account account = Account.getSavedAccount(ChatService.this);
                data.fromId = account.userId;
                data.fromName = account.name;
                data.roomId = roomId;
                data.message = message;
                // Message ids are the current time in milliseconds, a dot and makeRandomKey(8),
                // which is 11 URL-safe characters, so ids made in the same millisecond differ by
                // their random part.
                data.messageId = String.valueOf(System.currentTimeMillis()) + "." + makeRandomKey(8);
                data.extra1 = type.name();
                data.whisperTo = whisperTo;
                data.duration = msgDuration;

                // Stored before the request is built, so the listener's immediate status "0"
                // always refers to a row that exists.
                insertChatMessage(data, messageTransGray, originPhrase);
                if (listener != null) {
                    listener.onChatResponse(new RespBase("0"));
                }
                final ChatRequest request = new ChatRequest(ChatService.this, URL_SEND_MESSAGE, mGson.toJson(data), imageFile, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final RespSendMessage resp = mGson.fromJson(response, RespSendMessage.class);
                                // A reply with an error status marks the message FAILED and passes
                                // the local image path along with it.
                                if (!"0".equals(resp.status)) {
                                    updateMessageState(data.roomId, data.messageId, resp.type, ChatMessageV2.State.FAILED,imageFile != null ? imageFile.getAbsolutePath() : null);
                                    if (listener != null) {
                                        listener.onChatResponse(resp);
                                    }
                                    return;
                                }
                                // Language-exchange progress is counted only for messages the
                                // server accepted.
                                setLeState(data.roomId, data.fromId, data.message, data.duration);
                                // Image sends also store the server image URL and update the
                                // room's last message, which updateRoomLastMessageImageUrl does
                                // only while this message is still the last one.
                                if (imageFile != null) {
                                    updateMessageAfter(data.roomId, data.messageId, resp.type, ChatMessageV2.State.DELIVERED, resp.deliveredDate, resp.imageUrl);
                                    updateRoomLastMessageImageUrl(data.roomId, data.messageId, resp.imageUrl, resp.type);
                                } else {
                                    updateMessageAfter(data.roomId, data.messageId, resp.type, ChatMessageV2.State.DELIVERED, resp.deliveredDate, null);
                                }
                                if (listener != null) {
                                    listener.onChatResponse(resp);
                                }
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network errors mark the message FAILED as well, with no server type.
                        updateMessageState(data.roomId, data.messageId, null, ChatMessageV2.State.FAILED, imageFile != null ? imageFile.getAbsolutePath(): null);
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();
    }

    /**
     * Counts a message toward the running language-exchange turn of its room. Only rooms whose
     * leState is 1 are affected, and only messages from the current speaker count; it is called
     * for the user's own accepted sends and for incoming messages from others.
     */
    private void setLeState(String roomId, Long fromId, String message, String msgDuration) {
        ChatRoomV2 room = mChatDb.getChatRoom(roomId, Account.getSavedAccount(this).userId);
        if (room == null) return;
        if (room.leState == null) return;
        if (room.leState != 1) return;
        Type type = new TypeToken<ChatLe>() {
        }.getType();
        ChatLe le = new Gson().fromJson(room.leInfo, type);

        boolean isSwitchSpeaker = false;
        boolean isCompleteTurn = false;

        // Progress is measured in characters for type "T" and by the duration from
        // DateUtil.parseMMSS for other types, compared with terms parsed as an int. For "T" with
        // terms "100", a first speaker at 90 who sends 15 characters reaches 105 and the speaker
        // switches.
        if (le.speaker.equals(fromId)) {
            if (le.state == 1) {
                if (le.type.equals("T")) {
                    le.firstSpeakerDo = le.firstSpeakerDo + message.length();
                    if (le.firstSpeakerDo >= Integer.parseInt(le.terms)) {
                        isSwitchSpeaker = true;
                    }
                } else {
                    // For type "A", setLeEvent stored terms as minutes times 60000, so terms "3"
                    // is compared as 180000 against the summed durations.
                    le.firstSpeakerDo = le.firstSpeakerDo + DateUtil.parseMMSS(msgDuration);
                    if (le.firstSpeakerDo >= Integer.parseInt(le.terms)) {
                        isSwitchSpeaker = true;
                    }
                }
            } else {
                if (le.type.equals("T")) {
                    le.secondSpeakerDo = le.secondSpeakerDo + message.length();
                    if (le.secondSpeakerDo >= Integer.parseInt(le.terms)) {
                        isCompleteTurn= true;
                    }
                } else {
                    le.secondSpeakerDo = le.secondSpeakerDo + DateUtil.parseMMSS(msgDuration);
                    if (le.secondSpeakerDo >= Integer.parseInt(le.terms)) {
                        isCompleteTurn= true;
                    }
                }
            }
        }

        // Switching hands the turn to the first member who is not the current speaker and moves to
        // state 2; only the side whose turn ended reports the switch to the server with status
        // "1".
        if (isSwitchSpeaker) {
            Long memberId = le.speaker;
            for (Long member : room.members) {
                if (!le.speaker.equals(member)) {
                    le.speaker = member;
                    break;
                }
            }
            le.state = 2;

            if (memberId.equals(Account.getSavedAccount(this).userId)) {
                reqLanguageExchangeEvent(room.roomId, le.speaker, "1", null);
            }
        }

        // Completion is reported with status "2" by the current speaker's side only, and the
        // room's leState drops to 0 when saved below.
        if (isCompleteTurn) {
            if (le.speaker.equals(Account.getSavedAccount(this).userId)) {
                reqLanguageExchangeEvent(room.roomId, le.speaker, "2", null);
            }
        }

        mChatDb.updateLeState(roomId, new Gson().toJson(le), isCompleteTurn ? 0 : 1);
    }

    /**
     * Same flow as reqSendMessage for a sticker: no image, no whisper target, an empty duration,
     * and no language-exchange counting after the reply.
     */
    public void reqSendSticker(final ChatRoomV2.Type type, final String stickerType, final String roomId, final String message, final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ReqSendMessage data = new ReqSendMessage();
                Account account = Account.getSavedAccount(ChatService.this);
                data.fromId = account.userId;
                data.fromName = account.name;
                data.roomId = roomId;
                data.message = message;
                data.messageId = String.valueOf(System.currentTimeMillis()) + "." + makeRandomKey(8);
                data.extra1 = type.name();
                data.whisperTo = null;
                data.duration = "";
                data.sticker = stickerType;
                insertChatMessage(data, null, null);
                if (listener != null) {
                    listener.onChatResponse(new RespBase("0"));
                }
                ChatRequest request = new ChatRequest(ChatService.this, URL_SEND_MESSAGE, mGson.toJson(data), null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                final RespSendMessage resp = mGson.fromJson(response, RespSendMessage.class);
                                if (!"0".equals(resp.status)) {
                                    updateMessageState(data.roomId, data.messageId, resp.type, ChatMessageV2.State.FAILED, null);
                                    if (listener != null) {
                                        listener.onChatResponse(resp);
                                    }
                                    return;
                                }
                                updateMessageAfter(data.roomId, data.messageId, resp.type, ChatMessageV2.State.DELIVERED, resp.deliveredDate, null);
                                if (listener != null) {
                                    listener.onChatResponse(resp);
                                }
                            }
                        }).start();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        updateMessageState(data.roomId, data.messageId, null, ChatMessageV2.State.FAILED, null);
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();
    }

    /**
     * Sends a ReqOpenProfile for the room; the reply goes to the listener unchanged.
     */
    public void reqOpenProfile(final String roomId, final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ReqOpenProfile req = new ReqOpenProfile();
                req.roomId = roomId;

                ChatRequest request = new ChatRequest(ChatService.this, URL_OPEN_PROFILE, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final RespBase resp = mGson.fromJson(response, RespBase.class);
                        if (listener != null) {
                            listener.onChatResponse(resp);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();

    }

    /**
     * Uses the same request body as reqOpenProfile, sent to the deny endpoint.
     */
    public void reqDenyOpenProfile(final String roomId, final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ReqOpenProfile req = new ReqOpenProfile();
                req.roomId = roomId;

                ChatRequest request = new ChatRequest(ChatService.this, URL_DENY_OPEN_PROFILE, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final RespBase resp = mGson.fromJson(response, RespBase.class);
                        if (listener != null) {
                            listener.onChatResponse(resp);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();

    }

    /**
     * Sends a language-exchange request with mode, terms and state. When the state passed in is
     * "0", a local event row is added after any reply, error statuses included, but only when a
     * listener was given.
     */
    public void reqLanguageExchange(final String roomId, final String mode, final String terms, final String status, final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ReqLanguageExchange req = new ReqLanguageExchange();
                req.roomId = roomId;
                req.type = mode;
                req.terms = terms;
                req.state = status;

                ChatRequest request = new ChatRequest(ChatService.this, URL_LE_REQUEST, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        RespBase finalResp;
                        finalResp = mGson.fromJson(response, RespBase.class);
                        if (listener != null) {
                            if ("0".equals(status)) {
                                mChatDb.insertChat(roomId, createEventMessage(roomId, getString(R.string.request_le), "blue"));
                            }
                            listener.onChatResponse(finalResp);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();

    }

    /**
     * Reports a speaker change or a completion; setLeState calls it with a null listener, so the
     * reply is then dropped.
     */
    public void reqLanguageExchangeEvent(final String roomId, final Long speaker, final String status, final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ReqLanguageExchangeEvent req = new ReqLanguageExchangeEvent();
                req.roomId = roomId;
                req.speaker = speaker;
                req.state = status;

                ChatRequest request = new ChatRequest(ChatService.this, URL_LE_EVENT, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final RespBase resp;
                        resp = mGson.fromJson(response, RespBase.class);
                        if (listener != null) {
                            listener.onChatResponse(resp);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();

    }

    /**
     * Sends a correction for a message. On status "0", messages shorter than 500 characters are
     * also registered as a correction post through reqPost, with the message id and the original
     * sender's id; this too happens only when a listener was given.
     */
    public void reqCorrection(final String roomId, final String correction, final ChatMessageV2 message, final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final ReqCorrection req = new ReqCorrection();
                req.roomId = roomId;
                req.messageId = message.messageId;
                req.correction = correction;

                ChatRequest request = new ChatRequest(ChatService.this, URL_LE_CORRECTION, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final RespBase resp;
                        resp = mGson.fromJson(response, RespBase.class);
                        if (listener != null) {
                            if ("0".equals(resp.status)) {
                                if (message.message.length() < 500) {
                                    reqPost(message.message, correction, message.messageId, message.fromId);
                                }
                            }
                            listener.onChatResponse(resp);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();

    }

    /**
     * Posts the caller's ReqAskCorrection as it is; the reply goes to the listener unchanged.
     */
    public void reqAskCorrection(final ReqAskCorrection req, final OnChatResponseListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                ChatRequest request = new ChatRequest(ChatService.this, URL_LE_ASKCORRECTION, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final RespBase resp;
                        resp = mGson.fromJson(response, RespBase.class);
                        if (listener != null) {
                            listener.onChatResponse(resp);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onChatResponse(new RespBase("100"));
                        }
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();

    }

    /**
     * Listeners are kept by equals and hashCode, so adding the same object twice keeps one entry.
     */
    public void registerChatListener(OnChatResponseListener listener) {
        synchronized (mListenerSet) {
            mListenerSet.add(listener);
        }
    }

    /**
     * Removal takes the same lock as the fan-out loops, so it waits until any delivery in progress
     * has finished.
     */
    public void unregisterChatListener(OnChatResponseListener listener) {
        synchronized (mListenerSet) {
            mListenerSet.remove(listener);
        }
    }

    /**
     * Chat rows are still stored while this is false, but the drawer entry and the
     * language-exchange event rows written inside the notification methods are skipped too.
     */
    public void setNotificationEnabled(boolean enabled) {
        mNotificationEnabled = enabled;
    }

    /**
     * Returns byteLength random bytes as unpadded URL-safe Base64: 8 bytes give 11 characters, 64
     * bits at 6 bits per character rounded up.
     */
    public static String makeRandomKey(int byteLength) {
        SecureRandom rand = new SecureRandom();
        byte[] bytes = new byte[byteLength];
        rand.nextBytes(bytes);
        return BaseEncoding.base64Url().omitPadding().encode(bytes);
    }

    /**
     * Gives bound clients in the same process direct access to the running service instance.
     */
    public class LocalBinder extends Binder {

        public ChatService getService() {
            return ChatService.this;
        }
    }

    /**
     * Marks the message DISPLAYED and records its delivery when both ids are present; every
     * listener in the given set hears status "204" even when they are not.
     */
    public void updateMessageRead(String roomId, String messageId, Set<OnChatResponseListener> listeners) {
        if (roomId != null && messageId != null) {
            updateMessageState(roomId, messageId, ChatMessageV2.State.DISPLAYED);
            mChatDb.messageDelivered(roomId, messageId, Account.getSavedAccount(this).userId);
        }
        synchronized (mListenerSet) {
            for (OnChatResponseListener l : listeners) {
                l.onChatResponse(new RespBase("204"));
            }
        }
    }

    /**
     * Confirms delivery to the server with no callback; errors are only printed.
     */
    public void completeDelivered(final String messageId,final  String roomId, final Long fromId) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                ReqDisplayed req = new ReqDisplayed();
                req.fromId = fromId;
                req.messageId = messageId;
                req.roomId = roomId;

                ChatRequest request = new ChatRequest(ChatService.this, URL_COMPLETE_DELIVERED, mGson.toJson(req), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });
                mApp.getRequestQueue().add(request);
            }
        }).start();
    }

    /**
     * Builds the local copy of an outgoing message in state SENDING and stores it.
     */
    private void insertChatMessage(ReqSendMessage data, String messageTransGray, String originPhrase) {
        ChatMessageV2 item = new ChatMessageV2();
        item.fromId = data.fromId;
        item.fromName = data.fromName;
        item.roomId = data.roomId;
        item.messageId = data.messageId;
        item.date = System.currentTimeMillis();
        item.message = data.message;
        item.messageTransGray = messageTransGray;
        item.phrase = originPhrase;
        item.state = ChatMessageV2.State.SENDING;
        item.duration = data.duration;
        item.sticker = data.sticker;

        // Read count: 0 for a missing room, one without members, a group or a random room;
        // otherwise the member count minus one, but 1 when the room lists a single member. A
        // two-member room gives 1.
        int countDelivered;
        ChatRoomV2 room = mChatDb.getChatRoom(data.roomId, Account.getSavedAccount(this).userId);
        if (room == null || room.members == null || room.isMuc || (ChatRoomV2.Type.RANDOM.equals(room.type))) {
            countDelivered = 0;
        } else {
            if (!room.type.equals(ChatRoomV2.Type.RANDOM)) {
                if (room.members.size() == 1) {
                    countDelivered = room.members.size();
                } else {
                    countDelivered = room.members.size() - 1;
                }
            } else {
                countDelivered = room.members.size() - 1;
            }
        }
        item.countDelivered = countDelivered;

        // The room is updated without raising its badge, since the message is the user's own.
        mChatDb.insertChat(data.roomId, item);
        updateRoomByMessage(data.roomId, item, false);
    }

    /**
     * Converts fetched messages into stored rows and returns the rooms that gained a new one; a
     * null list gives an empty result.
     */
    private List<String> insertChatMessages(RespGetMessage resp, RespGetEvent event) {
        if (resp.messageList == null)
            return Lists.newArrayList();
        Set<String> roomIdSet = Sets.newHashSet();
        for (RespGetMessage.Message msg : resp.messageList) {
            // Senders in the cached block list or the mute list are skipped entirely, including
            // room creation and turn counting.
            if ( isBlockedUser(this, msg.fromId) ) {
                continue;
            }else if(isMuteUser(this, msg.fromId)){
                continue;
            }
            ChatMessageV2 item = new ChatMessageV2();
            item.fromId = msg.fromId;
            item.fromName = msg.fromName;
            item.roomId = msg.roomId;
            item.messageId = msg.messageId;
            item.date = msg.date;
            item.message = msg.message;
            item.imageUrl = msg.imageUrl;
            item.state = ChatMessageV2.State.DELIVERED;
            item.countDelivered = 0;
            item.type = msg.type;
            item.duration = msg.duration;
            item.sticker = msg.sticker;

            final String extra = msg.extra1;
            // A missing room is created first from the message, its type taken from extra1, which
            // ChatRoomV2.Type.valueOf needs to be an exact type name.
            if (!mChatDb.existRoom(msg.roomId, Account.getSavedAccount(this).userId)) {
                createLocalRoomFromMessage(item, ChatRoomV2.Type.valueOf(extra), event);
            }
            // Ids already stored are not inserted again and do not add their room to the result,
            // so a re-fetched message raises no badge and no notification.
            if (!mChatDb.existMessage(item.messageId)) {
                mChatDb.insertChat(msg.roomId, item);
                updateRoomByMessage(msg.roomId, item, true);
                roomIdSet.add(msg.roomId);
            }
            // Turn counting runs for every message not sent by the current user, whether or not it
            // was newly inserted.
            if (!item.fromId.equals(Account.getSavedAccount(ChatService.this).userId))
                setLeState(msg.roomId, msg.fromId, item.message, item.duration);
        }
        // The order of the returned rooms follows the HashSet, not the message order.
        return Lists.newArrayList(roomIdSet);
    }

    /**
     * Stores an admin text message in a per-user admin room and notifies for it; the sender id is
     * 0, the same id that event rows use.
     */
    public void saveAndNotifyAdminChatMessage(String message) {
        Log.d(TAG, "[FCM] ChatService message="+message);
        Long userId = Account.getSavedAccount(this).userId;
        ChatMessageV2 item = new ChatMessageV2();
        item.fromId = 0L;
        item.fromName = getString(R.string.anygram_notification);
        // The admin room id is fixed per user: "room.admin." followed by the user id.
        item.roomId = "room.admin." + userId;
        // The id is the time in milliseconds followed by the decimal text of a random number below
        // 10000.
        item.messageId = String.valueOf(System.currentTimeMillis()) + String.valueOf(Math.random() *10000);
        item.date = System.currentTimeMillis();
        item.message = message;
        item.imageUrl = null;
        item.state = ChatMessageV2.State.DELIVERED;
        item.countDelivered = 1;
        // A new room starts with badge 0 while an existing one gains 1, and either way this
        // message becomes its last chat.
        ChatRoomV2 room = mChatDb.getChatRoom(item.roomId, Account.getSavedAccount(this).userId);

        // 기존에 채팅방이 없다면, 임의로 새로 만듬
        if (room == null) {
            ChatRoomV2 r = new ChatRoomV2();
            r.roomId = item.roomId;
            r.title = getString(R.string.anygram_notification);
            r.type = ChatRoomV2.Type.STANDARD;
            r.ownerUserId = userId;
            r.members =Lists.newArrayList(0L,r.ownerUserId);
            r.lastChat = item;
            r.badge = 0;
            r.isMuc = false;
            r.isFavorite = false;
            r.date = System.currentTimeMillis();
            mChatDb.createRoom(r, userId);
        } else {
            room.lastChat = item;
            room.badge += 1;
            room.date = System.currentTimeMillis();
            mChatDb.updateChatRoom(room.roomId, room, Account.getSavedAccount(this).userId);
        }

        mChatDb.insertChat(item.roomId, item);
        sendNewMessageNotification(Lists.newArrayList(item.roomId));
    }

    /**
     * Creates a local room for a message whose room is not stored yet, taking members, group flag
     * and creator from the matching RoomEvent.
     */
    private void createLocalRoomFromMessage(ChatMessageV2 lastChat, ChatRoomV2.Type type, RespGetEvent event) {
        ChatRoomV2 room = new ChatRoomV2();
        room.roomId = lastChat.roomId;
        int count;
        boolean isMuc;
        List<Long> members;
        long creator;
        try {
            count = event.roomEventMap.get(lastChat.roomId).members.size();
            isMuc = event.roomEventMap.get(lastChat.roomId).isMuc.booleanValue();
            members = event.roomEventMap.get(lastChat.roomId).members;
            creator = event.roomEventMap.get(lastChat.roomId).creator;
        } catch (Exception e) {
            // Any failure reading the event, such as a missing room entry or null fields, falls
            // back to a one-to-one room of the current user and the sender with creator 0.
            e.printStackTrace();
            members = Lists.newArrayList(Account.getSavedAccount(this).userId, lastChat.fromId);
            count = 2;
            isMuc = false;
            creator = 0;
        }
        room.creator = creator;
        final String roomTitle;
        //대화방 타이틀 만들기.
        if (isMuc) {
            // Group titles show the sender and the count of further members: with 5 members the
            // title is the sender name plus " + 3", leaving out the sender and the user.
            roomTitle = lastChat.fromName + " + " + (count - 2);
        } else {
            roomTitle = lastChat.fromName;
        }
        room.title = roomTitle;
        room.type = type;
        room.ownerUserId = Account.getSavedAccount(this).userId;
        room.lastChat = lastChat;
        room.members = members;
        room.badge = 0;
        room.isMuc = isMuc;
        room.isFavorite = false;
        room.date = System.currentTimeMillis();
        mChatDb.createRoom(room, Account.getSavedAccount(this).userId);
    }

    /**
     * Builds the local room right after the server created it.
     */
    private void createLocalRoomFromMe(String roomId, ChatRoomV2.Type type, List<Long> userIds, String firstUserName) {
        ChatRoomV2 room = new ChatRoomV2();
        room.roomId = roomId;
        int count = userIds.size();
        String roomTitle;
        //대화방 타이틀 만들기.
        if (count == 1) {
            // With one invitee the title is that user's name; with three it is the first name
            // followed by " + 2".
            roomTitle = firstUserName;
        } else {
            roomTitle = firstUserName + " + " + (count - 1);
        }
        room.title = roomTitle;
        room.type = type;
        room.ownerUserId = Account.getSavedAccount(this).userId;
        // The current user is appended to the caller's list, which becomes the member list; the
        // room is a group when this gives more than two members, for example two invitees plus the
        // user.
        userIds.add(room.ownerUserId);
        room.creator = room.ownerUserId;
        room.members = userIds;
        room.lastChat = null;
        room.badge = 0;
        room.isMuc = userIds.size() > 2;
        room.isFavorite = false;
        room.date = System.currentTimeMillis();
        mChatDb.createRoom(room, Account.getSavedAccount(this).userId);
    }

    /**
     * Handles a random room the server reports but the device lacks: if the saved matching flag is
     * set, the room is created from the event; otherwise all local random rooms are deleted and
     * this room is left on the server.
     */
    private void checkRandomChatCreateOrDelete(String roomId, RespGetEvent.RoomEvent roomEvent) {
        boolean isMatchingRequested = (Boolean) Pref.load(this, "pref_key_bool_matching_random_chat", false);
        Account account = Account.getSavedAccount(this);
        if (isMatchingRequested) {
            ChatRoomV2 room = new ChatRoomV2();
            room.type = ChatRoomV2.Type.RANDOM;
            room.ownerUserId = account.userId;
            room.members = roomEvent.members;
            room.badge = 0;
            room.title = getString(R.string.chat_random);
            room.isMuc = roomEvent.isMuc.booleanValue();
            room.isFavorite = false;
            room.roomId = roomId;
            room.creator = roomEvent.creator;
            room.date = System.currentTimeMillis();
            mChatDb.createRoom(room, account.userId);
        } else {
            mChatDb.deleteRandomChatRoom(account.userId);
            reqLeaveRoom(Lists.newArrayList(roomId), null);
        }
    }

    /**
     * Leaves, on the server, every room in the event that is neither stored locally nor in
     * roomIds; a null event or map does nothing.
     */
    private void leaveNotSyncRooms(final RespGetEvent event, List<String> roomIds) {
        if (event == null) return;
        if (event.roomEventMap == null) return;
        Set<String> roomIdSet = event.roomEventMap.keySet();
        List<String> unsyncRoomIds = Lists.newArrayList();
        for (String roomId : roomIdSet) {
            ChatRoomV2 r = mChatDb.getChatRoom(roomId, Account.getSavedAccount(this).userId);
            if (r == null) {
                boolean isSynced = false;
                for (String syncId : roomIds) {
                    if (syncId.equals(roomId)) isSynced = true;
                }
                if (!isSynced) {
                    unsyncRoomIds.add(roomId);
                }
            }
        }
        if (!unsyncRoomIds.isEmpty()) {
            reqLeaveRoom(unsyncRoomIds, null);
        }
    }

    /**
     * Appends a correction to a stored post and then tells the registered listeners through a
     * synthetic RespGetEvent for the post's room.
     */
    public void insertAndNotifyChatCorrection(final Long postId, final String jsonCorrection) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                PostDb postDb = new PostDb(ChatService.this);
                ChatCorrection cc = postDb.getChatCorrection(postId);
                if (cc == null) {
                    postDb.close();
                    return;
                }
                if (cc.corrections == null) cc.corrections = Lists.newArrayList();
                String correction;
                try {
                    // Only the "correction" field of the first array element is used; a parse
                    // failure closes the post database and ends without notifying.
                    correction = ((JSONObject) new JSONArray(jsonCorrection).get(0)).getString("correction");
                } catch (Exception e) {
                    e.printStackTrace();
                    postDb.close();
                    return;
                }
                cc.corrections.add(correction);
                postDb.updateCorrections(postId, cc.corrections);
                postDb.close();
                // The synthetic event has status "0" and a room entry with no members, which
                // listeners receive like an ordinary event reply.
                RespGetEvent event = new RespGetEvent();
                event.status = "0";
                RespGetEvent.RoomEvent roomEvent = new RespGetEvent.RoomEvent();
                roomEvent.members = null;
                roomEvent.displayedMap = null;
                roomEvent.isMuc = false;
                event.roomEventMap.put(cc.roomId, roomEvent);
                synchronized (mListenerSet) {
                    for (OnChatResponseListener l : mListenerSet) {
                        l.onChatResponse(event);
                    }
                }
            }
        }).start();
    }

    /**
     * Applies one room's server event: members and creator, then room type, then read counts. The
     * method is synchronized on the service, and any exception, such as an unknown roomType,
     * silently ends the update.
     */
    private synchronized void updateRoomEvents(String roomId, RespGetEvent.RoomEvent event) {
        ChatRoomV2 room = mChatDb.getChatRoom(roomId, Account.getSavedAccount(this).userId);
        if (room == null) return;
        try {
            updateRoomUsersAndCreator(room, event.members, event.creator);
            int count = event.members.size();
            // Outside groups the member count is taken as 2 whatever the server sent.
            count = room.isMuc ? count : 2;
            updateRoomType(room, ChatRoomV2.Type.valueOf(event.roomType));
            // Read counts are updated only for one-to-one rooms that are not random;
            // countDelivered is 2 minus the members in displayedMap, so one reader gives 1 and two
            // give 0.
            if (event.displayedMap != null && !event.displayedMap.isEmpty() && !room.isMuc && (!ChatRoomV2.Type.RANDOM.equals(room.type))) {
                Set<Long> memberSet = event.displayedMap.keySet();
                int countDelivered = count - memberSet.size();
                mChatDb.increaseMessageDeliveredCount(roomId, null, countDelivered, memberSet, event);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Updates a room's summary from a new message. Messages from others also retitle it: the
     * sender's name, or in a group the name plus the member count minus two.
     */
    private void updateRoomByMessage(String roomId, ChatMessageV2 message, boolean checkBadge) {
        ChatRoomV2 room = mChatDb.getChatRoom(roomId, Account.getSavedAccount(this).userId);
        if (room == null) return;

        Long accountId = Account.getSavedAccount(this).userId;
        if (!accountId.equals(message.fromId)) {
            String title;
            int memberCount = room.members.size();
            if (room.isMuc) {
                title = message.fromName + " + " + (memberCount - 2);
            } else {
                title = message.fromName;
            }
            room.title = title;
        }
        room.lastChat = message;
        // Only fetched messages raise the badge; outgoing ones arrive here with checkBadge false.
        if (checkBadge) {
            room.badge = room.badge + 1;
        }
        room.date = message.date;
        mChatDb.updateChatRoom(roomId, room, Account.getSavedAccount(this).userId);
    }

    private void updateRoomLastMessageImageUrl(String roomId, String messageId, String imageUrl,String type) {
        ChatRoomV2 room = mChatDb.getChatRoom(roomId, Account.getSavedAccount(this).userId);
        if (room == null) return;
        if (room.lastChat == null) return;
        // The server image URL and type are copied only when the room's last message is still the
        // one that was sent.
        if (room.lastChat.messageId.equals(messageId)) {
            room.lastChat.imageUrl = imageUrl;
            room.lastChat.type = type;
            mChatDb.updateChatRoom(roomId, room, Account.getSavedAccount(this).userId);
        }
    }

    /**
     * Writes the room when the creator differs or the member set differs, compared by size and
     * containment both ways. Member lists are replaced only for group and random rooms; other
     * rooms keep theirs, though the creator is still updated and saved.
     */
    private void updateRoomUsersAndCreator(ChatRoomV2 room, List<Long> userIds, Long creator) {
        if (room == null) return;
        if (userIds == null) return;
        if (creator == null) return;
        if (room.creator != creator || room.members == null || room.members.size() != userIds.size() || !room.members.containsAll(userIds) || !userIds.containsAll(room.members)) {
            if (room.isMuc) {
                room.members = userIds;
            } else {
                if (ChatRoomV2.Type.RANDOM.equals(room.type)) {
                    room.members = userIds;
                }
            }

            if(room.creator.longValue() != creator.longValue()){
                room.creator = creator;
            }

            mChatDb.updateChatRoom(room.roomId, room, Account.getSavedAccount(this).userId);
        }
    }

    /**
     * Same membership rule as updateRoomUsersAndCreator without the creator; used after an invite
     * succeeds.
     */
    private void updateRoomUsers(String roomId, List<Long> userIds) {
        ChatRoomV2 room = mChatDb.getChatRoom(roomId, Account.getSavedAccount(this).userId);
        if (room == null) return;
        if (userIds == null) return;
        if (room.members == null || room.members.size() != userIds.size() || !room.members.containsAll(userIds) || !userIds.containsAll(room.members)) {
            if (room.isMuc) {
                room.members = userIds;
            } else {
                if (ChatRoomV2.Type.RANDOM.equals(room.type)) {
                    room.members = userIds;
                }
            }
            mChatDb.updateChatRoom(roomId, room, Account.getSavedAccount(this).userId);
        }
    }

    /**
     * Retitles and saves the room when its type changes; nothing happens if the type is unchanged.
     * Becoming RANDOM sets the random-chat title.
     */
    private void updateRoomType(ChatRoomV2 room, ChatRoomV2.Type type) {
        if (room == null) return;
        if (type == null) return;
        if (room.type == null || !room.type.equals(type)) {
            String title = null;
            if (type.equals(ChatRoomV2.Type.RANDOM)) {
                title = getString(R.string.chat_random);
            } else if (ChatRoomV2.Type.RANDOM.equals(room.type) && type.equals(ChatRoomV2.Type.STANDARD) && !room.isMuc) {
                Long myId = Account.getSavedAccount(this).userId;
                Long oppId = null;
                for (Long id : room.members) {
                    if (myId.equals(id)) continue;
                    oppId = id;
                    break;
                }
                // getUserName blocks on the network; this path is reached from event processing on
                // the store thread or an event thread.
                if (oppId != null) {
                    title = getUserName(this, oppId);
                    ChatRoomV2 duplicateRoom = mChatDb.getChatRoom(myId, oppId, ChatRoomV2.Type.STANDARD);
                    if (duplicateRoom != null) {
                        mChatDb.updateMessagesParent(duplicateRoom.roomId, room.roomId);
                        room.isFavorite = duplicateRoom.isFavorite;
                        mChatDb.deleteRoom(duplicateRoom.roomId, Account.getSavedAccount(this).userId);
                    }
                }
            } else {
                // Any other change titles the room with the last member who is not the user, since
                // this loop does not stop early; with members [me, 7, 9] it uses 9, and with only
                // the user the title becomes null.
                Account account = Account.getSavedAccount(this);
                Long oppId = null;
                for (Long id : room.members) {
                    if (account.userId.equals(id)) continue;
                    oppId = id;
                }
                if (oppId != null) {
                    title = getUserName(this, oppId);
                }
            }
            room.title = title;
            room.type = type;
            mChatDb.updateChatRoom(room.roomId, room, Account.getSavedAccount(this).userId);
        }
    }

    /**
     * Deletes local rooms one by one, skipping null or empty ids.
     */
    private void deleteRooms(List<String> roomIds, Long myId) {
        for (String roomId : roomIds) {
            if (TextUtils.isEmpty(roomId)) continue;
            mChatDb.deleteRoom(roomId, myId);
        }
    }

    /**
     * These wrappers pass straight to ChatDbV2; the variant with an image path is used for failed
     * sends, the one with a delivered date and image URL for accepted ones.
     */
    private void updateMessageAfter(String roomId, String messageId, String type, ChatMessageV2.State state, Long deliveredDate, String imageUrl) {
        mChatDb.updateMessageState(roomId, messageId, type,state, deliveredDate, imageUrl);
    }

    private void updateMessageState(String roomId, String messageId,String type,  ChatMessageV2.State state, String imagePath) {
        mChatDb.updateMessageState(roomId, messageId, type, state, imagePath);
    }

    private void updateMessageState(String roomId, String messageId,  ChatMessageV2.State state) {
        mChatDb.updateMessageState(roomId, messageId,  state);
    }

    private void updateMessageImageUrl(String roomId, String messageId,String type,  String imageUrl) {
        mChatDb.updateMessageImageUrl(roomId, messageId, type, imageUrl);
    }

    private void updateMessageDate(String roomId, String messageId, Long date) {
        mChatDb.updateMessageDate(roomId, messageId, date);
    }

    /**
     * Marks random rooms whose opponent is gone. For local one-to-one random rooms, members
     * missing from the server's list add an "opponent left" row and flag the event as closed.
     */
    private void checkAndInsertEventMessage(RespGetEvent resp) {
        if(resp == null) return;
        if(resp.roomEventMap == null) return;
        Set<String> roomIdSet = resp.roomEventMap.keySet();
        for(String roomId : roomIdSet) {
            ChatRoomV2 localRoom = mChatDb.getChatRoom(roomId, Account.getSavedAccount(this).userId);
            if(localRoom == null) continue;
            RespGetEvent.RoomEvent roomEvent = resp.roomEventMap.get(roomId);
            if(localRoom.isMuc == null || !localRoom.isMuc) {
                if(ChatRoomV2.Type.RANDOM.equals(localRoom.type)) {
                    Collection<Long> missingMemberList = Collections2.filter(localRoom.members, new Predicate<Long>() {

                        @Override
                        public boolean apply(@Nullable Long id) {
                            if(roomEvent.members.contains(id)) return false;
                            return true;
                        }
                    });
                    for(Long id : missingMemberList) {
                        if (localRoom.members.contains(id)) {
                            mChatDb.insertChat(roomId, createEventMessage(roomId, getString(R.string.opponent_left_chat_room), "normal"));
                            roomEvent.isClosedRoom = true;
                        }
                    }
                }
            }
        }
        // Local random rooms that the server no longer lists, apart from groups, get the same row
        // and a synthetic closed RoomEvent added to the response, which the callers' loops then
        // process like any other room.
        Account account = Account.getSavedAccount(this);
        List<ChatRoomV2> roomList = mChatDb.getRandomChatRooms(account.userId);
        for(ChatRoomV2 room : roomList) {
            if(resp.roomEventMap.get(room.roomId) == null) {
                if(room.isMuc) continue;
                mChatDb.insertChat(room.roomId, createEventMessage(room.roomId, getString(R.string.opponent_left_chat_room), "normal"));
                RespGetEvent.RoomEvent roomEvent = new RespGetEvent.RoomEvent();
                roomEvent.roomType = room.type.name();
                roomEvent.members = room.members;
                roomEvent.isMuc = room.isMuc;
                roomEvent.isClosedRoom = true;
                resp.roomEventMap.put(room.roomId, roomEvent);
            }
        }
    }

    /**
     * Applies the answer to a language-exchange request: type 1 means accepted and any other type
     * declined; the callback runs at the end in both cases.
     */
    public void setLeEvent(RespLanguageExchange resp, int type, String opponentLang, String myLang, Long myId, Long oppId, Runnable cb) {
        if (type == 1) {
            ChatMessageV2 newEvent = createEventMessage(resp.roomId, getString(R.string.start_le_noti), "blue");
            // The start notice is inserted only if no row with the same text is already in the
            // room, so repeated answers do not duplicate it; the second notice is checked the same
            // way.
            if (!mChatDb.existEventMessage(resp.roomId, newEvent.message)) {
                mChatDb.insertChat(resp.roomId, newEvent);
            }

            // The notice depends on who sent the answer: another user's answer gives the requester
            // text with myLang, the user's own answer gives the text with both values.
            ChatMessageV2 event;
            if (!myId.equals(resp.fromId)) {
                opponentLang = opponentLang == null ? "" : opponentLang;
                event = createEventMessage(resp.roomId, getString(R.string.start_le_requester, myLang == null ? "" : myLang), "double");
            } else {
                opponentLang = opponentLang == null ? "" : opponentLang;
                myLang = myLang == null ? "" : myLang;
                event = createEventMessage(resp.roomId, getString(R.string.start_le, myLang, opponentLang), "double");
            }
            if (!mChatDb.existEventMessage(resp.roomId, event.message)) {
                mChatDb.insertChat(resp.roomId, event);
            }

            ChatLe le = new ChatLe();
            le.lastDate = System.currentTimeMillis();
            // The first turn goes to the opponent when the user sent the answer, and to the user
            // otherwise.
            le.speaker = myId.equals(resp.fromId) ? oppId : myId;
            le.type = resp.type;
            // For type "A" terms are minutes turned into milliseconds, so "5" is stored as
            // "300000"; other types keep the server value.
            if (le.type.equals("A")) {
                le.terms = String.valueOf(Integer.parseInt(resp.terms) * 1000 * 60);
            } else {
                le.terms = resp.terms;
            }
            // State 1 is the first speaker's turn, and leState 1 marks the room active, which
            // setLeState requires before counting anything.
            le.state = 1;
            le.startMessageId = event.messageId;
            le.firstSpeakerTerms = DateUtil.getLeInfo(this, resp.type, 0, Integer.parseInt(resp.terms));
            mChatDb.updateLeState(resp.roomId, new Gson().toJson(le), 1);
        } else {
            if (!resp.fromId.equals(myId)) {
                mChatDb.insertChat(resp.roomId, createEventMessage(resp.roomId, getString(R.string.denied_le, resp.opponent.name), "normal"));
            }
        }
        if (cb != null) {
            cb.run();
        }
    }

    /**
     * Adds the row for a language-exchange step: 1 speaker change, 2 completion, 3 leave; other
     * values add nothing but still run the callback.
     */
    public void setLeProcessEvent(final String roomId, String oppLang, int type, Runnable cb) {
        if (type == 1) {
            mChatDb.insertChat(roomId, createEventMessage(roomId, getString(R.string.le_change_partner, oppLang), "normal"));
        } else if (type == 2) {
            mChatDb.insertChat(roomId, createEventMessage(roomId, getString(R.string.le_completed), "blueRight"));
        } else if (type == 3) {
            mChatDb.insertChat(roomId, createEventMessage(roomId, getString(R.string.le_leave), "blueRight"));
        }
        if (cb != null) {
            cb.run();
        }
    }

    /**
     * Builds a system row: sender 0, empty name, already DELIVERED, with leEventType holding the
     * display style such as "blue", "double", "normal" or "blueRight".
     */
    public ChatMessageV2 createEventMessage(String roomId, String message, String type) {
        ChatMessageV2 msg = new ChatMessageV2();
        msg.fromId = 0L;
        msg.fromName = "";
        msg.roomId = roomId;
        // Event ids start with "event." followed by the time in milliseconds and an 11-character
        // random key.
        msg.messageId = "event." + String.valueOf(System.currentTimeMillis()) + "." + makeRandomKey(8);
        msg.message = message;
        msg.state = ChatMessageV2.State.DELIVERED;
        msg.countDelivered = 0;
        msg.date = System.currentTimeMillis();
        msg.leEventType = type;
        return msg;
    }

    /**
     * Posts new-message notifications for the given rooms, gated by the enable flag, a non-empty
     * list and the saved auto-login flag, then saves each notified room to the notification drawer
     * on a new thread.
     */
    private void sendNewMessageNotification(List<String> roomIdList) {
        if (!mNotificationEnabled) return;
        if (roomIdList == null || roomIdList.isEmpty()) return;
        Settings settings = Settings.getSavedSettings(this);

        boolean isAutoLogin = (boolean) Pref.load(this, "pref_key_bool_auto_login_enabled", false);
        if(!isAutoLogin) return;

        // Each flag starts true when that kind of message is turned off in settings. The first
        // room of a type flips its flag, so each call posts at most one standard and one penpal
        // notification, and once both flags are true the loop stops, random rooms later in the
        // list included.
        boolean checkedPenpal = !settings.isPenpalMessageAvailable();
        boolean checkedChat = !settings.isChatMessageAvailable();
        Long accountId = Account.getSavedAccount(this).userId;
        for (String roomId : roomIdList) {
            ChatRoomV2 room = mChatDb.getChatRoom(roomId, accountId);
            if (room == null) continue;
            // Rooms whose owner id is not the saved account are skipped.
            if (!accountId.equals(room.ownerUserId)) continue;
            if (checkedPenpal && checkedChat) break;
            if (room.type.equals(ChatRoomV2.Type.PENPAL)) {
                if (checkedPenpal)
                    continue;
                else
                    checkedPenpal = true;
            }
            if (room.type.equals(ChatRoomV2.Type.STANDARD)) {
                if (checkedChat)
                    continue;
                else
                    checkedChat = true;
            }
            // Random group rooms never notify.
            if (room.type.equals(ChatRoomV2.Type.RANDOM)) {
                if (room.isMuc)
                    continue;
            }

            PendingIntent pendingIntent;
            // With the app in the foreground the notification opens the chat screen directly;
            // otherwise it starts the splash screen with a chat-room action URI and a cleared
            // task.
            if (((TalkApp)getApplication()).isForeground()) {
                Intent i = new Intent(this, ChatMessageActivityV2.class);
                i.putExtra("jsonChatRoom", new Gson().toJson(room));
                i.putExtra("push", true);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code and notification id are both the hash of the room type name, so
                // there is one slot per type: a new message in another room of the same type
                // replaces the earlier notification, as do the language-exchange and correction
                // notifications for that type.
                pendingIntent = PendingIntent.getActivity(this, room.type.name().hashCode(), i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                Intent i = new Intent(this, SplashActivity.class);
                HashMap<String, Object> params = Maps.newHashMap();
                params.put("room", new Gson().toJson(room));
                final String dataString = ActionHandler.createActionUri("chat-room", params).toString();
                i.putExtra("push", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                i.setData(Uri.parse(dataString));
                pendingIntent = PendingIntent.getActivity(this, room.type.name().hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            // Body text: a sticker, image or audio message shows a fixed label instead of its
            // text, and an empty text with an image URL counts as a photo.
            String msg = room.lastChat.message;
            if (room.lastChat.sticker != null && !TextUtils.isEmpty(room.lastChat.sticker))
                msg = getString(R.string.sticker);
            else if ("image".equals(room.lastChat.type))
                msg = getString(R.string.photo);
            else if ("audio".equals(room.lastChat.type))
                msg = getString(R.string.audio);

            if ((msg == null || msg.isEmpty()) && room.lastChat.imageUrl != null && !room.lastChat.imageUrl.isEmpty())
                msg = getString(R.string.photo);
            final String title;
            if (ChatRoomV2.Type.STANDARD.equals(room.type)) {
                title = room.title;
            } else if (ChatRoomV2.Type.PENPAL.equals(room.type)) {
                title = String.format("%s (%s)", room.title, getString(R.string.penpal));
            } else {
                title = getString(R.string.chat_random);
            }
            // The builder is one shared object in NotificationUtil, so it is locked here while it
            // is configured and built.
            NotificationCompat.Builder builder = NotificationUtil.notificationBuilder;
            synchronized (builder) {
                builder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                        .setContentTitle(title)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setLights(Color.argb(255, 243, 86, 43), 1000, 4000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_launcher_notification);
                    builder.setColor(getResources().getColor(R.color.orange_default));
                } else {
                    builder.setSmallIcon(R.drawable.ic_launcher);
                }
                // Sound and vibration are cleared first because the shared builder keeps whatever
                // the previous notification set; the alarm settings then turn them back on.
                builder.setSound(null);
                builder.setVibrate(null);
                if (settings.useAlarm()) {
                    if (settings.isSoundEnabled())
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    // The vibration pattern alternates wait and vibrate at 190 ms each: wait,
                    // buzz, pause, buzz.
                    if (settings.isVibrateEnabled())
                        builder.setVibrate(new long[]{190, 190, 190, 190});
                }
                builder.setContentIntent(pendingIntent);
                mNotificationManager.notify(room.type.name().hashCode(), builder.build());
            }
            // Saving to the notification drawer runs on its own thread and is skipped if onDestroy
            // has already cleared the database.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    if (mChatDb != null) {
                        saveChatToNotificationDb(room.type, room);
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Notifies about a language-exchange request or answer from another user; before the room loop
     * it also writes the local event rows for an accepted or declined answer.
     */
    private void sendLeEventNotification(List<String> roomIdList, final RespLanguageExchange event) {
        if (Account.getSavedAccount(ChatService.this).userId.equals(event.fromId))
            return;
        if (!mNotificationEnabled) return;
        if (event == null) return;
        if (roomIdList == null || roomIdList.isEmpty()) return;
        Settings settings = Settings.getSavedSettings(this);

        boolean isAutoLogin = (boolean) Pref.load(this, "pref_key_bool_auto_login_enabled", false);
        if(!isAutoLogin) return;

        boolean checkedPenpal = !settings.isPenpalMessageAvailable();
        boolean checkedChat = !settings.isChatMessageAvailable();

        final Account account = Account.getSavedAccount(this);

        // An accepted answer first loads the language list, and its rows are written from that
        // callback only if the list arrives; a declined answer writes its row at once.
        if (event.state == RespLanguageExchange.STATE_AGREE) {
            initializeCountryAndLanguage(new Runnable() {

                @Override
                public void run() {
                    String myLang;
                    String oppLang;
                    if(account.userId.equals(event.fromId)) {
                        myLang = event.opponent.name;
                        oppLang = TranslateExecutor.getDisplayNameByCode(mLanguageList, event.opponent.practiceLang);
                    } else {
                        myLang = account.name;
                        oppLang = TranslateExecutor.getDisplayNameByCode(mLanguageList, account.practiceLang);
                    }
                    setLeEvent(event, 1, myLang, oppLang, account.userId, event.opponent.userId, null);
                }
            });
        } else if (event.state == RespLanguageExchange.STATE_DISAGREE) {
            setLeEvent(event, 2, null, null, account.userId, event.fromId, null);
        }

        // Same per-type limit as sendNewMessageNotification, but without the owner check or the
        // random-group skip.
        for (String roomId : roomIdList) {
            ChatRoomV2 room = mChatDb.getChatRoom(roomId, Account.getSavedAccount(this).userId);
            if (room == null) continue;
            if (checkedPenpal && checkedChat) break;
            if (room.type.equals(ChatRoomV2.Type.PENPAL)) {
                if (checkedPenpal)
                    continue;
                else
                    checkedPenpal = true;
            }
            if (room.type.equals(ChatRoomV2.Type.STANDARD)) {
                if (checkedChat)
                    continue;
                else
                    checkedChat = true;
            }
            final String title;
            title = getString(R.string.le_title);
            PendingIntent pendingIntent;
            if (((TalkApp)getApplication()).isForeground()) {
                Intent i = new Intent(this, ChatMessageActivityV2.class);
                i.putExtra("jsonChatRoom", new Gson().toJson(room));
                i.putExtra("push", true);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(this, room.type.name().hashCode(), i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                Intent i = new Intent(this, SplashActivity.class);
                HashMap<String, Object> params = Maps.newHashMap();
                params.put("room", new Gson().toJson(room));
                final String dataString = ActionHandler.createActionUri("chat-room", params).toString();

                i.putExtra("push", true);
                i.setData(Uri.parse(dataString));
                pendingIntent = PendingIntent.getActivity(this, room.type.name().hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            String msg;
            // Body text by state: a request, an acceptance, or a decline naming the opponent.
            if (event.state == RespLanguageExchange.STATE_REQUEST) {
                msg = getString(R.string.le_request);
            } else if (event.state == RespLanguageExchange.STATE_AGREE) {
                msg = getString(R.string.le_accept);
            } else {
                msg = getString(R.string.denied_le_noti, event.opponent.name);
            }
            NotificationCompat.Builder builder = NotificationUtil.notificationBuilder;
            builder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                    .setContentTitle(title)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setLights(Color.argb(255, 243, 86, 43), 1000, 4000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_launcher_notification);
                builder.setColor(getResources().getColor(R.color.orange_default));
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher);
            }
            builder.setSound(null);
            builder.setVibrate(null);
            if (settings.useAlarm()) {
                if (settings.isSoundEnabled())
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (settings.isVibrateEnabled())
                    builder.setVibrate(new long[]{190, 190, 190, 190});
            }
            builder.setContentIntent(pendingIntent);
            mNotificationManager.notify(room.type.name().hashCode(), builder.build());
        }
    }

    /**
     * Notifies that someone asked for a correction, with the same gates and per-type limit as the
     * other notification methods and a fixed body text.
     */
    private void sendAskCorrectionNotification(List<String> roomIdList, final RespAskCorrection resp) {
        if (!mNotificationEnabled) return;
        if (resp == null) return;
        if (roomIdList == null || roomIdList.isEmpty()) return;
        Settings settings = Settings.getSavedSettings(this);

        boolean isAutoLogin = (boolean) Pref.load(this, "pref_key_bool_auto_login_enabled", false);
        if(!isAutoLogin) return;

        boolean checkedPenpal = !settings.isPenpalMessageAvailable();
        boolean checkedChat = !settings.isChatMessageAvailable();

        for (String roomId : roomIdList) {
            ChatRoomV2 room = mChatDb.getChatRoom(roomId, Account.getSavedAccount(this).userId);
            if (room == null) continue;
            if (checkedPenpal && checkedChat) break;
            if (room.type.equals(ChatRoomV2.Type.PENPAL)) {
                if (checkedPenpal)
                    continue;
                else
                    checkedPenpal = true;
            }
            if (room.type.equals(ChatRoomV2.Type.STANDARD)) {
                if (checkedChat)
                    continue;
                else
                    checkedChat = true;
            }

            final String title;
            title = getString(R.string.request_correct);
            PendingIntent pendingIntent;
            if (((TalkApp)getApplication()).isForeground()) {
                Intent i = new Intent(this, ChatMessageActivityV2.class);
                i.putExtra("jsonChatRoom", new Gson().toJson(room));
                i.putExtra("push", true);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(this, room.type.name().hashCode(), i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                Intent i = new Intent(this, SplashActivity.class);
                HashMap<String, Object> params = Maps.newHashMap();
                params.put("room", new Gson().toJson(room));
                final String dataString = ActionHandler.createActionUri("chat-room", params).toString();

                i.putExtra("push", true);
                i.setData(Uri.parse(dataString));
                pendingIntent = PendingIntent.getActivity(this, room.type.name().hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            String msg = getString(R.string.ask_correction_arrived);
            NotificationCompat.Builder builder = NotificationUtil.notificationBuilder;
            builder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                    .setContentTitle(title)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setLights(Color.argb(255, 243, 86, 43), 1000, 4000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_launcher_notification);
                builder.setColor(getResources().getColor(R.color.orange_default));
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher);
            }
            builder.setSound(null);
            builder.setVibrate(null);
            if (settings.useAlarm()) {
                if (settings.isSoundEnabled())
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (settings.isVibrateEnabled())
                    builder.setVibrate(new long[]{190, 190, 190, 190});
            }
            builder.setContentIntent(pendingIntent);
            mNotificationManager.notify(room.type.name().hashCode(), builder.build());
        }
    }

    /**
     * Writes the row for a language-exchange step and then notifies; a leave also clears the
     * room's exchange state and posts nothing.
     */
    private void sendLeProcessEventNotification(List<String> roomIdList, final RespLanguageExchangeEvent event) {
        if (!mNotificationEnabled) return;
        if (event == null) return;
        if (roomIdList == null || roomIdList.isEmpty()) return;
        Settings settings = Settings.getSavedSettings(this);

        boolean isAutoLogin = (boolean) Pref.load(this, "pref_key_bool_auto_login_enabled", false);
        if(!isAutoLogin) return;

        boolean checkedPenpal = !settings.isPenpalMessageAvailable();
        boolean checkedChat = !settings.isChatMessageAvailable();

        Account account = Account.getSavedAccount(this);

        // The row is written before the room loop, so it appears even when settings then suppress
        // the notification.
        switch (event.state) {
            case RespLanguageExchangeEvent.STATE_PROCESS:
                String oppLang;
                oppLang = account.userId.equals(event.fromId) ? event.opponent.name : account.name;
                setLeProcessEvent(event.roomId, oppLang, 1, null);
                break;
            case RespLanguageExchangeEvent.STATE_COMPLETE:
                setLeProcessEvent(event.roomId, null, 2, null);
                break;
            case RespLanguageExchangeEvent.STATE_LEAVE:
                setLeProcessEvent(event.roomId, null, 3, null);
                break;
            default:
        }

        if (event.state == RespLanguageExchangeEvent.STATE_LEAVE) {
            mChatDb.updateLeState(event.roomId, null, 0);
            return;
        }

        for (String roomId : roomIdList) {
            ChatRoomV2 room = mChatDb.getChatRoom(roomId, Account.getSavedAccount(this).userId);
            if (room == null) continue;
            if (checkedPenpal && checkedChat) break;
            if (room.type.equals(ChatRoomV2.Type.PENPAL)) {
                if (checkedPenpal)
                    continue;
                else
                    checkedPenpal = true;
            }
            if (room.type.equals(ChatRoomV2.Type.STANDARD)) {
                if (checkedChat)
                    continue;
                else
                    checkedChat = true;
            }

            final String title;
            title = getString(R.string.le_title);
            PendingIntent pendingIntent;
            if (((TalkApp)getApplication()).isForeground()) {
                Intent i = new Intent(this, ChatMessageActivityV2.class);
                i.putExtra("jsonChatRoom", new Gson().toJson(room));
                i.putExtra("push", true);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(this, room.type.name().hashCode(), i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                Intent i = new Intent(this, SplashActivity.class);
                HashMap<String, Object> params = Maps.newHashMap();
                params.put("room", new Gson().toJson(room));
                final String dataString = ActionHandler.createActionUri("chat-room", params).toString();
                i.putExtra("push", true);
                i.setData(Uri.parse(dataString));
                pendingIntent = PendingIntent.getActivity(this, room.type.name().hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            String msg;
            // Body text: a start notice, a speaker change with the name, or completion for any
            // other state.
            if (event.state == RespLanguageExchangeEvent.STATE_START) {
                msg = getString(R.string.let_start_now);
            } else if (event.state == RespLanguageExchangeEvent.STATE_PROCESS) {
                String oppLang = account.userId.equals(event.fromId) ? event.opponent.name : account.name;
                msg = getString(R.string.le_change_partner, oppLang);
            } else {
                msg = getString(R.string.le_completed);
            }
            NotificationCompat.Builder builder = NotificationUtil.notificationBuilder;
            builder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                    .setContentTitle(title)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setLights(Color.argb(255, 243, 86, 43), 1000, 4000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_launcher_notification);
                builder.setColor(getResources().getColor(R.color.orange_default));
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher);
            }
            builder.setSound(null);
            builder.setVibrate(null);
            if (settings.useAlarm()) {
                if (settings.isSoundEnabled())
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (settings.isVibrateEnabled())
                    builder.setVibrate(new long[]{190, 190, 190, 190});
            }
            builder.setContentIntent(pendingIntent);
            mNotificationManager.notify(room.type.name().hashCode(), builder.build());
        }
    }

    /**
     * Shows a received correction text as the notification body; a null or empty correction posts
     * nothing.
     */
    private void sendNewCorrectionNotification(List<String> roomIdList, String correction) {
        if (!mNotificationEnabled) return;
        if (correction == null || correction.isEmpty()) return;
        if (roomIdList == null || roomIdList.isEmpty()) return;
        Settings settings = Settings.getSavedSettings(this);

        boolean isAutoLogin = (boolean) Pref.load(this, "pref_key_bool_auto_login_enabled", false);
        if(!isAutoLogin) return;

        boolean checkedPenpal = !settings.isPenpalMessageAvailable();
        boolean checkedChat = !settings.isChatMessageAvailable();

        for (String roomId : roomIdList) {
            ChatRoomV2 room = mChatDb.getChatRoom(roomId, Account.getSavedAccount(this).userId);
            if (room == null) continue;
            if (checkedPenpal && checkedChat) break;
            if (room.type.equals(ChatRoomV2.Type.PENPAL)) {
                if (checkedPenpal)
                    continue;
                else
                    checkedPenpal = true;
            }
            if (room.type.equals(ChatRoomV2.Type.STANDARD)) {
                if (checkedChat)
                    continue;
                else
                    checkedChat = true;
            }

            final String title;
            title = getString(R.string.chat_correction_arrived);
            PendingIntent pendingIntent;
            if (((TalkApp)getApplication()).isForeground()) {
                Intent i = new Intent(this, ChatMessageActivityV2.class);
                i.putExtra("jsonChatRoom", new Gson().toJson(room));
                i.putExtra("push", true);
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                pendingIntent = PendingIntent.getActivity(this, room.type.name().hashCode(), i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                Intent i = new Intent(this, SplashActivity.class);
                HashMap<String, Object> params = Maps.newHashMap();
                params.put("room", new Gson().toJson(room));
                final String dataString = ActionHandler.createActionUri("chat-room", params).toString();
                i.putExtra("push", true);
                i.setData(Uri.parse(dataString));
                pendingIntent = PendingIntent.getActivity(this, room.type.name().hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            String msg = correction;
            NotificationCompat.Builder builder = NotificationUtil.notificationBuilder;
            builder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
                    .setContentTitle(title)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setLights(Color.argb(255, 243, 86, 43), 1000, 4000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_launcher_notification);
                builder.setColor(getResources().getColor(R.color.orange_default));
            } else {
                builder.setSmallIcon(R.drawable.ic_launcher);
            }
            builder.setSound(null);
            builder.setVibrate(null);
            if (settings.useAlarm()) {
                if (settings.isSoundEnabled())
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (settings.isVibrateEnabled())
                    builder.setVibrate(new long[]{190, 190, 190, 190});
            }
            builder.setContentIntent(pendingIntent);
            mNotificationManager.notify(room.type.name().hashCode(), builder.build());
        }
    }

    /**
     * Saves one drawer entry per room, then refreshes the drawer, its badge and the my-page chat
     * count.
     */
    private void saveChatToNotificationDb(ChatRoomV2.Type type, ChatRoomV2 lastRoom) {
        //DB 다시 열기.
        ChatDbV2.initializeInstance(new ChatHelper(this), this);
        ChatDbV2.getInstance().openDatabase();
        mChatDb = ChatDbV2.getInstance();

        int messageCount = 0;
        // Sums the badges of all the user's rooms of this type and takes the last sender's name
        // from the notified room; a sum of 0 saves nothing.
        List<ChatRoomV2> rooms = mChatDb.getChatRoomList(Account.getSavedAccount(this).userId.longValue(), type);
        String lastMessageFromUserName = "unknown";
        for (ChatRoomV2 room : rooms) {
            messageCount += room.badge;
            if (room.roomId.equals(lastRoom.roomId)) {
                lastMessageFromUserName = room.lastChat.fromName;
            }
        }
        if (messageCount == 0) {
            return;
        }

        HashMap<String, Object> params = Maps.newHashMap();
        params.put("room", new Gson().toJson(lastRoom));
        final String dataString;
        if (ChatRoomV2.Type.STANDARD.equals(type)) {
            dataString = ActionHandler.createActionUri("chat-room", params).toString();
            // The entry id is the hash of a type label plus the room id, so a later message in the
            // same room replaces that room's entry.
            NotificationDrawerFragment.saveNotification(this, ("CHAT_MESSAGE" + lastRoom.roomId).hashCode(),  dataString, "CHAT_MESSAGE", getString(R.string.chat), getString(R.string.format_chat_message, lastMessageFromUserName), true);
        } else if (ChatRoomV2.Type.PENPAL.equals(type)) {
            dataString = ActionHandler.createActionUri("chat-room", params).toString();
            NotificationDrawerFragment.saveNotification(this, ("PENPAL_MESSAGE" + lastRoom.roomId).hashCode(),  dataString, "PENPAL_MESSAGE", getString(R.string.penpal), getString(R.string.format_chat_message, lastMessageFromUserName), true);
        } else if (ChatRoomV2.Type.RANDOM.equals(type)) {
            dataString = ActionHandler.createActionUri("chat-room", params).toString();
            NotificationDrawerFragment.saveNotification(this, ("RANDOM_MESSAGE" + lastRoom.roomId).hashCode(),  dataString, "RANDOM_MESSAGE", getString(R.string.random), getString(R.string.format_chat_message, lastMessageFromUserName), true);
        }
        NotificationDrawerFragment.sendNotificationBroadcast(this);
        NotificationDrawerFragment.sendNotificationBadge(this, false);

        NewMyPageFragment.setMypageContentsCount(this, NewMyPageFragment.COUNT_CHAT);

    }

    /**
     * Fetches the blocked users with a blocking HTTPS POST through the app's SSL context, so it
     * cannot run on the main thread. A context that is neither an Activity nor a Service gets an
     * empty set; only the first reply line is read, as a JSON array of objects with a userId, and
     * any failure returns what was collected so far.
     */
    public static Set<Long> getBlockedUsers(Context context) {
        JSONObject params = new JSONObject();
        try {
            params.put("userId", Account.getSavedAccount(context).userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SSLSocketFactory sslSocketFactory = null;
        if (context instanceof Activity) {
            sslSocketFactory = ((TalkApp) ((Activity) context).getApplication()).getSSLContext().getSocketFactory();
        } else if (context instanceof Service) {
            sslSocketFactory = ((TalkApp) ((Service) context).getApplication()).getSSLContext().getSocketFactory();
        }
        Set<Long> blockedUsers = Sets.newHashSet();
        if (sslSocketFactory == null) return blockedUsers;
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(URL_BLOCK_LIST);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(sslSocketFactory);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            OutputStream os = connection.getOutputStream();
            byte[] data = params.toString().getBytes("UTF-8");
            os.write(data);
            os.flush();
            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            final String jsonResp = reader.readLine();
            os.close();
            reader.close();
            if (TextUtils.isEmpty(jsonResp)) return blockedUsers;
            JSONArray jsonData = new JSONArray(jsonResp);
            for (int i = 0, size = jsonData.length(); i < size; i++) {
                JSONObject jsonObject = jsonData.getJSONObject(i);
                Long userId = jsonObject.getLong("userId");
                blockedUsers.add(userId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return blockedUsers;
    }

    /**
     * Reads the block list cached in preferences, not the server; no cached list means nobody is
     * blocked.
     */
    private static boolean isBlockedUser(Context context, Long memberId) {
        Gson gson = new Gson();
        Type type = new TypeToken<Set<Long>>() {
        }.getType();
        Set<Long> blockedUsers = gson.fromJson((String) Pref.load(context, "pref_key_str_my_block_list", null), type);
        if (blockedUsers == null) return false;
        return blockedUsers.contains(memberId);
    }

    /**
     * A user is muted when the cached chat options list them in muteUsers; missing options mean
     * not muted.
     */
    public static boolean isMuteUser(Context context, long userId){
       boolean isMuteUser = false;
        String jsonOptions = (String) Pref.load(context, "pref_key_str_chat_user_options", null);
        if(jsonOptions != null){
            ChatUserOptions options = new Gson().fromJson(jsonOptions, ChatUserOptions.class);
            if(options!=null  && options.muteUsers !=null ){
                return options.muteUsers.contains(userId);
            }
        }

        return isMuteUser;
    }

    /**
     * Fetches a user's basic profile with a blocking HTTPS POST. It returns null when the context
     * yields no SSL factory; an empty reply or a failure returns the blank ChatUser made at the
     * start.
     */
    public static ChatUser getUserInfo(Context context, Long userId) {
        JSONObject params = new JSONObject();
        ChatUser user = new ChatUser();
        try {
            params.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SSLSocketFactory sslSocketFactory = null;
        if (context instanceof Activity) {
            sslSocketFactory = ((TalkApp) ((Activity) context).getApplication()).getSSLContext().getSocketFactory();
        } else if (context instanceof Service) {
            sslSocketFactory = ((TalkApp) ((Service) context).getApplication()).getSSLContext().getSocketFactory();
        }
        Sets.newHashSet();
        if (sslSocketFactory == null) return null;
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(URL_PEOPLE_SIMPLE_INFO);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(sslSocketFactory);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            OutputStream os = connection.getOutputStream();
            byte[] data = params.toString().getBytes("UTF-8");
            os.write(data);
            os.flush();
            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            final String jsonResp = reader.readLine();
            os.close();
            reader.close();
            if (TextUtils.isEmpty(jsonResp)) return user;
            Type type = new TypeToken<ChatUser>() {
            }.getType();
            user = new Gson().fromJson(jsonResp, type);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return user;
    }

    /**
     * Fetches a display name. Id 0, the sender id of system rows, gets a fixed name without a
     * request; the first reply line is returned as it is, and an empty reply or a failure gives
     * the localized unknown string.
     */
    public static String getUserName(Context context, Long userId) {
        JSONObject params = new JSONObject();
        if(userId == 0) return "Anygram";
        try {
            params.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URL(URL_PEOPLE_INFO);
            // An https URL opens an HttpsURLConnection, but no socket factory is set here, so the
            // platform default is used instead of the app's SSL context.
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            OutputStream os = connection.getOutputStream();
            byte[] data = params.toString().getBytes("UTF-8");
            os.write(data);
            os.flush();
            BufferedReader reader;
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            final String jsonResp = reader.readLine();
            os.close();
            reader.close();
            if (TextUtils.isEmpty(jsonResp)) return context.getString(R.string.unknown);
            return jsonResp;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return context.getString(R.string.unknown);
    }

    /**
     * Returns the routing key in characters 2 and 3, or null for null input, 11 characters or
     * fewer, or an unknown key; for "ag02…" it returns KEY_TYPE_MESSAGE.
     */
    public static String getMajorKey(String key) {
        if (key == null || key.length() <= 11) return null;
        String event = key.substring(2, 4);
        if (KEY_TYPE_EVENT.equals(event)) {
            return KEY_TYPE_EVENT;
        } else if (KEY_TYPE_MESSAGE.equals(event)) {
            return KEY_TYPE_MESSAGE;
        } else if (KEY_TYPE_PUSH.equals(event)) {
            return KEY_TYPE_PUSH;
        } else {
            return null;
        }
    }

    /**
     * Returns everything after index 12; a 12-character key gives an empty string and a shorter
     * one null.
     */
    private String getData(String key) {
        if (key == null || key.length() <= 11) return null;
        return key.substring(12, key.length());
    }

    /**
     * Callback contract for screens and for the one-off listeners built in this class.
     */
    public interface OnChatResponseListener {

        /**
         * Called on no fixed thread; inside fan-out loops mListenerSet is locked, so a slow
         * callback delays every other delivery.
         */
        void onChatResponse(RespBase resp);

        /**
         * The room the listener is showing, or null; new-message handling suppresses the
         * notification for a matching room, and the other handlers skip posting for it.
         */
        String getChatRoomId();
    }

    /**
     * Loads the language list for the user's native language; a null result leaves mLanguageList
     * unchanged and the callback never runs.
     */
    private void initializeCountryAndLanguage(final Runnable cb) {
        Account account = Account.getSavedAccount(this);
        TranslateExecutor.getLanguages(this, account.nativeLang, new TranslateExecutor.OnLanguagesListener() {

            @Override
            public void onFetchLanguages(List<LanguagesResource> languages) {
                if (languages == null) return;
                mLanguageList = languages;
                if (cb != null) {
                    cb.run();
                }
            }
        });
    }

    /**
     * Start-intent extra that, when true, makes onStartCommand skip MQTT setup.
     */
    public static final String EXTRA_KEY_DONT_INIT_MQTT = "do_not_initialize_mqtt";

    /**
     * Fetches an account for the id into mOpponent; the callback runs after success and after an
     * error alike, the error leaving mOpponent as it was.
     */
    private void initUserInfo(Long userId, final Runnable cb) {
        JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest getUserInfoRequest = new AutoLoginRequest(this, Request.Method.POST, "https://lb.chat-service.example:9002/meetpeople/people", params.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mOpponent = new Gson().fromJson(response, Account.class);
                if (cb != null) {
                    cb.run();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                if (cb != null) {
                    cb.run();
                }
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(getUserInfoRequest);
    }

    private void setPopup(Long userId, String msg, String action, String topic){
        Intent intent = new Intent(getApplicationContext(), PopupActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", msg);
        intent.putExtra("action", action);
        intent.putExtra("userId", userId);
        intent.putExtra("name", topic);
        startActivity(intent);
    }

    /**
     * Registers a correction post for a chat message without waiting for the result: the sender id
     * fills both reqCd and postUserId, the original text goes in as the practice sentence next to
     * an empty native one, and the correction as the single corrected sentence.
     */
    private void reqPost(String message, String correction, String postId, Long accountId){
        com.velvonia.app.mgf.data.ReqCorrection body = new com.velvonia.app.mgf.data.ReqCorrection();
        body.reqCd = String.valueOf(accountId);
        body.postUserId = String.valueOf(accountId);
        HashMap<String, String> sentList = Maps.newHashMap();
        sentList.put("native", "");
        sentList.put("practice", message);
        body.sentList.add(sentList);
        HashMap<String, String> correctSentList = Maps.newHashMap();
        correctSentList.put("correction", correction);
        body.correctSentList.add(correctSentList);

        String jsonBody = new Gson().toJson(body);
        AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, "https://lb.chat-service.example:9002/le/post/registration/with/correction", jsonBody, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        ((TalkApp) getApplication()).getRequestQueue().add(request);
    }
}
