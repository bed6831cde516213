/*
 * Shows the signed-in user's chat rooms from the local chat database, with favorite rooms grouped
 * above the rest. It offers per-room actions (open, favorite, block, rate, report, clear messages,
 * leave) and bulk delete, backup, restore and a one-off pull of old chats from the server.
 * onResume binds to ChatService and onPause unbinds it; while bound, each incoming message batch
 * triggers a silent reload of the list, unless every sender is on the block list kept in
 * preferences. List reloads run on a worker thread and hand the finished rows to the adapter on
 * the UI thread. Server calls report back through Runnable callbacks, which chain steps such as
 * block, then leave, then reload.
 */
package com.velvonia.app.mgf.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.MainFragment;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.ChatRoomAdapterV2;
import com.velvonia.app.mgf.chat.manager.ChatRequest;
import com.velvonia.app.mgf.chat.manager.ChatService;
import com.velvonia.app.mgf.chat.req.ReqGetEvent;
import com.velvonia.app.mgf.chat.resp.RespBase;
import com.velvonia.app.mgf.chat.resp.RespGetEvent;
import com.velvonia.app.mgf.chat.resp.RespGetMessage;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatManner;
import com.velvonia.app.mgf.data.ChatMessageV2;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.exchange.PostDb;
import com.velvonia.app.mgf.me.NewMyPageFragment;
import com.velvonia.app.mgf.me.ProfileActivity;
import com.velvonia.app.mgf.membership.MemberShipActivity;
import com.velvonia.app.mgf.point.EarnPointActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateFormats;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.util.Attributes;
import com.facebook.common.internal.Sets;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's row-action listener interfaces so that swipe and tap actions on a row
 * land in this fragment's callbacks; setAdapterNormal registers this instance for all of them.
 */
public class ChatListFragmentV2 extends MainFragment
  implements View.OnClickListener, ChatRoomAdapterV2.FavoriteClickListener,
  ChatRoomAdapterV2.ChatListClickListener, ChatRoomAdapterV2.BlockClickListener,
  ChatRoomAdapterV2.DeleteClickLister, ChatRoomAdapterV2.ExitClickListener,
  ChatRoomAdapterV2.RateClickListener, ChatRoomAdapterV2.ReportClickListener {

  /**
   * Endpoint whose reply is either a plain integer point balance or the text "false"; read by
   * getMyPoint.
   */
  public static final String URL_MY_POINT = "https://lb.talkserver.example:9002/user/point";
  /**
   * Endpoint that resets the user's chat manner penalty; initChatManner treats a reply of "false"
   * as failure and anything else as success.
   */
  public final static String URL_CHAT_MANNER_CLEAR = "https://lb.talkserver.example:9002/ch/manner/score/clear";
  /**
   * Endpoint that returns a JSON array of message batches, one RespGetMessage each, used by
   * synchronizeChat for the full resync.
   */
  public final static String URL_SYNCHRONIZE_CHAT = "https://lb.chat-service.example:9002/chat2/synchronizeChat";

  /**
   * Set in onAttach. Many methods cast it to Activity, so the host context must be an Activity.
   */
  private Context mActivity;
  private TalkApp mApp;

  private ChatRoomAdapterV2 mAdapter;

  private RecyclerView mListView;
  private View mEmptyChatInfo;
  private View mContentContainer;

  /**
   * The user's own manner record, written by loadChatManner when isOpponent is false. A chatYn of
   * "N" blocks opening chats until the record is reset with points.
   */
  private ChatManner mChatManner;
  /**
   * The chat partner's manner record, written by loadChatManner when isOpponent is true. It feeds
   * the rating gate and the rating popup, and setRating updates it locally.
   */
  private ChatManner mOpponentChatManner;

  private Account mAccount;
  private View mRandomChatView;
  private RelativeLayout mBtnMultiChat;
  private RelativeLayout mBtnRandomChat;
  private View mProgress;
  private RelativeLayout mDeleteBox;

  private ChatService mService;
  private ChatRoomV2.Type mChatType;
  private ChatDbV2 mChatDb;
  private ImageButton mBtnMenuOption;
  private Button mBtnOption;
  private Button mBtnSync;
  private Button mBtnBackup;
  private ImageButton mBtnDelete;

  private CheckBox mCheckAll;
  private View mOptionView;
  private ProgressDialog mProgressDialog;
  private ImageButton mBtnDeleteAll;
  /**
   * Point balance from getMyPoint. It becomes 0 when the server answers "false" and keeps its
   * previous value on a network error.
   */
  private int mMyPoint;
  private Button mBtnRestore;
  /**
   * Number of sync batches written so far. ProgressBarAsync increments it and shows it in the
   * shared progress dialog.
   */
  private int mProgressStatus = 0;

  private ProgressBarAsync mProgressbarAsync;
  /**
   * Batches from the last sync response. synchronizedChat sets it to null before each request, so
   * null afterwards means the request failed or returned nothing usable.
   */
  private List<RespGetMessage> mChatList;
  /**
   * Chooses what the bulk action button does with checked rooms: true sends them to
   * ChatBackupActivity, false leaves and deletes them. setting_backup sets it to true and
   * setting_delete sets it to false.
   */
  private boolean isBackupMode = false;

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_chat_list, null);

    // The account's userId is compared against message senders and room members throughout to tell
    // the user's own entries from the partner's.
    mAccount = Account.getSavedAccount(mActivity);

    mOptionView = view.findViewById(R.id.chat_option_box);
    mOptionView.setOnClickListener(this);

    mEmptyChatInfo = view.findViewById(R.id.empty_chat_list);
    mListView = (RecyclerView) view.findViewById(R.id.list);

    mAdapter = new ChatRoomAdapterV2(mActivity);

    mBtnRandomChat = (RelativeLayout) view.findViewById(R.id.btn_random_chat);
    mBtnRandomChat.setOnClickListener(this);
    mBtnMultiChat = (RelativeLayout) view.findViewById(R.id.btn_multi_chat);
    mBtnMultiChat.setOnClickListener(this);

    mContentContainer = view.findViewById(R.id.content_container);

    mProgress = view.findViewById(R.id.progress);

    // This one dialog is reused by every resync. Its maximum is set from the response size in
    // synchronizeChat, and its progress comes from ProgressBarAsync.
    mProgressDialog = new ProgressDialog(mActivity);
    mProgressDialog.setCancelable(false);
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    final View guideLayout_search_partner = view.findViewById(R.id.search_partner);
    guideLayout_search_partner.setOnClickListener(this);

    mProgressDialog.setMessage("Work in Progress ...");
    // Opens the shared ChatDbV2 instance. mChatDb is also the lock object for insertChatMessages
    // and for the start of refreshChatRoom.
    ChatDbV2.initializeInstance(new ChatHelper(mActivity), mActivity);
    ChatDbV2.getInstance().openDatabase();
    mChatDb = ChatDbV2.getInstance();

    mRandomChatView = view.findViewById(R.id.random_chat_box);
    mBtnOption = (Button) view.findViewById(R.id.setting_settings);
    mBtnSync = (Button) view.findViewById(R.id.setting_reload);
    mBtnBackup = (Button)view.findViewById(R.id.setting_backup);
    mBtnRestore = (Button)view.findViewById(R.id.setting_restore);

    mBtnDelete = (ImageButton) view.findViewById(R.id.setting_delete);

    mBtnMenuOption = (ImageButton) view.findViewById(R.id.btn_option);
    mBtnMenuOption.setOnClickListener(this);

    mBtnOption.setOnClickListener(this);
    mBtnSync.setOnClickListener(this);
    mBtnDelete.setOnClickListener(this);
    mBtnBackup.setOnClickListener(this);
    mBtnRestore.setOnClickListener(this);
    mDeleteBox = (RelativeLayout) view.findViewById(R.id.delete_box);
    mBtnDeleteAll = (ImageButton) view.findViewById(R.id.btn_delete_all);
    mCheckAll = (CheckBox) view.findViewById(R.id.check_all);
    mCheckAll.setOnClickListener(this);
    mBtnDeleteAll.setOnClickListener(this);

    // Wires the adapter to the list and starts the first non-silent load, so the spinner shows
    // until rooms arrive.
    setAdapterNormal();
    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    Activity activity = (Activity) mActivity;
    if (activity != null) {
      // Binding is asynchronous. mService stays null until onServiceConnected runs, and that
      // callback then registers mChatListener.
      activity.bindService(new Intent(activity, ChatService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Reloads silently on every resume, so rooms changed while the fragment was paused show up
    // without a spinner.
    refreshChatRoom(true, new Runnable() {
      @Override
      public void run() {
      }
    });
    isFirst = false;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregisters the listener before unbinding, so no refresh callbacks reach a paused fragment.
    // The null check covers a pause that comes before the bind completes.
    if (mService != null) {
      mService.unregisterChatListener(mChatListener);
    }
    Activity activity = (Activity) mActivity;
    if (activity != null) {
      activity.unbindService(mServiceConnection);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // When the backup or restore screen returns, with any result code, the bulk bar and option
    // panel close, check mode is left if active, and the list is rebuilt from the database.
    if (requestCode == ChatBackupActivity.REQ_CODE_BACKUP_ACTIVITY) {
      mDeleteBox.setVisibility(View.GONE);
      mOptionView.setVisibility(View.GONE);
      // setCheckMode is called only while check mode is on, so here it switches check mode off
      // rather than on.
      if (mAdapter.getCheckMode()) {
        mAdapter.setCheckMode();
      }
      setAdapterNormal();
    }
  }

  private ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // We've bound to LocalService, cast the IBinder and get LocalService instance
      ChatService.LocalBinder binder = (ChatService.LocalBinder) service;
      // Keeps the service so that deleteSelectedRooms and exitRoomfinal can send leave requests
      // through it.
      mService = binder.getService();
      mService.registerChatListener(mChatListener);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Cleared when the service drops, which is what the null check in onPause guards against.
      mService = null;
    }
  };

  private ChatService.OnChatResponseListener mChatListener = new ChatService.OnChatResponseListener() {
    @Override
    public String getChatRoomId() {
      // Returns no room id, so this listener is not tied to any single room.
      return null;
    }

    @Override
    public void onChatResponse(RespBase resp) {
      // The block filter applies only to RespGetMessage responses that carry a message list. Every
      // other response goes straight to the refresh below.
      if (resp != null && resp instanceof RespGetMessage && ((RespGetMessage) resp).messageList != null) {
        RespGetMessage respGetMessage = (RespGetMessage) resp;

        // A batch whose messages all come from blocked senders ends the callback without a
        // refresh.
        boolean onlyBlocked = !respGetMessage.messageList.isEmpty();
        // Example: senders 5 and 9 with a saved block list of {5}. Message 9 is not blocked, so
        // onlyBlocked turns false and the list refreshes. With no saved list, the parsed set is
        // null and the first message alone clears onlyBlocked. An empty batch starts with
        // onlyBlocked false, so it also refreshes.
        for (RespGetMessage.Message msg : respGetMessage.messageList) {
          Set<Long> myBlockedList = new Gson().fromJson(
              (String) Pref.load(mActivity, "pref_key_str_my_block_list", null), new TypeToken<Set<Long>>() {
              }.getType());

          // The block list is re-parsed from the JSON preference for each message. blockUser is
          // the code that adds ids to it.
          if (myBlockedList == null || !myBlockedList.contains(msg.fromId)) {
            onlyBlocked = false;
            break;
          }
        }
        if (onlyBlocked) {
          return; // block 된 대화방에서 온 메세지는 처리 하지 않음
        }
      }

      // refreshChatRoom is started from the UI thread here, as it is from the lifecycle and click
      // paths, and it then does its own database read on a worker thread.
      Activity activity = (Activity) mActivity;
      if (activity != null) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            refreshChatRoom(true, new Runnable() {
              @Override
              public void run() {
              }
            });
          }
        });
      }
    }
  };

  private boolean isFirst = true;

  /**
   * Toggles between the progress spinner and the content container. Only the non-silent path of
   * refreshChatRoom and the report, block and exit flows call it.
   */
  private void setLoading(boolean isLoading) {
    mProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    mContentContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);
  }

  /**
   * Runs a full resync: show the progress dialog, fetch every batch, then write them with
   * ProgressBarAsync. mChatList is cleared first so a failed request, whose callback still runs,
   * finds null and only dismisses the dialog instead of re-inserting an old list.
   */
  private void synchronizedChat(){
    mProgressDialog.show();
    mChatList = null;
    synchronizeChat(mAccount.userId, new Runnable() {
            @Override
            public void run() {
                  if(mChatList!=null){
                        mProgressbarAsync=new ProgressBarAsync();
                        mProgressbarAsync.execute();
                  } else if (mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                  }
                }
          });

  }

  /**
   * @param listener called when operation done. may be null
   */
  private void refreshChatRoom(final boolean isSilent, final Runnable listener) {
    if (!isSilent) {
      setLoading(true);
    }

    synchronized (mChatDb ) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          final Activity activity = (Activity) mActivity;
          if (activity != null) {
            // The worker re-reads the saved account and re-initializes the ChatDbV2 instance with
            // the activity, opens it, reads the rooms and closes it again before building the
            // rows.
            Account account = Account.getSavedAccount(activity);
            ChatDbV2.initializeInstance(new ChatHelper(activity), activity);
            ChatDbV2.getInstance().openDatabase();
            ChatDbV2 chatDb = ChatDbV2.getInstance();
            final List<ChatRoomV2> rooms = chatDb.getEnableChatRoomList(account.userId);
            chatDb.closeDatabase();
            // Row layout example: rooms A(fav), B, C(fav), D. favoriteList is [A,C] and rooms
            // becomes [B,D]. Inserting the favorites gives [A,C,B,D], the "S" header at 0 gives
            // [S,A,C,B,D], and the "E" marker at favoriteList.size()+1 = 3 gives [S,A,C,E,B,D]. If
            // every room is a favorite, the result is [S,A,C] with no "E". With no favorites it is
            // [E,B,D], and with no rooms it stays empty.
            if (rooms != null) {
              // 즐겨찾기/본문 나눔
              List<ChatRoomV2> favoriteList = Lists.newArrayList(Collections2.filter(rooms, new Predicate<ChatRoomV2>() {
                @Override
                public boolean apply(ChatRoomV2 room) {
                  return room.isFavorite;
                }
              }));

              for (ChatRoomV2 item : favoriteList) {
                // Removes by the position that indexOf finds. Each item came from rooms, so it is
                // present.
                rooms.remove(rooms.indexOf(item));
              }
              boolean isEmpty = (rooms.size() == 0);


              ChatRoomV2 favoriteStart = null;
              ChatRoomV2 favoriteEnd = null;
              if (favoriteList.size() > 0) {
                favoriteStart = new ChatRoomV2();
                favoriteStart.favoriteState = "S";
                favoriteEnd = new ChatRoomV2();
                favoriteEnd.favoriteState = "E";
                // Favorites go back in at the front, ahead of the plain rooms, before the header
                // and marker rows are added around them.
                rooms.addAll(0, favoriteList);

                if (rooms.size() != 0) {
                  rooms.add(0, favoriteStart); // 즐겨찾기 헤더
                }

                if (isEmpty == false) {
                  // The "E" marker goes right after the last favorite: header at 0, favorites at
                  // 1..n, marker at n+1.
                  rooms.add(favoriteList.size() + 1, favoriteEnd);
                }
              } else {
                // Even without favorites, an "E" marker row leads a non-empty list, so the adapter
                // always receives a marker row ahead of the plain rooms.
                ChatRoomV2 empty = new ChatRoomV2();
                empty.favoriteState = "E";
                if (rooms.size() != 0) {
                  rooms.add(0, empty);
                }
              }
            }

            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Leaves the views untouched when the host context is null.
                if (mActivity == null) { // detached
                  return;
                }

                if (!isSilent) {
                  setLoading(false);
                }

                // A null or empty result shows the empty-chat info and hides the list. Otherwise
                // the list is shown.
                if (rooms != null && !rooms.isEmpty() && rooms.size() >= 1) {
                  mListView.setVisibility(View.VISIBLE);
                  mEmptyChatInfo.setVisibility(View.GONE);
                } else {
                  mListView.setVisibility(View.GONE);
                  mEmptyChatInfo.setVisibility(View.VISIBLE);
                  if (mActivity != null && mActivity instanceof MainActivity) {
                    ((MainActivity) mActivity).supportInvalidateOptionsMenu();
                  }
                }

                // The adapter receives the result in every case, including null, so it replaces
                // whatever list was set before.
                mAdapter.setRoomList(rooms);

                // The listener runs only after the adapter holds the new rows, and on the UI
                // thread.
                if (listener != null) {
                  listener.run();
                }
              }
            });
          }
        }
      }).

          start();
    }

  }



  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);
    // The context is kept for the whole lifetime and also gives access to the TalkApp request
    // queue used by every Volley call here.
    this.mActivity = activity;
    mApp = (TalkApp) mActivity.getApplicationContext();
  }

  /**
   * Offered before a random chat when the profile lacks tags or a greeting. OK opens
   * ProfileActivity with the greeting field chosen as the initial focus.
   */
  private void showWriteTagInfoDlg() {
    TalkDialog.Builder builder = new TalkDialog.Builder(mActivity);
    builder.setTitle(R.string.info);
    builder.setMessage(R.string.input_your_introdue_for_random);
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(mActivity, ProfileActivity.class);
        intent.putExtra("initFocusView", R.id.edt_greeting);
        startActivity(intent);
      }
    });
    builder.show();
  }

  /**
   * Dispatches every button here on the view id. Membership-gated options return early instead of
   * breaking.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // With nothing checked, the bar closes and check mode is switched off. Otherwise a
      // confirmation leads to backup or deletion, depending on isBackupMode.
      case R.id.btn_delete_all: {


        if (isBackupMode == true) {
          if (mAdapter.getCheckedList().size() == 0) {   // 전체 해제
            mDeleteBox.setVisibility(View.GONE);
            mCheckAll.setChecked(false);

            mAdapter.setCheckMode();
          } else if (mAdapter.getCheckedList().size() > 0) {
            final TalkDialog.Builder builder = new TalkDialog.Builder(mActivity);
            builder.setTitle(R.string.warning);
            builder.setMessage(mActivity.getString(R.string.ask_backup));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // The checked room ids travel to ChatBackupActivity as a JSON array in the
                    // "roomIds" extra. Its result comes back through onActivityResult, which
                    // leaves check mode and reloads.
                    Set<String> backupRoomIds = mAdapter.getCheckedList();


                    Intent intent = new Intent(mActivity, ChatBackupActivity.class);
                    intent.putExtra("roomIds", new Gson().toJson(backupRoomIds));
                    intent.putExtra("type", ChatBackupActivity.TYPE_BACKUP);
                    startActivityForResult(intent, ChatBackupActivity.REQ_CODE_BACKUP_ACTIVITY);
                  }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
              }
        } else if (isBackupMode == false) {
          if (mAdapter.getCheckedList().size() == 0) {
            mDeleteBox.setVisibility(View.GONE);
            mCheckAll.setChecked(false);
            mAdapter.setCheckMode();
            break;
          }
          if (mAdapter.getCheckedList().size() > 0) {// 전체 삭제

            // After the rooms are left and deleted, the list is rebuilt, the bulk bar is hidden
            // and check mode is switched off.
            askDeleteChatRoom(new Runnable() {
              @Override
              public void run() {
                setAdapterNormal();
                mDeleteBox.setVisibility(View.GONE);
                mAdapter.setCheckMode();
              }
            });
          }
        }

        break;
      }
      // Toggles the option panel that holds the settings, reload, backup, restore and delete
      // buttons.
      case R.id.btn_option: {
        if (isOptionOpen()) {
          mOptionView.setVisibility(View.GONE);
        } else {
          mOptionView.setVisibility(View.VISIBLE);
        }
        break;
      }
      // Closes the option panel if it is open, refreshes the host's options menu, then opens chat
      // settings.
      case R.id.setting_settings: {
        if (isOptionOpen()) {
          if (mActivity != null && mActivity instanceof MainActivity) {
            MainActivity activity = (MainActivity) mActivity;
            activity.supportInvalidateOptionsMenu();
          }
          mOptionView.setVisibility(View.GONE);
        }
        Intent settingIntent = new Intent(mActivity, ChatSettingsActivity.class);
        startActivity(settingIntent);
        break;
      }
      case R.id.setting_reload: {
        // possibleChatSync returns false within the hour after the last sync and shows the
        // remaining minutes itself, so this branch only needs to break.
        if (possibleChatSync()) {
          final TalkDialog.Builder builder = new TalkDialog.Builder(mActivity);
          builder.setTitle(R.string.notification);
          builder.setMessage(mActivity.getString(R.string.get_old_chat));
          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              synchronizedChat();

            }
          });
          builder.setNegativeButton(android.R.string.cancel, null);
          builder.show();
          break;
        } else {
          break;
        }
      }
      case R.id.setting_backup: {
        // Backup is limited to members whose membershipYn is "Y", compared case-insensitively.
        // Others get the premium popup and stay out of check mode.
        if (!"Y".equalsIgnoreCase(mAccount.membershipYn)) {
          showSuggestPremiumPopup();
          return;
        }

        // isBackupMode is set before setDeleteButton runs, so the action button shows the backup
        // icon rather than the trash icon.
        isBackupMode = true;
        mAdapter.setCheckMode();
        if (mAdapter.getCheckMode()) {       // 체크 모드
          setDeleteButton();

          mCheckAll.setChecked(false);
          mDeleteBox.setVisibility(View.VISIBLE);
          mOptionView.setVisibility(View.GONE);
        } else {  // 일반 모드
          mDeleteBox.setVisibility(View.GONE);
          mOptionView.setVisibility(View.GONE);
        }

        break;

      }
      case R.id.setting_restore: {

        // Restore has the same membership gate as backup and opens the backup screen in restore
        // mode with no room ids.
        if (!"Y".equalsIgnoreCase(mAccount.membershipYn)) {
          showSuggestPremiumPopup();
          return;
        }

        Intent intent = new Intent(mActivity, ChatBackupActivity.class);
        intent.putExtra("type", ChatBackupActivity.TYPE_RESTORE);
        startActivityForResult(intent, ChatBackupActivity.REQ_CODE_BACKUP_ACTIVITY);

        break;

      }
      case R.id.setting_delete: {
        // Switches the bulk bar to delete mode. If check mode ends up off, the bar is hidden
        // again.
        isBackupMode = false;
        mAdapter.setCheckMode();
        if (mAdapter.getCheckMode()) {
          setDeleteButton();

          mCheckAll.setChecked(false);
          mDeleteBox.setVisibility(View.VISIBLE);
          mOptionView.setVisibility(View.GONE);
        } else {
          mDeleteBox.setVisibility(View.GONE);
        }
        break;
      }
      case R.id.check_all: {

        // setCheckAll returns the new all-checked state, and the header checkbox mirrors it before
        // the action icon is updated.
        mCheckAll.setChecked(mAdapter.setCheckAll());

        setDeleteButton();

        break;
      }
      // A tap on the option panel's own area closes it, like tapping outside a menu.
      case R.id.chat_option_box: {
        if (isOptionOpen()) {
          if (mActivity != null && mActivity instanceof MainActivity) {
            MainActivity activity = (MainActivity) mActivity;
            activity.supportInvalidateOptionsMenu();
          }
          mOptionView.setVisibility(View.GONE);
        }
        break;
      }
      case R.id.btn_random_chat: {
        // false starts a one-to-one random chat and true starts a multi-user one. Both go through
        // the manner check in startRandomChatting.
        startRandomChatting(false);
        break;
      }
      case R.id.btn_multi_chat: {
        startRandomChatting(true);
        break;
      }
      case R.id.search_partner: {

        // Switches the main activity to the meet-people screen with its search opened.
        if (mActivity instanceof MainActivity) {
          Bundle bundle = new Bundle();
          bundle.putBoolean("showSearch", true);

          ((MainActivity) mActivity).changeFragment(R.id.navi_meet_people, bundle);
        }
      }


      default:
        break;
    }
  }

  /**
   * With nothing checked, the action button shows a close icon, and tapping it leaves check mode
   * (see btn_delete_all). With any room checked, it shows the backup icon or the trash icon,
   * matching isBackupMode.
   */
  private void setDeleteButton() {
    if (isBackupMode == true) {
      if (mAdapter.getCheckedList().size() == 0) {
        mBtnDeleteAll.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_close));
      } else {
        mBtnDeleteAll.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selector_ic_backup_small));
      }
    } else {
      if (mAdapter.getCheckedList().size() == 0) {
        mBtnDeleteAll.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_close));
      } else {
        mBtnDeleteAll.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.selector_ic_trash));
      }
    }
  }

  private void setTitleText(String title) {
    // Skipped when this fragment sits inside NewMyPageFragment, so the title and menu of the outer
    // screen are left alone.
    if (getParentFragment() == null || !(getParentFragment() instanceof NewMyPageFragment)) {
      if (mActivity != null && mActivity instanceof MainActivity) {
        MainActivity activity = (MainActivity) mActivity;
        activity.onSectionAttached(title);
        activity.supportInvalidateOptionsMenu();
      }
    }
  }

  /**
   * Opens a room only after fetching the user's current manner record. A restricted user instead
   * gets the penalty time and an offer to reset it with points. After a successful reset payment
   * path, the method calls itself again to re-check and open the room.
   */
  private void startChatting( final ChatRoomV2 room) {
    final ProgressDialog progressDialog = new ProgressDialog(mActivity);
    progressDialog.setMessage(mActivity.getString(R.string.wait_a_moment));
    progressDialog.show();
    // isOpponent false stores the reply in mChatManner. The error runnable only closes the
    // progress dialog, so a failed lookup opens nothing.
    loadChatManner(mAccount.userId, new Runnable() {
      @Override
      public void run() {
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }

        // Only a chatYn of "N", ignoring case, blocks the chat. A null record or any other value
        // falls through to opening the room.
        if (mChatManner != null && mChatManner.chatYn != null && "N".equalsIgnoreCase(mChatManner.chatYn)) {
          final TalkDialog.Builder builder = new TalkDialog.Builder(mActivity);
          builder.setTitle(R.string.info);
          builder.setMessage(mActivity.getString(R.string.chat_restrain,
              DateFormats.getRelativeTime(mChatManner.penaltyDtmLong).toString()));
          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
          builder.setNegativeButton(R.string.chat_manner_init, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

              progressDialog.show();
              // Example: a reset cost of 100 with mMyPoint at 40 offers the earn-points screen,
              // while 150 offers OK, which resets the record and retries.
              final int initPoint = Points.getChatMannerInitPoint(mActivity);
              getMyPoint(new Runnable() {
                @Override
                public void run() {
                  if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                  }


                  TalkDialog.Builder b = new TalkDialog.Builder(mActivity);
                  b.setTitle(R.string.chat_manner_init);
                  b.setMessage(mActivity.getString(R.string.chat_restrain_info, initPoint, mMyPoint));

                  if (mMyPoint < initPoint) {
                    b.setPositiveButton(R.string.earn_point, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        mChatManner = null;// 포인트 충전하고 들어온 후 loadChatManner()를 다시 불러 올 수 있도록
                        Intent intent = new Intent(mActivity, EarnPointActivity.class);
                        startActivity(intent);
                      }
                    });
                  } else {
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // initChatManner runs its callback on success, on failure and on a network
                        // error, so the retry below happens in every case and the reloaded record
                        // decides whether the chat opens.
                        initChatManner(new Runnable() {
                          @Override
                          public void run() {

                            mChatManner = null;


                            startChatting( room);


                          }
                        });
                      }
                    });
                  }
                  b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                  });
                  b.show();
                }
              });
            }
          });
          builder.setCancelable(false);
          builder.show();

        } else {
          // The room and the manner record travel as JSON extras. The request goes through the
          // host activity, so its result reaches the activity rather than this fragment.
          Intent intent = new Intent(mActivity , ChatMessageActivityV2.class);
          intent.putExtra("jsonChatRoom", new Gson().toJson(room));
          intent.putExtra("jsonChatManner", new Gson().toJson(mChatManner));
          ((Activity) mActivity).startActivityForResult(intent,0);
        }
      }
    }, false, new Runnable() {
      @Override
      public void run() {
        progressDialog.dismiss();
      }
    });
  }

  /**
   * Blocks double taps while a random-chat request is pending. The progress dialog's dismiss
   * listener clears it, and both outcome branches clear it too.
   */
  private boolean isClicked = false;

  private void startRandomChatting(final boolean isMucChat) {
    if (isClicked) {
      return;
    }

    isClicked = true;

    final ProgressDialog progressDialog = new ProgressDialog(mActivity);
    progressDialog.setMessage(mActivity.getString(R.string.wait_a_moment));
    progressDialog.setCancelable(false);
    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        isClicked = false;
      }
    });
    progressDialog.show();

    // Uses the userId of a freshly loaded saved account instead of mAccount's.
    loadChatManner(Account.getSavedAccount(mActivity).userId, new Runnable() {
      @Override
      public void run() {
        if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
        }

        if (mChatManner != null && mChatManner.chatYn != null && "N".equalsIgnoreCase(mChatManner.chatYn)) {
          final TalkDialog.Builder builder = new TalkDialog.Builder(mActivity);
          builder.setTitle(R.string.info);
          builder.setMessage(mActivity.getString(R.string.chat_restrain,
              DateFormats.getRelativeTime(mChatManner.penaltyDtmLong).toString()));
          builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
          builder.setNegativeButton(R.string.chat_manner_init, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

              progressDialog.show();
              final int initPoint = Points.getChatMannerInitPoint(mActivity);
              getMyPoint(new Runnable() {
                @Override
                public void run() {
                  if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                  }


                  TalkDialog.Builder b = new TalkDialog.Builder(mActivity);
                  b.setTitle(R.string.chat_manner_init);
                  b.setMessage(mActivity.getString(R.string.chat_restrain_info, initPoint, mMyPoint));

                  if (mMyPoint < initPoint) {
                    b.setPositiveButton(R.string.earn_point, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        mChatManner = null;// 포인트 충전하고 들어온 후 loadChatManner()를 다시 불러 올 수 있도록
                        Intent intent = new Intent(mActivity, EarnPointActivity.class);
                        startActivity(intent);
                      }
                    });
                  } else {
                    b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        initChatManner(new Runnable() {
                          @Override
                          public void run() {

                            mChatManner = null;


                            startRandomChatting(isMucChat);

                          }
                        });
                      }
                    });
                  }
                  b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                  });
                  b.show();
                }
              });
            }
          });
          builder.setCancelable(false);
          builder.show();

          isClicked = false;

        } else {
          // Example: a stored count of 4 with an empty greeting saves 5000 and shows the profile
          // prompt instead of starting. Because 5000 is above 1000, the next tap goes straight to
          // the chat. A count of 2 starts the chat at once.
          Integer matchingCount = (Integer) Pref.load(mActivity, "pref_key_int_random_chat_matched_count", 0);
          if (matchingCount >= 3
              && matchingCount <= 1000
              && (TextUtils.isEmpty(mAccount.tags) || TextUtils.isEmpty(mAccount.greeting))) {
            // memo: 3번 미만 값은 랜덤 매칭 성립 되지 않았음을 의미
            Pref.save(mActivity, "pref_key_int_random_chat_matched_count", 5000);
            showWriteTagInfoDlg();
          } else {
            ChatMessageActivityV2.startRandomChat((Activity) mActivity, isMucChat);
          }

          isClicked = false;
        }
      }
    }, false, new Runnable() {
      @Override
      public void run() {
        progressDialog.dismiss();
      }
    });
  }

  /**
   * Fetches a manner record for userId, with fromId set to the signed-in user, and stores the
   * parsed reply in the opponent or own field according to isOpponent. The callback runs only
   * after a reply arrives. A network error shows a toast and runs only onError.
   */
  private void loadChatManner(long userId, final Runnable callback, final boolean isOpponent, final Runnable onError) {
    JSONObject post = new JSONObject();

    try {
      post.put("userId", userId);
      post.put("fromId", mAccount.userId);
    } catch (JSONException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.run();
      }
    }

    AutoLoginRequest request = new AutoLoginRequest(mActivity, Request.Method.POST,
        "https://lb.talkserver.example:9002/ch/manner/score/user/plusmyscore", post.toString(), new Response.Listener<String>() {
      @Override
      public void onResponse(String s) {
        if (isOpponent) {
          mOpponentChatManner = new Gson().fromJson(s, ChatManner.class);
        } else {
          mChatManner = new Gson().fromJson(s, ChatManner.class);
        }

        if (callback != null) {
          callback.run();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        Toast.makeText(mActivity, R.string.network_unstable, Toast.LENGTH_LONG).show();
        if (onError != null) {
          onError.run();
        }
      }
    });
    mApp.getRequestQueue().add(request);
  }

  /**
   * Loads the point balance into mMyPoint and then runs the callback. Both the reply path and the
   * error path run it, so callers always get their dialog; after an error it shows the old
   * balance.
   */
  private void getMyPoint(final Runnable callback) {
    AutoLoginRequest request = new AutoLoginRequest(mActivity, Request.Method.POST, URL_MY_POINT, null,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String s) {
            if ("false".equals(s)) {
              mMyPoint = 0;
            } else {
              // Integer.valueOf parses the reply body as a decimal integer.
              mMyPoint = Integer.valueOf(s);
            }

            if (callback != null) {
              callback.run();
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        if (callback != null) {
          callback.run();
        }
      }
    });

    mApp.getRequestQueue().add(request);
  }

  /**
   * Asks the server to clear the manner penalty. The toast reports the outcome, and the callback
   * runs on success, on "false" and on a network error alike.
   */
  private void initChatManner(final Runnable callback) {
    AutoLoginRequest request = new AutoLoginRequest(mActivity, Request.Method.POST, URL_CHAT_MANNER_CLEAR, null,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String s) {
            if ("false".equals(s)) {
              Toast.makeText(mActivity, R.string.failed_manner_init, Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(mActivity, R.string.success_manner_init, Toast.LENGTH_SHORT).show();
            }

            if (callback != null) {
              callback.run();
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        if (callback != null) {
          callback.run();
        }
      }
    });

    mApp.getRequestQueue().add(request);
  }

  /**
   * Posts an empty ReqGetEvent body to the sync endpoint from a new thread. The response listener
   * stores the parsed batch list in mChatList and sizes the progress dialog from it before the
   * callback runs. The error path runs the callback with mChatList left unchanged.
   */
  public void synchronizeChat(final Long userId, final Runnable callback) {

    new Thread(new Runnable() {
      @Override
      public void run() {
          ReqGetEvent req = new ReqGetEvent();

          ChatRequest request = new ChatRequest(mActivity, URL_SYNCHRONIZE_CHAT, new Gson().toJson(req),
              new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                  List<RespGetMessage> list = new Gson().fromJson(s, new TypeToken<List<RespGetMessage>>() {
                  }.getType());
                  if (list != null) {
                    mChatList=list;
                    // Counts the batches, which is the same as mChatList.size(). Example: 12
                    // batches give the progress dialog a maximum of 12.
                    int responseCount = 0;
                    for (RespGetMessage resp : mChatList) {
                      responseCount++;
                    }
                    mProgressDialog.setMax(responseCount);
                  }

                  if (callback != null) {
                    callback.run();
                  }
                }
              }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
              volleyError.printStackTrace();
              if(callback!=null){
                volleyError.printStackTrace();
                callback.run();
              }
            }
          });

          mApp.getRequestQueue().add(request);
      }
    }).start();
  }

  /**
   * Writes one server batch of messages into the local database. The last message supplies
   * lastChat, the room id and the room type. The first message from someone other than the user
   * supplies the partner id and the title. A batch made only of the user's own messages leaves
   * creator at -1 and is skipped.
   */
  private void insertChatMessages(RespGetMessage respGetMsg,RespGetEvent respEvent){


    ChatMessageV2 lastChat = new ChatMessageV2();
    List<RespGetMessage.Message> messageList = respGetMsg.messageList;

    if (messageList == null) {
      return;
    }

    synchronized (mChatDb) {
      String roomId = null;
      long creator = -1;
      String title = "";
      String roomType=null;

      int i = 1;
      for (RespGetMessage.Message m : messageList) {
        // i counts from 1, so this branch runs only for the final message of the batch.
        if (i == messageList.size()) {
          roomId = m.roomId;
          roomType = m.extra1;
          lastChat.fromId = m.fromId;
          lastChat.fromName = m.fromName;
          lastChat.roomId = m.roomId;
          lastChat.messageId = m.messageId;
          lastChat.date = m.date;
          lastChat.message = m.message;
          lastChat.imageUrl = m.imageUrl;
          lastChat.state = ChatMessageV2.State.DELIVERED;
          lastChat.countDelivered = 0;
          lastChat.type = m.type;
          lastChat.duration = m.duration;
          lastChat.sticker = m.sticker;
        }

        // Only the first foreign sender is kept, because creator stops being -1 after it.
        if (!m.fromId.equals(mAccount.userId) && creator == -1L) {
          creator = m.fromId;
          title = m.fromName;
        }

        i++;
      }

      if (creator != -1) {
        if (!mChatDb.existRoom(roomId, mAccount.userId)) {
          // The last message's extra1 must name a ChatRoomV2.Type constant, since valueOf throws
          // otherwise. The room is created only when no local room with that id exists for this
          // user.
          createLocalRoomFromMessage(lastChat,ChatRoomV2.Type.valueOf(roomType), creator, title);
        }

        // When syncChat fails, a per-user attempt counter in preferences, starting at 1, tracks
        // repeated failures. The first three failures save 2, 3 and 4 and set the per-user sync
        // flag to false. A fourth failure reads 4, which is above 3, and sets the flag to true.
        try {
          mChatDb.syncChat(messageList);
        } catch (Exception e) {
          // retry
          int chatSyncCount = (Integer) Pref.load(mActivity, "pref_key_int_chat_synchronize" + mAccount.userId, 1);

          if (chatSyncCount > 3) {
            Pref.save(mActivity, "pref_key_bool_chat_synchronize" + mAccount.userId, true);
          } else {
            Pref.save(mActivity, "pref_key_int_chat_synchronize" + mAccount.userId, chatSyncCount + 1);
            Pref.save(mActivity, "pref_key_bool_chat_synchronize" + mAccount.userId, false);
          }
        } finally {
          // Runs whether or not the write succeeded, so the host activity always rebuilds its
          // options menu after a batch that has a partner.
          if (mActivity != null && mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).supportInvalidateOptionsMenu();
          }
        }
      }

    }
  }

  /**
   * Returns 1 when the batch has any message from someone other than the user, and 0 otherwise,
   * including for a null list. It never returns more than 1.
   */
  private int getRealChatRoomCount(RespGetMessage respGetMsg,RespGetEvent respEvent) {
    List<RespGetMessage.Message> messageList = respGetMsg.messageList;

    if (messageList == null) {
      return 0;
    }
    int count = 0;
    long creator = -1;
    for (RespGetMessage.Message m : messageList) {
      if (!m.fromId.equals(mAccount.userId)) {
        creator = m.fromId;
        break;
      }
    }
    if (creator == -1) {
      return 0;
    }
    count = 1;
    return count;
  }

  /**
   * Builds a two-member room (user and partner) for a batch that has no local room yet. creator is
   * stored as 0L rather than the partner id, so isEnoughForSetRating treats such rooms as not
   * created by the user and applies the 10-message threshold.
   */
  private void createLocalRoomFromMessage(ChatMessageV2 lastChat,ChatRoomV2.Type rType,long creator, String title) {
    ChatRoomV2 room = new ChatRoomV2();
    room.roomId = lastChat.roomId;

    ArrayList<Long> members = null;
    try {
      members = Lists.newArrayList(mAccount.userId, creator);
    } catch (Exception e) {
      members = Lists.newArrayList(mAccount.userId, creator);
    }

    room.creator = 0L;
    room.title = title;
    room.type = rType;
    room.ownerUserId = mAccount.userId;
    room.lastChat = lastChat;
    room.members = members;
    room.badge = 0;
    room.isMuc = false;
    room.isFavorite = false;
    // The room's date is the local insert time, not the time of its last message.
    room.date = System.currentTimeMillis();
    mChatDb.createRoom(room, mAccount.userId);
  }

  /**
   * Flips the favorite flag, saves it, then reloads silently, so the room moves into or out of the
   * favorites section.
   */
  @Override
  public void favoriteClicked(ChatRoomV2 room) {
    room.isFavorite = !room.isFavorite;
    mChatDb.updateChatRoom(room.roomId, room, mAccount.userId);
    refreshChatRoom(true, null);
  }

  /**
   * The option panel counts as open only while it is VISIBLE. A null view reads as closed.
   */
  public boolean isOptionOpen() {
    boolean isOptionOpen = false;
    if (mOptionView != null) {
      if (mOptionView.getVisibility() == View.VISIBLE) {
        isOptionOpen = true;
      }
    }
    return isOptionOpen;
  }

  /**
   * Takes the first member who is not the user as the partner. Rooms with one member, or with no
   * other member, do nothing.
   */
  @Override
  public void blockClicked(ChatRoomV2 room) {
    Long opponentId = 0L;
    if (room.members.size() > 1) {
      for (Long memberId : room.members) {
        if (!mAccount.userId.equals(memberId)) {
          opponentId = memberId;
          break;
        }
      }

      if (opponentId != 0L) {
        askBlockUser(opponentId, room.title, room);
      }
    }
  }

  @Override
  public void chatClicked(ChatRoomV2 room) {
    startChatting(room);
  }

  @Override
  public void deleteClicked(ChatRoomV2 room) {
    askDeleteChatMessage(room);
  }

  @Override
  public void exitClicked(final ChatRoomV2 room) {
    askExitRoom(room);
  }

  /**
   * Rating is allowed when the user has already rated this partner (scoreFromMe above 0) or when
   * the local history passes isEnoughForSetRating. Otherwise a toast asks for more chatting first.
   */
  @Override
  public void rateClicked(final ChatRoomV2 room) {
    Long opponentId = 0L;
    if (room.members.size() > 1) {
      for (Long memberId : room.members) {
        if (!mAccount.userId.equals(memberId)) {
          opponentId = memberId;
          break;
        }
      }

      if (opponentId != 0L) {
        final Long finalOpponentId = opponentId;
        // isOpponent true puts the reply in mOpponentChatManner, which the check below reads. With
        // a null error runnable, a failed lookup only shows the network toast.
        loadChatManner(opponentId, new Runnable() {
          @Override
          public void run() {
            if (0 < mOpponentChatManner.scoreFromMe
                || isEnoughForSetRating(room)) {
              showRatingPopupView(finalOpponentId, room.roomId);
            } else {
              Toast.makeText(mActivity, getString(R.string.first_chat), Toast.LENGTH_SHORT).show();
            }
          }
        }, true, null);
      }
    }
  }

  /**
   * Passes the room on only when it has a partner besides the user. askReportUser repeats this
   * lookup itself.
   */
  @Override
  public void reportClicked(final ChatRoomV2 room) {
    Long opponentId = 0L;
    if (room.members.size() > 1) {
      for (Long memberId : room.members) {
        if (!mAccount.userId.equals(memberId)) {
          opponentId = memberId;
          break;
        }
      }

      if (opponentId != 0L) {
        askReportUser(room);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Dismisses the shared sync dialog when the fragment stops. A running ProgressBarAsync keeps
    // writing and dismisses it again when it finishes.
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
  }

  /**
   * Reads every room of the user, sorts them by SortDateCompare (oldest last message first, rooms
   * without one ahead of all others), and writes the sorted list back with insertChatRoom.
   */
  private void sortChatRoom() {
    List<ChatRoomV2> list = mChatDb.getAllChatRoomList(mAccount.userId);
    Collections.sort(list, new SortDateCompare());
    mChatDb.insertChatRoom(list, mAccount.userId);
  }

  /**
   * Writes the fetched sync batches off the UI thread, one insertChatMessages call each, then
   * re-sorts the rooms. onPostExecute records the sync and rebuilds the list.
   */
  private class ProgressBarAsync extends AsyncTask<Void, Integer, Void> {
    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      mProgressStatus = 0;
    }

    @Override
    protected Void doInBackground(Void... params) {
      for (RespGetMessage resp : mChatList) {
        insertChatMessages(resp,null);
        // The increment happens before onProgressUpdate reads the field, so after the first batch
        // the dialog shows 1, after the second 2, and so on.
        publishProgress(mProgressStatus++);
      }
      sortChatRoom();

      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
      super.onProgressUpdate(values);

      mProgressDialog.setProgress(mProgressStatus);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);

      mProgressStatus = 1;

      if (mProgressDialog != null && mProgressDialog.isShowing()) {
        mProgressDialog.dismiss();
      }

      // Marks the sync as done for this user in every case, over any false that the retry path of
      // insertChatMessages wrote during the run.
      Pref.save(mActivity, "pref_key_bool_chat_synchronize" + mAccount.userId, true);
      // The timestamp that possibleChatSync measures its one-hour wait from.
      Pref.save(mActivity, "pref_key_long_chat_synctime", new Date().getTime());
      if (mActivity != null && mActivity instanceof MainActivity) {
        ((MainActivity) mActivity).supportInvalidateOptionsMenu();
      }

      setAdapterNormal();

    }
  }


  class SortDateCompare implements Comparator<ChatRoomV2> {

    @Override
    public int compare(ChatRoomV2 chatRoom1, ChatRoomV2 chatRoom2) {

      // A room with no lastChat sorts before one that has it, and two such rooms compare as
      // equal. Otherwise the order is ascending by lastChat.date, oldest first.
      if (chatRoom1.lastChat == null) {
        return chatRoom2.lastChat == null ? 0 : -1;
      } else if (chatRoom2.lastChat == null) {
        return 1;
      } else {
        Date date1 = new Date(chatRoom1.lastChat.date);
        Date date2 = new Date(chatRoom2.lastChat.date);
        return date1.compareTo(date2);
      }
    }
  }

  /**
   * Allows a resync when none has been recorded, or when more than 60 whole minutes have passed
   * since the last one.
   */
  public boolean possibleChatSync() {
    boolean isSync;
    Long saveDate = (Long) Pref.load(mActivity, "pref_key_long_chat_synctime", 0L);

    if (saveDate == null
        || saveDate == 0) {
      isSync = true;
    } else {
      Date saveSyncDate = new Date(saveDate);
      Date nowTime = new Date();

      // Whole minutes, rounded down by integer division. Example: 45 minutes ago gives 45, which
      // is under 60, so a toast says 15 minutes remain and the result is false.
      long diffTime = (nowTime.getTime() - saveSyncDate.getTime()) / (60 * 1000);

      isSync = false;
      if (diffTime < 60) {
        Toast.makeText(mActivity, mActivity.getString(R.string.wait_sync, String.valueOf(60 - diffTime)), Toast.LENGTH_SHORT).show();
      }

      // At exactly 60 minutes, neither branch fires: no toast is shown and the result stays false.
      // At 61 minutes the resync is allowed.
      if (diffTime > 60) {
        isSync = true;
      }
    }

    return isSync;
  }

  /**
   * Reloads the partner's manner record, then shows a dialog prefilled with the user's earlier
   * score for that partner. The room is marked through updateRating whenever the dialog closes,
   * whether the user rated, chose later or dismissed it.
   */
  private void showRatingPopupView(final Long userId, final String roomId) {
    final Dialog rankDialog = new Dialog(mActivity, R.style.Dialog_MyTheme);
    rankDialog.setContentView(R.layout.footer_manner_rating);
    rankDialog.setCancelable(true);
    final RatingBar ratingBar = (RatingBar) rankDialog.findViewById(R.id.rating_manner);
    final TextView ratingText = (TextView) rankDialog.findViewById(R.id.rating_text);
    final CharSequence[] ratingTextArray = getResources().getTextArray(R.array.chat_manner_rating_text);
    loadChatManner(userId, new Runnable() {
      @Override
      public void run() {
        ratingBar.setRating(mOpponentChatManner.scoreFromMe);
        // The label index is Math.round of the score, so 3.5 picks entry 4. The text array needs
        // one entry for each whole value from 0 up to the bar's maximum.
        ratingText.setText(ratingTextArray[Math.round(mOpponentChatManner.scoreFromMe)]);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
          @Override
          public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            ratingText.setText(ratingTextArray[Math.round(rating)]);
          }
        });

        Button btnRating = (Button) rankDialog.findViewById(R.id.btn_rating);
        btnRating.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // A zero rating is refused with a toast and the dialog stays open.
            if (ratingBar.getRating() == 0) {
              Toast.makeText(mActivity, getString(R.string.empty_rating_score), Toast.LENGTH_SHORT).show();
            } else {
              setRating(userId, ratingBar.getRating(), new Runnable() {
                @Override
                public void run() {
                  rankDialog.dismiss();
                }
              });
            }
          }
        });

        Button btnLater = (Button) rankDialog.findViewById(R.id.btn_later);
        btnLater.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            mChatDb.updateRating(roomId);
            rankDialog.dismiss();
          }
        });

        rankDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            // Runs on every dismissal, including the ones after a successful rating and after
            // "later".
            mChatDb.updateRating(roomId);
          }
        });

        rankDialog.show();
      }
    }, true, null);
  }

  /**
   * Sends the score for the partner and, when the reply is "true", updates the cached partner
   * record. The callback, which closes the rating dialog, runs on both the reply path and the
   * error path.
   */
  private void setRating(final long userId, final float score, final Runnable callback) {

    JSONObject post = new JSONObject();
    try {
      post.put("userId", userId);
      post.put("score", score);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    AutoLoginRequest request = new AutoLoginRequest(mActivity, Request.Method.POST,
        "https://lb.talkserver.example:9002/ch/manner/score/add", post.toString(), new Response.Listener<String>() {
      @Override
      public void onResponse(String s) {
        if (Boolean.parseBoolean(s)) {
          // A re-rating replaces the old score. Example: a total of 40, an old score of 3 and a
          // new 4.5 give (int)(40+4.5)=44, then (int)(44-3.0)=41. A first rating just adds the
          // score and counts one more rater.
          if (0 < mOpponentChatManner.scoreFromMe) {
            mOpponentChatManner.score = (int) (mOpponentChatManner.score + score);
            mOpponentChatManner.score = (int) (mOpponentChatManner.score - mOpponentChatManner.scoreFromMe);
            mOpponentChatManner.scoreFromMe = score;
          } else {
            mOpponentChatManner.score = (int) (mOpponentChatManner.score + score);
            mOpponentChatManner.countUser += 1;
            mOpponentChatManner.scoreFromMe = score;
          }
        }

        if (callback != null) {
          callback.run();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError) {
        if (callback != null) {
          callback.run();
        }

        Toast.makeText(mActivity, R.string.network_unstable, Toast.LENGTH_LONG).show();
      }
    });

    mApp.getRequestQueue().add(request);
  }

  /**
   * Refuses reports on rooms with no last message text, and on rooms whose local history holds no
   * message from anyone but the user. After confirmation it reports, then for rooms whose isMuc is
   * false it also blocks the partner and leaves the room.
   */
  private void askReportUser(final ChatRoomV2 room) {
    if (room.lastChat == null || room.lastChat.message == null || room.lastChat.message.isEmpty()) {
      Toast.makeText(mActivity, R.string.cant_report_empty_chat, Toast.LENGTH_LONG).show();
      return;
    }

    boolean isMyLastMessage = true;
    // The loop ends at the first message from someone else. isMyLastMessage stays true only if
    // every stored message is the user's own, or the list is empty.
    List<ChatMessageV2> list = mChatDb.getAllChatList(room.roomId);
    for (ChatMessageV2 msg : list) {
      if (!mAccount.userId.equals(msg.fromId)) {
        isMyLastMessage = false;
        break;
      }
    }
    if (isMyLastMessage) {
      Toast.makeText(mActivity, R.string.cant_report, Toast.LENGTH_LONG).show();
      return;
    }

    Long opponentId = null;
    if (room.members.size() > 1) {
      for (Long memberId : room.members) {
        if (!mAccount.userId.equals(memberId)) {
          opponentId = memberId;
          break;
        }
      }

      if (opponentId != null) {
        final Long argOppUserId = opponentId;
        TalkDialog.Builder builder = new TalkDialog.Builder(mActivity);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.format_chat_report_user);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            setLoading(true);
            reportUser(argOppUserId, room, new Runnable() {
              @Override
              public void run() {
                // Only rooms whose isMuc is false go on to block and leave. The other rooms are
                // reported and kept.
                if (!room.isMuc) {
                  blockUser(argOppUserId, room, new Runnable() {
                    @Override
                    public void run() {
                      exitRoom(room, new Runnable() {
                        @Override
                        public void run() {
                          setAdapterNormal();
                          setLoading(false);
                        }
                      });
                    }
                  });
                } else {
                  setLoading(false);
                }
              }
            });
          }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
      } else {
        Toast.makeText(mActivity, R.string.cant_report_empty_chat, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Asks for confirmation, then leaves the room on the server and locally, and rebuilds the list
   * afterwards.
   */
  private void askExitRoom(final ChatRoomV2 room) {
    TalkDialog.Builder builder = new TalkDialog.Builder(mActivity);
    builder.setTitle(R.string.warning);
    builder.setMessage(R.string.ask_exit_room);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        exitRoom(room, new Runnable() {
          @Override
          public void run() {
            setAdapterNormal();
            setLoading(false);
          }
        });
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  /**
   * Resets the screen to its normal list state: title, hidden random-chat buttons, an emptied
   * adapter in single-swipe mode, every row listener reattached, option panel closed, a fresh
   * layout manager, then a non-silent reload. Most actions here call it to redraw after changing
   * the database.
   */
  public void setAdapterNormal(){

    setTitleText(mActivity.getString(R.string.chat));
    mBtnRandomChat.setVisibility(View.INVISIBLE);
    mBtnMultiChat.setVisibility(View.INVISIBLE);
    mAdapter.setRoomList(Lists.<ChatRoomV2>newArrayList());
    mAdapter.setMode(Attributes.Mode.Single);
    mListView.setAdapter(mAdapter);
    mAdapter.setFavorite(this);
    mAdapter.setItemClickListener(this);
    mAdapter.setBlockListener(this);
    mAdapter.setDeleteListener(this);
    mAdapter.setExitListener(this);
    mAdapter.setRateListener(this);
    mAdapter.setReportListener(this);
    // Each row tick updates the select-all checkbox from the adapter's returned state and switches
    // the action icon between close and backup or trash.
    mAdapter.setDeleteCheckListener(new ChatRoomAdapterV2.DeleteCheckedLister() {
      @Override
      public void deleteChecked(ChatRoomV2 room) {
        mCheckAll.setChecked(mAdapter.setCheck());
        setDeleteButton();
      }
    });

    if (isOptionOpen()) {
      mOptionView.setVisibility(View.GONE);
    }
    mListView.setLayoutManager(new LinearLayoutManager(mActivity));
    mListView.setOnScrollListener(onScrollListener);
    refreshChatRoom(false,new Runnable() {
      @Override
      public void run() {

      }
    });
  }

  private void askDeleteChatRoom(final Runnable successCallback) {
    TalkDialog.Builder builder = new TalkDialog.Builder(mActivity);
    builder.setTitle(R.string.warning);
    // The confirmation text includes the number of checked rooms.
    builder.setMessage(mActivity.getString(R.string.ask_delete_chat_list, mAdapter.getCheckedList().size()));
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        deleteSelectedRooms(successCallback);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  /**
   * Leaves every checked room through the chat service on a worker thread. The dialog closes and
   * successCallback runs on the UI thread whether or not the leave succeeded. Local data is
   * removed only when the response status is "0".
   */
  private void deleteSelectedRooms(final Runnable successCallback) {
    // The checked set is read once here, before the dialog and thread start, so later changes to
    // the checks do not affect this run.
    final Set<String> rooms = mAdapter.getCheckedList();
    final ProgressDialog dialog = new ProgressDialog(mActivity);
    dialog.setMessage(mActivity.getString(R.string.deleting));
    dialog.setCancelable(false);
    dialog.show();
    new Thread(new Runnable() {
      @Override
      public void run() {
        // Null ids are dropped before the request.
        final List<String> roomIds = Lists.newArrayList();
        for (String roomId : rooms) {
          if (roomId != null) {
            roomIds.add(roomId);
          }
        }

        if (!roomIds.isEmpty()) {
          mService.reqLeaveRoom(roomIds, new ChatService.OnChatResponseListener() {
            @Override
            public String getChatRoomId() {
              return null;
            }

            @Override
            public void onChatResponse(final RespBase resp) {
              final Activity activity = (Activity) mActivity;
              if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    dialog.dismiss();
                    if (!"0".equals(resp.status)) {
                      Toast.makeText(activity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
                    } else {
                      deleteChatCorrections(roomIds);
                    }
                    if (successCallback != null) {
                      successCallback.run();
                    }
                  }
                });
              }
            }
          });
        }
      }
    }).start();
  }

  /**
   * Removes each room's rows from PostDb and also clears its messages in mChatDb, then closes the
   * PostDb it opened. Null ids are skipped.
   */
  private void deleteChatCorrections(List<String> roomIds) {
    PostDb postDb = new PostDb(mActivity);

    for (String roomId : roomIds) {
      if (roomId != null) {
        postDb.deleteChatCorrections(roomId);
        if (mChatDb != null) {
          mChatDb.deleteAllChat(roomId, true);
        }
      }
    }
    postDb.close();
  }

  /**
   * Clears the room's stored messages after confirmation. The room itself stays in the list and on
   * the server.
   */
  private void askDeleteChatMessage(final ChatRoomV2 room) {
    TalkDialog.Builder builder = new TalkDialog.Builder(mActivity);
    builder.setTitle(R.string.warning);
    builder.setMessage(mActivity.getString(R.string.ask_delete_all_chat_message, room.title));
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        clearMessages(room);
        Toast.makeText(mActivity, mActivity.getString(R.string.completed_delete), Toast.LENGTH_SHORT).show();
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  /**
   * Counts consecutive failed leave requests. It is shared by all rooms and goes back to 0 once a
   * leave completes.
   */
  private int mExitTryCount = 0;

  /**
   * Reports the partner in the given room. The callback runs before the toast. A reply of "true",
   * ignoring case, means the report was filed, and any other reply is shown as already reported.
   */
  private void reportUser(final Long userId, final ChatRoomV2 room, final Runnable callback) {
    JSONObject post = new JSONObject();
    try {
      post.put("userId", userId);
      post.put("roomId", room.roomId);
    } catch (JSONException e) {
      if (callback != null) {
        callback.run();
      }

      e.printStackTrace();
    }


    AutoLoginRequest postRequest = new AutoLoginRequest(mActivity, Request.Method.POST,
        "https://lb.talkserver.example:9002/ch/accuse/add", post.toString(), new Response.Listener<String>() {
      @Override
      public void onResponse(String s) {
        if (callback != null) {
          callback.run();
        }

        if ("true".equalsIgnoreCase(s)) {
          Toast.makeText(mActivity, R.string.report_success_chat, Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(mActivity, R.string.already_reported, Toast.LENGTH_LONG).show();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Toast.makeText(mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
        if (callback != null) {
          callback.run();
        }
      }
    });

    mApp.getRequestQueue().add(postRequest);
  }

  /**
   * Ignores a null or zero user id. Otherwise it confirms, blocks the user, leaves the room, and
   * then clears the loading state.
   */
  private void askBlockUser(final Long userId, final String title, final ChatRoomV2 room) {
    if (userId == null || userId == 0L) {
      return;
    }

    TalkDialog.Builder builder = new TalkDialog.Builder(mActivity);
    builder.setTitle(R.string.warning);
    builder.setMessage(getString(R.string.format_ask_block_user, title));
    builder.setDismiss(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        dialog.dismiss();
      }
    });
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        setLoading(true);
        blockUser(userId, room, new Runnable() {
          @Override
          public void run() {
            exitRoom(room, new Runnable() {
              @Override
              public void run() {
                setLoading(false);
              }
            });
          }
        });
      }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  /**
   * Sends a block request for userId.
   */
  private void blockUser(final Long userId, final ChatRoomV2 room, final Runnable callback) {
    JSONObject post = new JSONObject();
    try {
      post.put("userId", userId);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    AutoLoginRequest postRequest = new AutoLoginRequest(mActivity, Request.Method.POST,
        "https://lb.talkserver.example:9002/fs/block/add", post.toString(), new Response.Listener<String>() {
      @Override
      public void onResponse(String s) {
        // The callback, and so the exit that follows a block, runs only on success. The error path
        // shows a toast, clears the loading state and stops.
        Toast.makeText(mActivity, getString(R.string.format_blocked, room.title), Toast.LENGTH_LONG).show();
        // Adds the id to the JSON block list in preferences, creating the set if none is saved, so
        // mChatListener drops later batches that come only from blocked senders.
        Set<Long> myBlockedList = new Gson().fromJson(
                (String) Pref.load(mActivity, "pref_key_str_my_block_list", null), new TypeToken<Set<Long>>() {
                }.getType());
        if(userId != null){
          if(myBlockedList == null){
            myBlockedList = Sets.newHashSet();
          }
          myBlockedList.add(userId);
          Pref.save(mActivity, "pref_key_str_my_block_list", new Gson().toJson(myBlockedList));
        }
        if (callback != null) {
          callback.run();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Toast.makeText(mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
        setLoading(false);
      }
    });

    mApp.getRequestQueue().add(postRequest);
  }


  /**
   * Rooms whose leState is 1 first send a language-exchange event through the chat service and
   * leave only when its response arrives. Other rooms leave at once. In both cases the list is
   * rebuilt after the callback.
   */
  private void exitRoom(final ChatRoomV2 room, final Runnable callback) {
    if(room.leState==1){
      // 교환 종료메세지 보내주기.(게스트/호스트 메세지 안보냄 )
      mService.reqLanguageExchangeEvent(room.roomId,mAccount.userId,"3",new ChatService.OnChatResponseListener() {
        @Override
        public String getChatRoomId() {
          return null;
        }

        @Override
        public void onChatResponse(RespBase resp) {
          exitRoomfinal(false, room, new Runnable() {
            @Override
            public void run() {
              if(callback!=null) {
                callback.run();
              }
              setAdapterNormal();
            }
          });
        }
      });


    }else{
      exitRoomfinal(false, room, new Runnable() {
        @Override
        public void run() {
          if(callback!=null) {
            callback.run();
          }
          setAdapterNormal();
        }
      });
    }

  }

  /**
   * Deletes the room's local data before asking the server to leave. The local data is therefore
   * gone even when the leave request reports failure.
   */
  private void exitRoomfinal(final boolean isError, final ChatRoomV2 room, final Runnable callback) {
    if (room == null || room.roomId == null) {
      return;
    }

    deleteChatCorrections(Lists.newArrayList(room.roomId));

    mService.reqLeaveRoom(Lists.newArrayList(room.roomId), new ChatService.OnChatResponseListener() {
      @Override
      public String getChatRoomId() {
        // Unlike the other listeners here, this one reports the room it belongs to.
        return room != null ? room.roomId : null;
      }

      @Override
      public void onChatResponse(final RespBase resp) {
        ((Activity) mActivity).runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The first two non-zero statuses in a row only show a toast, clear the loading state
            // and stop here, without running the callback. From the third on, or whenever isError
            // is set, the exit counts as done and the count starts over.
            if (!isError && mExitTryCount < 2 && !"0".equals(resp.status)) {
              mExitTryCount++;
              Toast.makeText(mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
              setLoading(false);
            } else {
              mExitTryCount = 0;
              // Once a leave counts as done, this saved chat options preference is also removed.
              Pref.remove(mActivity, "pref_key_str_chat_user_options");

              setAdapterNormal();
              if (callback != null) {
                ((Activity) mActivity).runOnUiThread(callback);
              }
            }
          }
        });
      }
    });
  }

  /**
   * Exceptions from either delete are printed and swallowed, so the caller still shows its
   * completion toast.
   */
  private void clearMessages(ChatRoomV2 room) {
    try {
      mChatDb.deleteAllChat(room.roomId, true);
      deleteChatCorrections(Lists.newArrayList(room.roomId));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Logs scroll state changes and otherwise keeps the default scroll behavior.
   */
  RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

    @Override
    public void onScrollStateChanged(RecyclerView view, int scrollState) {
      super.onScrollStateChanged(view, scrollState);
      Log.e("ListView", "onScrollStateChanged");
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
      super.onScrolled(view, dx, dy);
    }
  };

  /**
   * Decides from the local history whether the user may rate the partner. If the user created the
   * room, it needs at least 21 stored messages, with 20 or more from others and at least 1 of the
   * user's own. Otherwise it needs 11 stored messages, with 10 or more from others and 1 of the
   * user's own. Messages with fromId 0 are not counted.
   */
  private boolean isEnoughForSetRating(ChatRoomV2 room) {
    boolean result = false;
    List<ChatMessageV2> list = mChatDb.getAllChatList(room.roomId);
    if (room.creator.equals(mAccount.userId)) {
      if (list == null || list.size() < 21) {
        return result;
      } else {
        int opposite = 0;
        int mine = 0;
        for (ChatMessageV2 chat : list) {
          // fromId 0 entries are skipped, but they still count toward the list-size check above.
          if (chat.fromId == 0) {
            continue;
          }
          if (mAccount.userId.equals(chat.fromId)) {
            mine += 1;
          } else {
            opposite += 1;
          }

          if (opposite >= 20
              && mine >= 1) {
            break;
          }
        }

        if (opposite >= 20
            && mine >= 1) {
          result = true;
        }
      }
    } else {
      // Example: a non-creator with 12 stored messages, 10 from the partner and 2 of their own,
      // passes. With 9 from the partner it does not.
      if (list == null || list.size() < 11) {
        return result;
      } else {
        int opposite = 0;
        int mine = 0;
        for (ChatMessageV2 chat : list) {
          if (chat.fromId == 0) {
            continue;
          }
          if (mAccount.userId.equals(chat.fromId)) {
            mine += 1;
          } else {
            opposite += 1;
          }

          if (opposite >= 10
              && mine >= 1) {
            break;
          }
        }

        if (opposite >= 10
            && mine >= 1) {
          result = true;
        }
      }
    }

    return result;
  }

  /**
   * Shows the membership upsell for backup and restore. The premium button opens
   * MemberShipActivity and closes the dialog, and cancel only closes it.
   */
  private void showSuggestPremiumPopup() {

    final Dialog dialog = new Dialog(mActivity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dlg_suggest_premium);

    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }

      }
    });

    dialog.findViewById(R.id.btn_premium).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        mActivity.startActivity(new Intent(mActivity, MemberShipActivity.class));

        if (dialog != null && dialog.isShowing()) {
          dialog.dismiss();
        }
      }
    });

    if(!dialog.isShowing()){
      dialog.show();
    }

  }


}
