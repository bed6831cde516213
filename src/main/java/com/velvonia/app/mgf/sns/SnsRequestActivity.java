/*
 * Starts a social-network request and routes its result back to a listener the caller supplies,
 * using this activity as a go-between. A static entry point builds an Intent with the SNS type,
 * the request code, an optional JSON payload and a fresh id. It stores the listener in listenerMap
 * under that id and starts this activity from a new thread. On first creation this activity
 * forwards the extras to the backend class chosen by SNS type. onActivityResult then takes the
 * listener out of the map, calls it and finishes. A static Monitor guard on processingRequest
 * spaces out launches, so each one waits up to 500 ms for the previous request to be handed off.
 */
package com.velvonia.app.mgf.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.data.Account;
import com.google.common.util.concurrent.Monitor;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SnsRequestActivity extends Activity {
    /**
     * Static side channel for responses. When it is set, onActivityResult uses it in place of the
     * result Intent's extra, then resets it to null.
     */
    public static String bigResponseData = null;

    private static final Monitor monitor = new Monitor();
    /**
     * Satisfied when no launch is waiting to be handed off. startRequest sets processingRequest,
     * and startSnsActivity resets it to null.
     */
    private static final Monitor.Guard guard = new Monitor.Guard(monitor) {

        @Override
        public boolean isSatisfied() {
            return (processingRequest == null);
        }
    };
    /**
     * Ids start at 1 because incrementAndGet runs before first use. 0 is what startSnsActivity
     * reads when the extra is missing.
     */
    private static final AtomicLong requestId = new AtomicLong(0);
    /**
     * Holds each listener from startRequest until onActivityResult removes it. Writes are
     * synchronized on the map itself.
     */
    private static final Map<Long, OnSnsResponseListener> listenerMap = new HashMap<Long, OnSnsResponseListener>();

    public static final String KEY_REQUEST_CODE = "requestCode";

    public static final int REQUEST_CODE_ACCOUNT = 2000;
    public static final int REQUEST_CODE_INVITE_FRIENDS = 2010;
    public static final int REQUEST_CODE_LIST_FRIENDS = 2011;
    public static final int REQUEST_CODE_LOGIN = 2020;
    public static final int REQUEST_CODE_LOGOUT = 2021;
    public static final int REQUEST_CODE_REVOKE = 2022;
    public static final int REQUEST_CODE_PUBLISH_STORY = 2030;

    public static final String SNS_TYPE_ANYGRAM = "A";
    public static final String SNS_TYPE_FACEBOOK = "F";
    public static final String SNS_TYPE_GOOGLE = "G";

    public static final String RESPONSE_LOGIN_NOT_REGISTERED = "NOT_REGISTERED";

    public static final String RESPONSE_NOT_ANYGRAM_MEMBER = "NOT_ANYGRAM_MEMBER";

    private static final String KEY_REQUEST_ID = "requestId";

    private static final String KEY_SNS_TYPE = "snsType";

    private String mSnsType;
    private long mRequestId;

    private static Long processingRequest;

    public interface OnSnsResponseListener {
        void onSnsResponse(String snsType, int requestCode, int resultCode, String responseData);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_load);

        // Only first creation forwards the request. After recreation the backend has already
        // started, so only the type and id are restored for onActivityResult.
        if (savedInstanceState == null) {
            startSnsActivity();
        } else {
            mSnsType = getIntent().getStringExtra(KEY_SNS_TYPE);
            mRequestId = getIntent().getLongExtra(KEY_REQUEST_ID, 0);
        }
    }

    private void startSnsActivity() {
        Intent intent = getIntent();
        mSnsType = intent.getStringExtra(KEY_SNS_TYPE);
        int requestCode = intent.getIntExtra(KEY_REQUEST_CODE, 0);
        Bundle bundle = intent.getExtras();

        // Throws IllegalArgumentException for an unknown or missing SNS type before anything
        // starts.
        Class mSnsActivityClass = getClassFromSnsType(mSnsType);

        Intent startActivityIntent = new Intent(this, mSnsActivityClass);
        // The code is put explicitly, then all original extras are copied in, so the backend sees
        // the same code, type, id and payload.
        startActivityIntent.putExtra(KEY_REQUEST_CODE, requestCode);
        if (bundle != null) {
            startActivityIntent.putExtras(bundle);
        }

        mRequestId = intent.getLongExtra(KEY_REQUEST_ID, 0);
        // The request id, cast to int, becomes the activity request code. The requestCode reported
        // to the listener is therefore this cast id, for example 3 for the third request, and not
        // the SNS code.
        startActivityForResult(startActivityIntent, (int) mRequestId);

        // Clearing processingRequest under the monitor satisfies the guard and lets the next
        // waiting startRequest thread launch.
        monitor.enter();
        try {
            processingRequest = null;
        } finally {
            monitor.leave();
        }
    }

    /**
     * Requests a login at the given SNS.
     */
    public static void login(Context context, String snsType, final OnSnsResponseListener listener) {
        startRequest(context, snsType, REQUEST_CODE_LOGIN, null, listener);
    }

    /**
     * Requests a logout from the given SNS.
     */
    public static void logout(Context context, String snsType, final OnSnsResponseListener listener) {
        startRequest(context, snsType, REQUEST_CODE_LOGOUT, null, listener);
    }

    /**
     * Requests revoking the application at the given SNS.
     */
    public static void revoke(Context context, String snsType, final OnSnsResponseListener listener) {
        startRequest(context, snsType, REQUEST_CODE_REVOKE, null, listener);
    }

    /**
     * Get Self Account info
     */
    public static void getCurrentUserAccount(Context context, String snsType, final OnSnsResponseListener listener) {
        startRequest(context, snsType, REQUEST_CODE_ACCOUNT, null, listener);
    }

    /**
     * Get SNS Friends list
     */
    public static void getFriends(Context context, String snsType, final OnSnsResponseListener listener) {
        startRequest(context, snsType, REQUEST_CODE_LIST_FRIENDS, null, listener);
    }

    /**
     * Invites the given friends at the SNS; the list is passed on as JSON.
     */
    public static void inviteFriends(Context context, String snsType, List<Account> friends,
                                     final OnSnsResponseListener listener) {
        String jsonData = new Gson().toJson(friends);
        startRequest(context, snsType, REQUEST_CODE_INVITE_FRIENDS, jsonData, listener);
    }

    /**
     * Publishes a story at the SNS; the map is passed on as JSON.
     */
    public static void publishStory(Context context, String snsType, Map<String, String> map,
                                    final OnSnsResponseListener listener) {
        String jsonData = new Gson().toJson(map);
        startRequest(context, snsType, REQUEST_CODE_PUBLISH_STORY, jsonData, listener);
    }

    /**
     * Returns at once. The launch runs on a new thread, so the caller never blocks on the guard.
     */
    private synchronized static void startRequest(final Context context, String snsType, int requestCode,
                                                 String requestData, final OnSnsResponseListener listener) {

        final Intent intent = new Intent(context, SnsRequestActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(KEY_SNS_TYPE, snsType);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        if (requestData != null) {
            intent.putExtra("requestData", requestData);
        }

        final long reqId = requestId.incrementAndGet();

        intent.putExtra(KEY_REQUEST_ID, reqId);
        // A null listener is allowed; the request still runs, but its result goes to no one.
        if (listener != null) {
            synchronized (listenerMap) {
                listenerMap.put(reqId, listener);
            }
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                synchronized (monitor) {
                    try {
                        // Waits at most 500 ms for the guard. On timeout entered is false, and the
                        // request still starts without holding the monitor, which is why leave is
                        // called only when entered.
                        boolean entered = monitor.enterWhen(guard, 500, TimeUnit.MILLISECONDS);
                        try {
                            // Marks this id as in progress, so later launches wait until
                            // startSnsActivity clears it.
                            processingRequest = reqId;
                            context.startActivity(intent);
                        } finally {
                            if (entered) monitor.leave();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private static Class getClassFromSnsType(String snsType) {
        Class mSnsActivityClass = null;

        if (SNS_TYPE_ANYGRAM.equals(snsType)) {
            mSnsActivityClass = AnyGramRequestActivity.class;
        } else if (SNS_TYPE_FACEBOOK.equals(snsType)) {
            mSnsActivityClass = FacebookRequestActivity.class;
        } else if (SNS_TYPE_GOOGLE.equals(snsType)) {
            mSnsActivityClass = GoogleRequestActivity.class;
        }

        if (mSnsActivityClass == null) {
            throw new IllegalArgumentException("invalid sns type");
        }

        return mSnsActivityClass;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The listener is found by the id saved in this instance, not by the requestCode argument.
        // Because the entry is removed, a second result for the same id finds nothing.
        OnSnsResponseListener listener = listenerMap.get(mRequestId);
        if (listener != null) {
            synchronized (listenerMap) {
                listenerMap.remove(mRequestId);
            }
            String responseData = null;
            // A non-null bigResponseData takes priority over the Intent extra. With neither
            // present, the listener receives null.
            if (bigResponseData != null) {
                responseData = bigResponseData;
            } else if (data != null) {
                responseData = data.getStringExtra(SnsBaseActivity.KEY_RESPONSE_DATA);
            }
            listener.onSnsResponse(mSnsType, requestCode, resultCode, responseData);
        }

        // Reset whether or not a listener existed, so an old value never carries into the next
        // response.
        bigResponseData = null;

        finish();
    }
}
