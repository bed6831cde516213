/*
 * Backs up the selected chat rooms to a remote server, or restores the latest server backup into
 * the local chat database, depending on the "type" extra. A backup first fetches a backup code,
 * then uploads each room's messages (large rooms in chained batches), and once every room succeeds
 * it confirms the code and reloads the backup list. A restore loads the newest backup entry and
 * its message count, then on the OK button pages through the server's messages, writing each page
 * locally and creating missing rooms. Every network call is an AutoLoginRequest on the app's
 * Volley queue whose listeners run Runnables to continue the chain, while the shared counters
 * mCurrentCount and mTotalCount drive the percentage posted to mProgressHandler.
 */
package com.velvonia.app.mgf.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.BackupItem;
import com.velvonia.app.mgf.data.ChatMessageV2;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.api.client.util.Lists;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatBackupActivity extends TalkActionBarActivity implements View.OnClickListener {
    public static final int REQ_CODE_BACKUP_ACTIVITY = 3030;
    /**
     * Values read from the "type" extra; any other nonzero value takes the restore branch in
     * onCreate, and 0 (the default when the extra is absent) closes the activity.
     */
    public static final int TYPE_BACKUP = 10;
    public static final int TYPE_RESTORE = 20;
    private static final String TAG = "ChatBackupActivity";
    private static final String URL_BACKUP_CD = "https://chat-api.example:9002/ch/backup/nextcd";
    private static final String URL_BACKUP_REQUEST = "https://chat-api.example:9002/ch/backup";
    private static final String URL_BACKUP_CALLBACK = "https://chat-api.example:9002/ch/backup/success";
    private static final String URL_BACKUP_LIST = "https://chat-api.example:9002/ch/backup/list";
    private static final String URL_RESTORE = "https://chat-api.example:9002/ch/restore";
    private static final String URL_RESTORE_COUNT = "https://chat-api.example:9002/ch/restore/cnt";
    /**
     * Rooms with more messages than this are uploaded by updateRoof in batches of this size; it is
     * also the page size passed to getBackupList.
     */
    private static final int MAX_BACKUP_COUNT = 30;
    private boolean logenable = false;
    private TalkApp mApp;
    private int mCurrentType = 0;
    private Account mAccount;
    private LinearLayout mBackupBox, mBackupListBox;
    private TextView mProgressTxt, mPercentTxt, mListDate, mListTime, mListDateTime;
    private ChatDbV2 mDb;
    private List<String> mBackupRoomIdList;
    private Button mBtn, mBtnChat;
    /**
     * Denominator of every progress value: during backup it is the sum of the local message counts
     * of the selected rooms, during restore it is the count returned by the server.
     */
    private int mTotalCount = 0;
    /**
     * Messages uploaded or restored so far; progress is mCurrentCount / mTotalCount * 100, so 45
     * of 150 shows "30%".
     */
    private int mCurrentCount = 0;
    /**
     * Batch cursor for updateRoof: mLastId is the id of the last message sent, mRoofCnt the batch
     * limit and mCurrentRoof the index of the batch being sent.
     */
    private long mLastId = 0;
    private int mRoofCnt = 0;
    private int mCurrentRoof = 1;
    /**
     * Message count per room, filled in the same order as mBackupRoomIdList so both lists share an
     * index.
     */
    private List<Integer> mCountList = Lists.newArrayList();
    /**
     * Number of rooms whose upload has fully finished; when it equals the room list size the
     * backup is confirmed with backupCallback.
     */
    private int successCnt = 0;
    /**
     * Set by a failed single-request room upload; it blocks the final confirmation step.
     */
    private boolean isFailed = false;
    private ImageView mImage;
    /**
     * Set by loadBackupInfo when the server lists at least one backup; mCurrentBackupItem is the
     * first list entry, and its backupCd is used by the restore requests.
     */
    private boolean isDataExist = false;
    private BackupItem mCurrentBackupItem;
    /**
     * Restore page index sent to the server, incremented after each page arrives.
     */
    private int mCurrentPage = 0;
    private TextView mListTitle, mBackupDescription;
    /**
     * Set when a restore page comes back empty, which ends the paging and shows the finish screen.
     */
    private boolean mRestoreFinish = false;
    /**
     * Backup code from getBackUpCode, sent with every upload and with the final success request.
     */
    private String mFinishCode;
    /**
     * Created during field initialization on the main thread, so handleMessage updates the percent
     * text on the main looper; each Message carries a string such as "42%" in obj.
     */
    private final Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The shown text is whatever string was posted, so callers format the percent sign
            // themselves.
            mPercentTxt.setText(String.valueOf(msg.obj));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // "roomIds" holds a JSON array of room id strings; if it is absent mBackupRoomIdList stays
        // null and startBackup sends no uploads.
        Intent intent = getIntent();
        if (intent != null) {
            String backupList = intent.getStringExtra("roomIds");
            mCurrentType = intent.getIntExtra("type", 0);

            if (backupList != null) {
                Gson gson = new Gson();
                mBackupRoomIdList = gson.fromJson(backupList, new TypeToken<List<String>>() {
                }.getType());
            }
        }

        // Without a type there is nothing to do, so the activity closes before any view is looked
        // up.
        if (mCurrentType == 0) {
            finish();
            return;
        }

        mAccount = Account.getSavedAccount(this);
        mApp = (TalkApp) getApplicationContext();

        mBackupBox = (LinearLayout) findViewById(R.id.backup_box);
        mBackupListBox = (LinearLayout) findViewById(R.id.backup_list_box);

        mProgressTxt = (TextView) findViewById(R.id.backup_process);
        mPercentTxt = (TextView) findViewById(R.id.percent_txt);
        mBackupDescription = (TextView) findViewById(R.id.backup_description);

        mListTitle = (TextView) findViewById(R.id.restore_title);
        mListDate = (TextView) findViewById(R.id.backup_date);
        mListTime = (TextView) findViewById(R.id.backup_time);
        mListDateTime = (TextView) findViewById(R.id.backup_date_time);

        mImage = (ImageView) findViewById(R.id.backup_img);

        mBtn = (Button) findViewById(R.id.btn_ok);
        mBtn.setOnClickListener(this);
        // Stays disabled until getRestoreCnt has delivered the restore total.
        mBtn.setEnabled(false);

        mBtnChat = (Button) findViewById(R.id.btn_chat);
        mBtnChat.setOnClickListener(this);

        mDb = ChatDbV2.getInstance();


        // Backup mode hides the button; uploads start only after the backup code arrives, because
        // each upload body carries mFinishCode.
        if (mCurrentType == TYPE_BACKUP) {


            mProgressTxt.setText(getString(R.string.message_backup_process));
            setTitle(getString(R.string.message_backup_processing));

            mBackupBox.setVisibility(View.VISIBLE);
            mBackupListBox.setVisibility(View.GONE);

            mBtn.setVisibility(View.GONE);

            getBackUpCode(new Runnable() {
                @Override
                public void run() {

                    successCnt = 0;

                    startBackup();
                }
            });
        } else {


            mProgressTxt.setText(getString(R.string.message_restore_process));
            setTitle(getString(R.string.message_restore_start));

            mListTitle.setText(getString(R.string.message_info));


            mBackupBox.setVisibility(View.GONE);


            if (logenable) {
                Log.d(TAG, "call2");
            }

            // Restore mode chains three steps: load the newest backup, fetch its message count,
            // then enable the OK button; if no backup exists the button is hidden so a restore can
            // never start.
            loadBackupInfo(new Runnable() {
                @Override
                public void run() {
                    if (isDataExist) {
                        getRestoreCnt(new Runnable() {
                            @Override
                            public void run() {
                                mBtn.setEnabled(true);
                            }
                        }, mCurrentBackupItem.backupCd);
                    } else {
                        mBtn.setVisibility(View.GONE);
                    }
                }
            });

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; the call only turns on the back arrow in the toolbar.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home arrow closes with RESULT_OK, the same result as the back key and the chat
        // button.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_OK);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        setResult(Activity.RESULT_OK);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Starts the restore; the button is disabled first so a second tap cannot start a
            // second paging chain, and paging restarts at page 0.
            case R.id.btn_ok:

                mBtn.setEnabled(false);

                mCurrentPage = 0;
                mBackupBox.setVisibility(View.VISIBLE);
                mBackupListBox.setVisibility(View.GONE);

                setTitle(getString(R.string.message_restore_processing));
                Message ms1 = new Message();
                ms1.obj = "1%";
                mProgressHandler.sendMessage(ms1);

                getRestoreData();
                break;

            // This button is made visible only when the restore has finished.
            case R.id.btn_chat:
                setResult(Activity.RESULT_OK);
                finish();
                break;

        }


    }

    /**
     * Posts to the backup list endpoint with no body and parses the reply as a JSON array of
     * BackupItem, using only the first entry. The callback runs only after a successful response;
     * on a network error only a toast appears, so the restore button stays disabled.
     */
    private void loadBackupInfo(final Runnable callback) {

        AutoLoginRequest autoLoginRequest = new AutoLoginRequest(this, Request.Method.POST, URL_BACKUP_LIST, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        Gson gson = new Gson();
                        List<BackupItem> itemList = gson.fromJson(response, new com.google.gson.reflect.TypeToken<List<BackupItem>>() {
                        }.getType());


                        if (itemList != null && itemList.size() >= 1) {


                            // After a completed backup, the same list view becomes the result
                            // screen and the OK button is given its own listener that closes the
                            // activity, replacing this activity as its click listener.
                            if (mCurrentType == TYPE_BACKUP) {
                                mListTitle.setText(getString(R.string.message_backup_finish));


                                mBtn.setVisibility(View.VISIBLE);
                                mBtn.setEnabled(true);

                                mBtn.setText(getString(R.string.done));

                                mBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {


                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                });
                            } else {
                                mListTitle.setText(getString(R.string.message_info));
                            }



                            mCurrentBackupItem = itemList.get(0);
                            isDataExist = true;

                            // writeDtm is read as epoch milliseconds and formatted in the device
                            // locale as a date and as an AM/PM clock time.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy. MM. dd", Locale.getDefault());
                            SimpleDateFormat sdf2 = new SimpleDateFormat("aa hh:mm", Locale.getDefault());
                            Date date = new Date(itemList.get(0).writeDtm);
                            String lastDate = sdf.format(date);
                            String lastTime = sdf2.format(date);

                            mListDate.setText(lastDate);
                            mListTime.setText(lastTime);
                            mListDateTime.setText(lastDate + " " + lastTime);

                            mBackupListBox.setVisibility(View.VISIBLE);

                        } else {

                            // With no backups isDataExist stays false, which makes the caller hide
                            // the restore button.
                            mListTitle.setText(getString(R.string.empty_backup));

                            mListDate.setVisibility(View.GONE);
                            mListTime.setVisibility(View.GONE);
                        }


                        if (callback != null) {
                            callback.run();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ChatBackupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        mApp.getRequestQueue().add(autoLoginRequest);
    }

    /**
     * 백업을 시작
     * 예외상황이 발생하면 에러메시지를 출력한다.
     * 예외상황 - 네트워크 문제, 서버 문제 등
     */
    private void startBackup() {

        // Shows 1% at once, since the first real value arrives only after a room upload succeeds.
        Message ms1 = new Message();
        ms1.obj = "1%";
        mProgressHandler.sendMessage(ms1);

        if (mBackupRoomIdList != null && mBackupRoomIdList.size() > 0) {

            // The first pass sums every room's count before any upload, so all percentages share
            // one denominator; rooms with 10 and 50 messages give mTotalCount 60 and mCountList
            // [10, 50].
            for (String roomId : mBackupRoomIdList) {
                int msgCount = mDb.getMessageCount(roomId);
                mCountList.add(msgCount);

                mTotalCount = mTotalCount + msgCount;
            }


            // The second pass starts every room's upload without waiting for the previous one, so
            // requests are in flight together and completion is tracked through successCnt.
            for (int i = 0; i < mBackupRoomIdList.size() && !isFailed; i++) {
                // Large rooms reset the cursor and go through updateRoof. With 75 messages, 75 /
                // 30 is 2 in integer division, so batches run for mCurrentRoof 0, 1 and 2 and send
                // 30, 30 and 15 messages.
                if (mCountList.get(i) > MAX_BACKUP_COUNT) {
                    mLastId = 0;
                    mCurrentRoof = 0;
                    mRoofCnt = (int) Math.ceil(mCountList.get(i) / MAX_BACKUP_COUNT);

                    updateRoof(mBackupRoomIdList.get(i));
                } else {
                    // A small room is read in full and sent in a single request.
                    final List<ChatMessageV2> messages = mDb.getAllChatList(mBackupRoomIdList.get(i));

                    updateBackup(new Runnable() {
                        @Override
                        public void run() {
                            successCnt++;

                            mCurrentCount = mCurrentCount + messages.size();

                            if (logenable) {
                                Log.d(TAG, mCurrentCount + " :: " + mTotalCount + " :: " + (((float)mCurrentCount / (float)mTotalCount) * 100));
                            }

                            float pers = ((float)mCurrentCount / (float)mTotalCount) * 100;

                            Message ms = new Message();
                            ms.obj = Math.round(pers) + "%";
                            mProgressHandler.sendMessage(ms);

                            if (logenable) {
                                Log.d(TAG, "index : " + successCnt + " :: " + mBackupRoomIdList.size());
                            }
                            // The room whose success makes successCnt reach the room count
                            // finishes the backup: it shows 100%, confirms the code, then reloads
                            // the backup list to show the result. If the confirmation fails,
                            // progress drops to 0% and a toast is shown.
                            if (successCnt == mBackupRoomIdList.size() && !isFailed) {

                                if (logenable) {
                                    Log.d(TAG, "call1");
                                }


                                Message ms2 = new Message();
                                ms2.obj = "100%";
                                mProgressHandler.sendMessage(ms2);

                                backupCallback(new Runnable() {
                                    @Override
                                    public void run() {


                                        loadBackupInfo(new Runnable() {
                                            @Override
                                            public void run() {
                                                mBackupBox.setVisibility(View.GONE);
                                            }
                                        });
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {

                                        Message ms2 = new Message();
                                        ms2.obj = "0%";
                                        mProgressHandler.sendMessage(ms2);
                                        Toast.makeText(ChatBackupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                                    }
                                }, mFinishCode);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // Marking the failure keeps any later room success from confirming the
                            // backup.
                            isFailed = true;
                            Toast.makeText(ChatBackupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        }
                    }, messages);
                }
            }

        }


    }

    /**
     * @param callback  - 백업완료후 수행
     * @param fCallback - 에러발생시 수행 - 에러메시지를 보여준다.
     * @param messages  - 백업에 동기화할 메시지 리스트
     */
    private void updateBackup(final Runnable callback, final Runnable fCallback, List<ChatMessageV2> messages) {

        // Request body is {"messages": [...], "backupCd": code}; Gson serializes the list, which
        // is then wrapped in a JSONArray so it nests as an array rather than a string.
        JSONObject jsonObject = new JSONObject();
        Gson gson = new Gson();

        try {
            String str = gson.toJson(messages, new TypeToken<List<ChatMessageV2>>() {
            }.getType());

            jsonObject.put("messages", new JSONArray(str));
            jsonObject.put("backupCd", mFinishCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (logenable) {
            Log.d(TAG, "request : " + jsonObject.toString());
        }


        AutoLoginRequest autoLoginRequest = new AutoLoginRequest(  this, Request.Method.POST, URL_BACKUP_REQUEST, jsonObject.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        if (logenable) {
                            Log.d(TAG, "result : " + response);
                        }

                        // The server answers with plain text; only a case-insensitive "true"
                        // counts as success, and an empty or any other reply runs fCallback.
                        if (response != null && !TextUtils.isEmpty(response)) {

                            if (Boolean.parseBoolean(response)) {

                                if (callback != null) {
                                    callback.run();
                                }

                            } else {
                                if (fCallback != null) {
                                    fCallback.run();
                                }
                            }
                        } else {
                            if (fCallback != null) {
                                fCallback.run();
                            }
                        }


                    }
                }, new Response.ErrorListener() {
            // A network error shows a toast here and also runs fCallback.
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ChatBackupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();

                if (fCallback != null) {
                    fCallback.run();
                }
            }
        });

        mApp.getRequestQueue().add(autoLoginRequest);
    }

    /**
     * Confirms that every upload for the given backup code is done. The callback runs only on a
     * "true" reply; any other reply or a network error runs fCallback.
     */
    private void backupCallback(final Runnable callback, final Runnable fCallback, String cd) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("backupCd", cd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest autoLoginRequest = new AutoLoginRequest(this, Request.Method.POST, URL_BACKUP_CALLBACK, jsonObject.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        if (response != null) {


                            if (Boolean.parseBoolean(response)) {



                                setTitle(getString(R.string.message_backup_finish_title));

                                if (callback != null) {
                                    callback.run();
                                }

                            } else {

                                if (fCallback != null) {
                                    fCallback.run();
                                }
                            }
                        } else {

                            if (fCallback != null) {
                                fCallback.run();
                            }
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (fCallback != null) {
                    fCallback.run();
                }

                Toast.makeText(ChatBackupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        mApp.getRequestQueue().add(autoLoginRequest);

    }

    /**
     * Sends one batch of up to MAX_BACKUP_COUNT messages after mLastId, then on success sends the
     * next batch from the success callback, so the batches of one room go out strictly one after
     * another.
     */
    private void updateRoof(final String roomId) {
        final List<ChatMessageV2> messages = mDb.getBackupList(roomId, mLastId, MAX_BACKUP_COUNT);

        // The cursor moves to the id of the last message in this batch, so the next query starts
        // after it; an empty batch resets it to 0.
        if(messages != null && messages.size() > 0) {
            mLastId = messages.get(messages.size() - 1).id;
        } else {
            mLastId = 0;
        }

        // This room's batch state, kept so that other rooms' chains cannot change it.
        final long lastId = mLastId;
        final int currentRoof = mCurrentRoof;
        final int roofCnt = mRoofCnt;

        for (ChatMessageV2 m : messages) {

            if (logenable) {
                Log.d(TAG, m.message);
            }

        }

        if (logenable) {
            Log.d(TAG, "roofCnt : " + mRoofCnt + " :: " + mCurrentRoof + " :: " + mLastId);
        }

        // On success the snapshot is written back to the shared fields before the next batch is
        // requested. On failure only a toast is shown, the chain for this room stops, and
        // successCnt is not incremented for it.
        updateBackup(new Runnable() {
            @Override
            public void run() {
                mCurrentRoof = currentRoof + 1;
                mRoofCnt = roofCnt;
                mLastId = lastId;
                mCurrentCount = mCurrentCount + messages.size();

                float pers = ((float)mCurrentCount / (float)mTotalCount) * 100;


                Message ms = new Message();
                ms.obj = Math.round(pers) + "%";
                mProgressHandler.sendMessage(ms);

                // The next batch is requested while mCurrentRoof is still within the limit; once
                // it passes the limit, this room is counted as finished.
                if (mCurrentRoof <= mRoofCnt) {
                    updateRoof(roomId);
                }

                if (mCurrentRoof > mRoofCnt) {
                    successCnt++;
                }


                if (logenable) {
                    Log.d(TAG, "index : " + successCnt + " :: " + mBackupRoomIdList.size());
                }


                // Identical finishing step to the one in startBackup, reached when a batched room
                // is the last room to finish.
                if (successCnt == mBackupRoomIdList.size() && !isFailed) {

                    if (logenable) {
                        Log.d(TAG, "call1");
                    }

                    Message ms2 = new Message();
                    ms2.obj = "100%";
                    mProgressHandler.sendMessage(ms2);

                    backupCallback(new Runnable() {
                        @Override
                        public void run() {


                            loadBackupInfo(new Runnable() {
                                @Override
                                public void run() {
                                    mBackupBox.setVisibility(View.GONE);
                                }
                            });

                        }
                    }, new Runnable() {
                        @Override
                        public void run() {

                            Message ms2 = new Message();
                            ms2.obj = "0%";
                            mProgressHandler.sendMessage(ms2);


                            Toast.makeText(ChatBackupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        }
                    }, mFinishCode);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ChatBackupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        }, messages);

    }

    /**
     * Requests a new backup code. A non-empty reply is stored in mFinishCode and starts the
     * callback; an empty reply does nothing at all, with no toast and no callback.
     */
    private void getBackUpCode(final Runnable callback) {

        AutoLoginRequest autoLoginRequest = new AutoLoginRequest(this, Request.Method.POST, URL_BACKUP_CD, null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null && !TextUtils.isEmpty(response)) {

                            mFinishCode = response;

                            if (callback != null) {
                                callback.run();
                            }

                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ChatBackupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });



        mApp.getRequestQueue().add(autoLoginRequest);
    }

    /**
     * Asks the server how many messages the given backup holds; the plain-text reply is parsed
     * into mTotalCount, the denominator for restore progress, and Integer.parseInt throws on a
     * non-numeric reply.
     */
    private void getRestoreCnt(final Runnable callback, Long backupCd) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("backupCd", backupCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest autoLoginRequest = new AutoLoginRequest(this, Request.Method.POST, URL_RESTORE_COUNT, jsonObject.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (response != null && !TextUtils.isEmpty(response)) {

                            mTotalCount = Integer.parseInt(response);

                            if (callback != null) {
                                callback.run();
                            }

                        } else {
                            Toast.makeText(ChatBackupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(ChatBackupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });

        mApp.getRequestQueue().add(autoLoginRequest);

    }

    /**
     * Takes a String, so calls passing a String resolve here and set the support toolbar title
     * rather than going to Activity.setTitle(CharSequence).
     */
    private void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Body is {"page", "backupCd"}; mCurrentBackupItem is non-null here because the OK button is
     * only enabled after loadBackupInfo found a backup. A null or empty page marks the restore as
     * finished, and the page index advances before the messages are handled.
     */
    private void getRestoreData() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("page", mCurrentPage);
            jsonObject.put("backupCd", mCurrentBackupItem.backupCd);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        AutoLoginRequest autoLoginRequest = new AutoLoginRequest(this, Request.Method.POST, URL_RESTORE, jsonObject.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        Gson gson = new Gson();
                        List<ChatMessageV2> itemList = gson.fromJson(response, new com.google.gson.reflect.TypeToken<List<ChatMessageV2>>() {
                        }.getType());


                        if (itemList == null || itemList.size() < 1) {
                            mRestoreFinish = true;
                        }


                        mCurrentPage++;

                        updateRestoreData(itemList);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {


                Toast.makeText(ChatBackupActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
            }
        });


        mApp.getRequestQueue().add(autoLoginRequest);
    }

    /**
     * Handles one restore page: on the final empty page it shows the finish screen, otherwise it
     * creates missing rooms, advances the progress, requests the next page and writes the
     * messages. A null list returns before any UI or database change.
     */
    private void updateRestoreData(final List<ChatMessageV2> messages) {

        if (messages == null) {
            return;
        }

        // The finishing page is empty, so getRoomList runs after every earlier page has already
        // been written, and the loop below does nothing.
        if (mRestoreFinish) {

            getRoomList();
            mListTitle.setText(getString(R.string.message_restore_finish));
            mImage.setImageDrawable(ContextCompat.getDrawable(ChatBackupActivity.this, R.drawable.backup_complete));
            mBackupDescription.setText(getString(R.string.message_restore_finish_description));
            mBtnChat.setVisibility(View.VISIBLE);

            mProgressTxt.setText(getString(R.string.message_restore_finish));
            setTitle(getString(R.string.message_restore_finish_title));


        }


        // Room creation and the page write run while holding the lock on the database instance.
        synchronized (mDb) {

            int cnt = 0;
            for (ChatMessageV2 message : messages) {


                if (!TextUtils.isEmpty(message.roomId)) {

                    // A room is created locally only when it is missing for this user and the
                    // message came from someone else; the message's extra becomes the room type
                    // and the sender's name becomes its title.
                    if (!mDb.existRoom(message.roomId, mAccount.userId) && !message.fromId.equals(mAccount.userId)) {
                        createLocalRoomFromMessage(message, message.extra, message.fromId, message.fromName);
                    }

                }

                cnt++;
                mCurrentCount++;

                // Progress is advanced per message, so 120 of 400 restored messages shows "30%".
                float pers = ((float)mCurrentCount / (float)mTotalCount) * 100;

                if (logenable) {
                    Log.d(TAG, mCurrentCount + " :: " + mTotalCount + " :: " + pers);
                }


                if (logenable) {

                    Gson gson = new Gson();
                    Log.d(TAG, gson.toJson(message));
                }

                Message ms = new Message();
                ms.obj = Math.round(pers) + "%";
                mProgressHandler.sendMessage(ms);

                // The next page is requested on the last message of a non-empty page; Volley
                // delivers that reply later on the main thread, after this method has written the
                // current page.
                if (cnt == messages.size() && !mRestoreFinish) {

                    getRestoreData();
                }
            }

            try {

                // A failed write is only printed, and paging continues with the next page.
                mDb.restoreChat(messages);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds a two-member room holding the account user and the sender, owned by the account user,
     * with the given message as its last chat. The creator field is always 0L, whatever creator
     * value is passed.
     */
    private void createLocalRoomFromMessage(ChatMessageV2 message, ChatRoomV2.Type type, long creator, String roomName) {
        ChatRoomV2 room = new ChatRoomV2();
        room.roomId = message.roomId;
        ArrayList<Long> members;
        try {
            members = com.google.common.collect.Lists.newArrayList(mAccount.userId, creator);
        } catch (Exception e) {
            members = com.google.common.collect.Lists.newArrayList(mAccount.userId, creator);
        }
        room.creator = 0L;
        room.title = roomName;
        room.type = type;
        room.ownerUserId = mAccount.userId;
        room.lastChat = message;
        room.members = members;
        room.badge = 0;
        room.isMuc = false;
        room.isFavorite = false;
        // The current time is only provisional; getRoomList later replaces it with the date of the
        // room's last message.
        room.date = System.currentTimeMillis();
        mDb.createRoom(room, mAccount.userId);

    }

    /**
     * Runs once after the restore and sets each of the user's rooms to its newest stored message
     * and that message's date, then saves the room. Because lastChat.date is read directly, every
     * listed room needs at least one stored message.
     */
    private void getRoomList() {
        List<ChatRoomV2> chatRoomList = mDb.getChatRoomList(mAccount.userId);


        for (ChatRoomV2 chatRoom : chatRoomList) {


            ChatMessageV2 lastMessage = mDb.getLastMessage(chatRoom.roomId);

            chatRoom.lastChat = lastMessage;
            chatRoom.date = chatRoom.lastChat.date;

            mDb.updateChatRoom(chatRoom.roomId, chatRoom, mAccount.userId);

        }
    }
}
