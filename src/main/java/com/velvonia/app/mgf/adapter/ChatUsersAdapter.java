/*
 * Shows the members of one chat room as a list, one row per user id, each with a photo, name, age,
 * flag and tag, whisper, mute, report and block buttons. getView binds a recycled row and fetches
 * user details on a worker pool, posting them to the UI thread only if the row still shows that
 * user. Every button click goes to the adapter's own onClick, which changes the shared
 * ChatUserOptions, redraws the list and saves the options as JSON. Report, block and the row's
 * story link make POST requests through the app's request queue. Block results also update a
 * stored block list that the block button's state is read from.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.chat.manager.ChatService;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatUser;
import com.velvonia.app.mgf.data.ChatUserOptions;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.DateUtil;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.common.internal.Sets;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One adapter instance is the click listener for every button in every row; the button's tags tell
 * it which user and which row were clicked.
 */
public class ChatUsersAdapter extends BaseAdapter implements View.OnClickListener {

    private Account mAccount;
    private final String mRoomId;
    private Activity mActivity;
    private List<Long> mUserIds;
    private ChatUserOptions mOptions;
    private ImageLoader mImageLoader;
    /**
     * Key for a second tag on each button that holds the row's ViewHolder, while the plain tag
     * holds the user id.
     */
    private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
    private ExitClickListener mExitListener;
    /**
     * Six worker threads run the user info lookups started in setUserName; destroy shuts them
     * down.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(6);
    /**
     * User ids whose block or unblock request has not finished yet. setOption disables the block
     * button for these ids, so the button stays disabled even if the row is recycled and rebound.
     */
    private final Set<Long> mPendingBlocks = Sets.newHashSet();
    
    public interface ExitClickListener {
        public void exitClicked();
    }
    
    public ChatUsersAdapter(Activity activity, String roomId, List<Long> userIds, ChatUserOptions options) {
        mActivity = activity;
        mRoomId = roomId;
        // The list is copied, so the reorder below leaves the caller's list unchanged.
        mUserIds = Lists.newArrayList(userIds);
        mOptions = options;
        
        mImageLoader = ((TalkApp)activity.getApplication()).getImageLoader();
        mAccount= Account.getSavedAccount(activity);
        // the signed-in user is always listed first
        mUserIds.remove(mAccount.userId);
        // Because the id is a Long, remove(Object) is used and drops only the first match. For
        // example, [5, 9, 3] with account 9 becomes [9, 5, 3]. If the account is not in the list,
        // it is still inserted and the count grows by one.
        mUserIds.add(0, mAccount.userId);
    }
    
    public void setExitListener(ExitClickListener listener) {
        mExitListener = listener;
    }
    
    @Override
    public int getCount() {
        return mUserIds.size();
    }

    @Override
    public Object getItem(int position) {
        return mUserIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The user id itself serves as the row id.
        return mUserIds.get(position);
    }
    
    /**
     * After shutdown, queued lookups still finish, but the pool accepts no new tasks, so getView
     * must not run after this.
     */
    public void destroy() {
        mExecutorService.shutdown();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        if (convertView == null) {
            // The view holder is created only for a freshly inflated row; a recycled row reuses
            // the one stored in its tag.
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.row_chat_user, null);
            holder = new ViewHolder();
            holder.profileImage = (NetworkImageView) convertView.findViewById(R.id.image);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.opt = (TextView) convertView.findViewById(R.id.opt);
            holder.age = (TextView) convertView.findViewById(R.id.age);
            holder.textOptions = (TextView) convertView.findViewById(R.id.text_options);
            holder.btnTag = (Button) convertView.findViewById(R.id.btn_tag);
            holder.btnWhisper = (Button) convertView.findViewById(R.id.btn_whisper);
            holder.btnMute = (Button) convertView.findViewById(R.id.btn_mute);
            holder.btnReport = (Button) convertView.findViewById(R.id.btn_report);
            holder.btnBlock = (Button) convertView.findViewById(R.id.btn_block);
            holder.optionBox = convertView.findViewById(R.id.option_box);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final Long userId = mUserIds.get(position);
        // The signed-in user's own row hides the option buttons.
        holder.optionBox.setVisibility(mAccount.userId.equals(userId) ? View.GONE : View.VISIBLE);
        // Listeners and both tags are set again on every bind, because a recycled row's buttons
        // still carry the previous user's id.
        holder.btnTag.setOnClickListener(this);
        holder.btnWhisper.setOnClickListener(this);
        holder.btnMute.setOnClickListener(this);
        holder.btnReport.setOnClickListener(this);
        holder.btnBlock.setOnClickListener(this);
        
        holder.btnTag.setTag(userId);
        holder.btnWhisper.setTag(userId);
        holder.btnMute.setTag(userId);
        holder.btnReport.setTag(userId);
        holder.btnBlock.setTag(userId);
        
        holder.btnBlock.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.btnTag.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.btnWhisper.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.btnMute.setTag(TAG_KEY_VIEW_HOLDER, holder);
        holder.btnReport.setTag(TAG_KEY_VIEW_HOLDER, holder);
        
        setLinkUserStory(userId, convertView);
        setProfileImage(userId, holder);
        setUserName(userId, holder);
        setOption(userId, holder);
        setOptionsText(userId, holder);
        
        return convertView;
    }
    
    /**
     * The block button's selected state comes from the stored block list, not from
     * mOptions.blockUsers, which only setOptionsText reads.
     */
    private void setOption(Long userId, ViewHolder holder) {
        holder.btnTag.setSelected(userId.equals(mOptions.tagUser));
        holder.btnWhisper.setSelected(userId.equals(mOptions.whisperUser));
        holder.btnMute.setSelected(mOptions.muteUsers.contains(userId));
        holder.btnBlock.setSelected(isBlockedUser(mActivity, userId));
        holder.btnBlock.setEnabled(!mPendingBlocks.contains(userId));
    }

    private void setProfileImage(Long userId, ViewHolder holder) {
        holder.profileImage.setDefaultImageResId(R.drawable.ic_profile_default);
        // The address is built from the user id. The default drawable shows until the thumbnail
        // loads.
        holder.profileImage.setImageUrl(String.format("https://cdn.talkhost.example/userProfile/%s/photo_thumb", userId),
                mImageLoader);
    }
    
    private void setUserName(final Long userId, final ViewHolder holder) {
        // The name view's tag records which user the row is bound to now. The async lookup below
        // compares against it.
        holder.name.setTag(userId);
        // The texts are cleared first so a recycled row does not briefly show the previous user's
        // name and age.
        holder.name.setText("");
        holder.opt.setText("");
        holder.age.setText("");
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                final ChatUser user = ChatService.getUserInfo(mActivity, userId);
                // This first check skips posting to the UI thread when the row has already been
                // rebound.
                final Long current = (Long) holder.name.getTag();
                // the row may have been recycled for another user meanwhile
                if (!userId.equals(current)) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The tag is checked again on the UI thread, because the row can be
                        // rebound between the post and this run. A null user leaves the row blank.
                        if (null == user || !userId.equals(holder.name.getTag()))
                            return;

                        holder.name.setText(user.name);
                        holder.opt.setText(String.format("@%s", user.name));

                        if (null != user.birthday) {
                            holder.age.setText(DateUtil.getAge(user.birthday));
                        }

                        if (null != user.nation) {
                            // The flag is looked up as a drawable named after the lowercased
                            // nation code, for example "KR" becomes "kr". Locale.ROOT keeps the
                            // lowercasing independent of the device language. An unknown name
                            // gives id 0, which shows no left drawable.
                            holder.name.setCompoundDrawablesWithIntrinsicBounds(
                                    mActivity.getResources().getIdentifier(user.nation.toLowerCase(Locale.ROOT),
                                            "drawable", mActivity.getPackageName()), 0, 0, 0);
                        } else {
                            holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    }
                });
            }
        });
    }
    
    /**
     * A row tap first asks the server whether the tapped user has blocked the signed-in user. If
     * so, nothing happens. Otherwise, or if the request fails, the user's story screen opens.
     */
    private void setLinkUserStory(final Long userId, View row) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBlockForMe(userId, new Runnable() {
                    @Override
                    public void run() {
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(mActivity, UserStoryActivity.class);
                        intent.putExtra("userId", userId);
                        intent.putExtra("finish_if_chat_clicked", true);
                        mActivity.startActivity(intent);
                    }
                });
            }
        });
    }
    
    private static class ViewHolder {
        public TextView name;
        public TextView opt;
        public TextView age;
        public TextView textOptions;
        public NetworkImageView profileImage;
        public Button btnTag;
        public Button btnWhisper;
        public Button btnMute;
        public Button btnReport;
        public Button btnBlock;
        public View optionBox;

    }

    @Override
    public void onClick(View v) {
        // The plain tag holds the user's Long id, set in getView.
        final Long userId = Long.parseLong(v.getTag().toString());
        ViewHolder holder = (ViewHolder) v.getTag(TAG_KEY_VIEW_HOLDER);

        switch (v.getId()) {
            case R.id.btn_tag: {
                // Tag and whisper each hold a single user, so selecting one row replaces the
                // previous choice. notifyDataSetChanged then redraws the other rows so their
                // buttons lose the selection.
                if (holder.btnTag.isSelected()) {
                    mOptions.tagUser = null;
                    holder.btnTag.setSelected(false);
                } else {
                    mOptions.tagUser = userId;
                    holder.btnTag.setSelected(true);
                }
                notifyDataSetChanged();
                // Both the tag and whisper toggles notify the exit listener; mute does not.
                if (null != mExitListener) {
                    mExitListener.exitClicked();
                }
                break;
            }
            case R.id.btn_whisper: {
                if (holder.btnWhisper.isSelected()) {
                    mOptions.whisperUser = null;
                    holder.btnWhisper.setSelected(false);
                } else {
                    mOptions.whisperUser = userId;
                    holder.btnWhisper.setSelected(true);
                }
                notifyDataSetChanged();
                if (null != mExitListener) {
                    mExitListener.exitClicked();
                }
                break;
            }
            case R.id.btn_mute: {
                // Mute keeps a set, so several users can be muted at once.
                if (holder.btnMute.isSelected()) {
                    mOptions.muteUsers.remove(userId);
                    holder.btnMute.setSelected(false);
                } else {
                    mOptions.muteUsers.add(userId);
                    holder.btnMute.setSelected(true);
                }
                notifyDataSetChanged();
                break;
            }
            case R.id.btn_report: {
                askReportUser(userId);
                break;
            }
            case R.id.btn_block: {
                blockUser(userId, holder);
                break;
            }
        }
        
        // Options are saved after every click, including report and block. For block, this save
        // happens before the server answers, and the response handler saves again.
        Pref.save(mActivity, "pref_key_str_chat_user_options", new Gson().toJson(mOptions));
    }
    
    /**
     * The report request is sent only after the user confirms with OK; cancel just closes the
     * dialog.
     */
    private void askReportUser(final Long userId) {
        TalkDialog.Builder builder = new TalkDialog.Builder(mActivity);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.format_ask_report_user);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportUser(userId);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
    
    /**
     * Sends the reported user and this room. A body of "true" (any case) counts as success; any
     * other body is treated as already reported.
     */
    private void reportUser(Long userId) {
        final String url = "https://api.talkhost.example:9002/ch/accuse/add";

        JSONObject param = new JSONObject();
        try {
            param.put("userId", userId);
            param.put("roomId", mRoomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mActivity, Method.POST, 
                url, param.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if ("true".equalsIgnoreCase(response)) {
                    Toast.makeText(mActivity, 
                            R.string.report_success_chat,
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mActivity,
                            R.string.already_reported, Toast.LENGTH_LONG).show();
                }
                // notifyDataSetChanged redraws the list; report itself changes no stored options.
                notifyDataSetChanged();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });

        ((TalkApp) mActivity.getApplication()).getRequestQueue().add(request);
    }
    
    /**
     * Exactly one of the two callbacks is chosen from the server's answer. On a network error,
     * noBlockCallback runs.
     */
    private void checkBlockForMe(Long userId, final Runnable blockFormeCallback,
            final Runnable noBlockCallback) {
        final String url = "https://api.talkhost.example:9002/fs/block/list/userid";

        JSONObject param = new JSONObject();
        try {
            param.put("userId", userId);
        } catch (JSONException e) {
            if (noBlockCallback != null) {
                noBlockCallback.run();
            }
            e.printStackTrace();
        }

        AutoLoginRequest request = new AutoLoginRequest(mActivity, Method.POST, 
                url, param.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // the response lists the users that have blocked the given user
                Type type = new TypeToken<Set<Long>>() {}.getType();
                Set<Long> userIds = new Gson().fromJson(response, type);
                // Only the signed-in user's membership in the returned set matters.
                if (userIds.contains(mAccount.userId)) {
                    if (null != blockFormeCallback) {
                        blockFormeCallback.run();
                    }
                } else {
                    if (null!= noBlockCallback) {
                        noBlockCallback.run();
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != noBlockCallback) {
                    noBlockCallback.run();
                }
                error.printStackTrace();
            }
        });

        ((TalkApp) mActivity.getApplication()).getRequestQueue().add(request);
    }
    
    /**
     * Toggles a block on the server. The button is disabled and the id is marked pending until
     * either listener runs, which stops a second request for the same user.
     */
    private void blockUser(final Long userId, final ViewHolder holder) {
        holder.btnBlock.setEnabled(false);
        mPendingBlocks.add(userId);

        JSONObject param = new JSONObject();
        try {
            param.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The selected state picks delete or add. The response handler uses that same state
        // to decide which way to update local data.
        final boolean wasBlocked = holder.btnBlock.isSelected();
        final String url = wasBlocked
                ? "https://api.talkhost.example:9002/fs/block/delete" 
                : "https://api.talkhost.example:9002/fs/block/add";

        AutoLoginRequest request = new AutoLoginRequest(mActivity, Method.POST, url,
                param.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Type type = new TypeToken<Set<Long>>() {}.getType();
                // If no block list has been stored yet, the parse yields null, and an empty set is
                // used instead.
                String strBlockUserIds = (String) Pref.load(mActivity, "pref_key_str_my_block_list", null);
                Set<Long> blockUserIds = new Gson().fromJson(strBlockUserIds, type);
                if (blockUserIds == null) {
                    blockUserIds = Sets.newHashSet();
                }

                // wasBlocked was captured when the request was sent, so the update goes the same
                // way as the request even if the button changed meanwhile.
                if (wasBlocked) {
                    mOptions.blockUsers.remove(userId);
                    holder.btnBlock.setSelected(false);
                    blockUserIds.remove(userId);
                } else {
                    mOptions.blockUsers.add(userId);
                    holder.btnBlock.setSelected(true);
                    blockUserIds.add(userId);
                }
                
                // The stored block list feeds isBlockedUser and so the button state; the options
                // feed the text under the name.
                Pref.save(mActivity, "pref_key_str_my_block_list", new Gson().toJson(blockUserIds));
                Pref.save(mActivity, "pref_key_str_chat_user_options", new Gson().toJson(mOptions));

                // Removing the id before redrawing lets setOption enable the button again.
                mPendingBlocks.remove(userId);
                notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure, nothing local changes. Clearing the pending id and redrawing only
                // re-enables the button.
                mPendingBlocks.remove(userId);
                notifyDataSetChanged();
                Toast.makeText(mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });

        ((TalkApp) mActivity.getApplication()).getRequestQueue().add(request);
    }
    
    /**
     * Builds one line per active option for this user, in the order tag, whisper, mute, block.
     * Only the block line gets no line break after it.
     */
    private void setOptionsText(Long userId, ViewHolder holder) {
        StringBuilder optionsBuffer = new StringBuilder();

        if (userId.equals(mOptions.tagUser)) {
            optionsBuffer.append(mActivity.getString(R.string.tag_continue)).append("\n");
        }
        if (userId.equals(mOptions.whisperUser)) {
            optionsBuffer.append(mActivity.getString(R.string.whisper_continue)).append("\n");
        }
        if (mOptions.muteUsers.contains(userId)) {
            optionsBuffer.append(mActivity.getString(R.string.mute)).append("\n");
        }
        if (mOptions.blockUsers.contains(userId)) {
            optionsBuffer.append(mActivity.getString(R.string.block));
        }

        // drop a trailing line break
        String options = optionsBuffer.toString();
        // The condition is true only when the last character is a line break. For example, tag
        // plus mute gives "tag\nmute\n", trimmed to "tag\nmute". Anything ending in the block line
        // is left as is.
        if (optionsBuffer.length() > 0 && optionsBuffer.length() - 1 <= optionsBuffer.lastIndexOf("\n")) {
            options = optionsBuffer.substring(0, optionsBuffer.length() - 1);
        }

        holder.textOptions.setText(options);
    }
    
    /**
     * Reads and parses the stored block list on every call. A missing or null list means the user
     * is not blocked.
     */
    private static boolean isBlockedUser(Context context, Long userId) {
        String strBlockUserIds = (String) Pref.load(context, "pref_key_str_my_block_list", null);
        if (strBlockUserIds == null) {
            return false;
        }

        Type type = new TypeToken<Set<Long>>() {}.getType();
        Set<Long> userIds = new Gson().fromJson(strBlockUserIds, type);
        return userIds != null && userIds.contains(userId);
    }
}
