/*
 * Backs a fixed five-row menu of per-user chat actions for one user in one room: tag, whisper,
 * mute, report and block. getView fills each row's title and icon, then refreshCheckbox sets the
 * row's checkbox from the shared ChatUserOptions and installs its click handler. Tag, whisper and
 * mute clicks change the options in place, save them as JSON in preferences, notify the listener
 * and redraw. Report asks for confirmation and then posts to the server. Block posts an add or
 * delete request and only updates the options and notifies the listener once the server answers.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.ChatUserOptions;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUserOptionsAdapter extends BaseAdapter {
    private Activity mActivity;
    private final Long mUserId;
    /**
     * Icons and titles are parallel lists indexed by row position, and their order must match the
     * switch cases in refreshCheckbox (0 tag, 1 whisper, 2 mute, 3 report, 4 block).
     */
    private List<Integer> mDrawables = Lists.newArrayList(R.drawable.ic_tag, R.drawable.ic_whisper, R.drawable.ic_mute, R.drawable.ic_report, R.drawable.ic_block);
    /**
     * Mutated in place by row clicks and block responses, so the listener always receives this
     * same instance.
     */
    private ChatUserOptions mOptions;
    private Gson mGson;
    private OnOptionChangedListener mOnOptionChangedListener;
    private List<Integer> mTitles = Lists.newArrayList(R.string.tag_continue, R.string.whisper_continue, R.string.mute, R.string.report, R.string.block);
    private final String mRoomId;

    public ChatUserOptionsAdapter(Activity activity, String roomId, Long userId, ChatUserOptions options) {
        mActivity = activity;
        mUserId = userId;
        mRoomId = roomId;
        mOptions = options;
        mGson = new Gson();
    }

    public void setOnOptionChangedListener(OnOptionChangedListener onOptionChangedListener) {
        mOnOptionChangedListener = onOptionChangedListener;
    }

    @Override
    public int getCount() {
        // Fixed at five to match the sizes of mTitles and mDrawables; adding a row means extending
        // both lists and the switches.
        return 5;
    }

    @Override
    public Object getItem(int position) {
        // Returns the string resource id as an Integer, not the resolved text.
        return mTitles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.row_chat_user_options, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            // The holder must be stored as the tag here, because refreshCheckbox reads it back
            // from the view rather than taking it as a parameter.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.title.setText(mTitles.get(position));
        holder.title.setCompoundDrawablesWithIntrinsicBounds(mDrawables.get(position), 0, 0, 0);
        // Runs on every bind, including recycled views, so checkbox state and the click handler
        // always match the current position.
        refreshCheckbox(position, convertView);
        return convertView;
    }

    private void refreshCheckbox(final int position, View convertView) {
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        // mUserId.equals is called directly, so a null user id would throw here; a null tagUser or
        // whisperUser simply leaves the box unchecked.
        switch (position) {
            case 0:
                holder.checkBox.setChecked(mUserId.equals(mOptions.tagUser));
                break;
            case 1:
                holder.checkBox.setChecked(mUserId.equals(mOptions.whisperUser));
                break;
            case 2:
                holder.checkBox.setChecked(mOptions.muteUsers.contains(mUserId));
                break;
            case 4:
                holder.checkBox.setChecked(mOptions.blockUsers.contains(mUserId));
                break;
        }
        // The report row has no checked state of its own, so its checkbox is hidden rather than
        // reset.
        holder.checkBox.setVisibility(position == 3 ? View.GONE : View.VISIBLE);
        // The listener is replaced on each bind so the captured position and holder belong to the
        // row now shown.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag, whisper and mute are cleared before a tag, whisper or mute option is applied
                if (position < 3) {
                    // Clearing before the toggle keeps tag, whisper and mute mutually exclusive.
                    // With the user tagged, clicking whisper nulls tagUser and then sets
                    // whisperUser. Clicking tag again nulls tagUser and toggles its box off, so
                    // the user ends up untagged.
                    mOptions.tagUser = null;
                    mOptions.whisperUser = null;
                    if (mOptions.muteUsers.contains(mUserId)) mOptions.muteUsers.remove(mUserId);
                }
                switch (position) {
                    case 0:
                        // The new state comes from the checkbox's visual state, which was set from
                        // mOptions in the last bind, so toggling flips what the user saw.
                        holder.checkBox.toggle();
                        if (holder.checkBox.isChecked()) mOptions.tagUser = mUserId;
                        break;
                    case 1:
                        holder.checkBox.toggle();
                        if (holder.checkBox.isChecked()) mOptions.whisperUser = mUserId;
                        break;
                    case 2:
                        holder.checkBox.toggle();
                        if (holder.checkBox.isChecked()) mOptions.muteUsers.add(mUserId);
                        break;
                    case 3:
                        askReportUser(mUserId, holder);
                        // Report and block return here, so tag, whisper and mute are left as they
                        // were and nothing is saved or passed to the listener on this path.
                        return;
                    case 4:
                        blockUser(mUserId, holder);
                        return;
                }
                // The whole options object is written under one preference key before the listener
                // runs, so a listener that reads preferences sees the new state.
                Pref.save(mActivity, "pref_key_str_chat_user_options", mGson.toJson(mOptions));
                if (mOnOptionChangedListener != null) {
                    mOnOptionChangedListener.optionChanged(mOptions);
                }
                // Redraws every row so checkboxes cleared above, such as a previous tag when
                // whisper is chosen, show as unchecked.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The report is sent only after the positive button; cancel dismisses the dialog without any
     * request.
     */
    private void askReportUser(final Long userId, final ViewHolder holder) {
        TalkDialog.Builder builder = new TalkDialog.Builder(mActivity);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.format_ask_report_user);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reportUser(userId, holder);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void reportUser(final Long userId, final ViewHolder holder) {
        // The spinner stays visible until either the success or error callback hides it.
        holder.progress.setVisibility(View.VISIBLE);
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("userId", userId);
            requestJson.put("roomId", mRoomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AutoLoginRequest request = new AutoLoginRequest(mActivity, Request.Method.POST, "https://lb.chatservice.example:9002/ch/accuse/add", requestJson.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                holder.progress.setVisibility(View.GONE);
                // The response body is compared case-insensitively with "true" to mean a new
                // report; any other body is shown as already reported.
                if ("true".equalsIgnoreCase(response)) {
                    Toast.makeText(mActivity, R.string.report_success_chat, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mActivity, R.string.already_reported, Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                holder.progress.setVisibility(View.GONE);
                Toast.makeText(mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        ((TalkApp) mActivity.getApplication()).getRequestQueue().add(request);
    }

    private void blockUser(final Long userId, final ViewHolder holder) {
        // The checkbox is hidden while the request runs, but its checked state is still read below
        // to choose the request.
        holder.checkBox.setVisibility(View.GONE);
        holder.progress.setVisibility(View.VISIBLE);

        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("userId", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A checked box means the user is currently blocked, so the delete endpoint is used to
        // unblock; otherwise the add endpoint is used.
        AutoLoginRequest request = new AutoLoginRequest(mActivity, Request.Method.POST, holder.checkBox.isChecked() ? "https://lb.chatservice.example:9002/fs/block/delete" : "https://lb.chatservice.example:9002/fs/block/add", requestJson.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
                // The box is toggled only after the server succeeds, and blockUsers is then
                // updated to match the new state.
                holder.checkBox.toggle();
                if (holder.checkBox.isChecked()) {
                    mOptions.blockUsers.add(userId);
                } else {
                    mOptions.blockUsers.remove(userId);
                }
                if (mOnOptionChangedListener != null) {
                    mOnOptionChangedListener.optionChanged(mOptions);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the checkbox is shown again unchanged, so the block state is left as
                // it was.
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
                Toast.makeText(mActivity, R.string.network_unstable, Toast.LENGTH_SHORT).show();
            }
        });
        ((TalkApp) mActivity.getApplication()).getRequestQueue().add(request);
    }

    /**
     * Called with the shared options instance after a tag, whisper or mute change is saved, and
     * after a successful block or unblock.
     */
    public interface OnOptionChangedListener {
        void optionChanged(ChatUserOptions options);
    }

    /**
     * Caches the row's views and is stored as the row view's tag so recycled rows skip
     * findViewById.
     */
    private static class ViewHolder {
        public ProgressBar progress;
        public CheckBox checkBox;
        public TextView title;
    }
}
