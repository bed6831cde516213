/*
 * Lets the user pick contacts from a searchable, multi-check list and send them invites through
 * SnsRequestActivity. Tapping the contacts button, which also happens once when the view is built,
 * checks the accounts permission, then fetches the friend list as JSON and loads it into
 * InviteAdapter. Chosen ids live in mSelectedItems rather than in the ListView, and each item
 * click, select-all or filter result re-applies them to the rows and updates the send button.
 * Sending asks for the SMS permission first and then invites the selected accounts from the full,
 * unfiltered list.
 */
package com.velvonia.app.mgf.friend;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.MainActivity;
import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.adapter.InviteAdapter;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.sns.SnsRequestActivity;
import com.velvonia.app.mgf.util.Points;
import com.velvonia.app.mgf.util.permission.PermissionChecker;
import com.velvonia.app.mgf.util.tedpermission.PermissionListener;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Invite sns fragment.
 */
public class InviteFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context mContext;
    /**
     * Ids of chosen accounts, kept apart from the ListView's check state so choices survive search
     * filtering; refreshCheckedListState copies them back onto the visible rows by account.userId.
     */
    private HashSet<Long> mSelectedItems = Sets.newHashSet();
    /**
     * Type code passed to SnsRequestActivity for both fetching and inviting; set in handleTab
     * before the friend list is requested.
     */
    private String mCurrentSnsType;

    private Button mContact;
    private Button mSelectAll;
    private Button mSendInvite;

    private ListView mList;
    private EditText mSearch;
    private InviteAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite, null);
        mContact = (Button) view.findViewById(R.id.btn_contacts);
        mSelectAll = (Button) view.findViewById(R.id.select_all);
        mSendInvite = (Button) view.findViewById(R.id.send_invite);
        mSearch = (EditText) view.findViewById(R.id.edt_search);
        // Each keystroke filters the adapter; once results are published, the listener below
        // re-applies the check marks, since row positions shift under a filter.
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(charSequence);
                }
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });

		TextView info = (TextView) view.findViewById(R.id.point_info);
		// mContext is already set here because onAttach runs before onCreateView.
		info.setText(mContext.getString(R.string.invite_info,
				String.valueOf(Points.getRecommendFriend(getActivity()))));

        mContact.setOnClickListener(this);
        mSelectAll.setOnClickListener(this);
        mSendInvite.setOnClickListener(this);

        mList = (ListView) view.findViewById(R.id.list);
        mList.setOnItemClickListener(this);
        mAdapter = new InviteAdapter(getActivity());
        mAdapter.setOnFilterResultPublished(new InviteAdapter.OnFilterResultPublished() {
            @Override
            public void onFilterResultPublished() {
                refreshCheckedListState();
            }
        });
        mList.setAdapter(mAdapter);
        mList.setTextFilterEnabled(true);

        // Loads the contact list as soon as the view is built, through the same permission path as
        // a tap.
        onClick(mContact);

        return view;
    }

    /**
     * Only the contacts button takes part in tab selection, so this clears it and then marks the
     * given view.
     */
    private void setTabSelect(View tab) {
        mContact.setSelected(false);
        tab.setSelected(true);
    }

    @Override
    public void onClick(final View view) {
        // Every click first asks for the accounts permission; only its grant callback runs
        // handleTab, which ignores any view other than the contacts button. The other two buttons
        // are handled in the switch below without waiting for that result.
        PermissionChecker permissionChecker = PermissionChecker.getInstance();
        permissionChecker.setPermissions(Manifest.permission.GET_ACCOUNTS);
        permissionChecker.setMessage(getString(R.string.permission_denied_read_contacts));
        permissionChecker.setListener(new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Log.d("Permission", "onPermissionGranted");
                if (handleTab(view)) {
                    return;
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Log.d("Permission", "onPermissionDenied, list=" + deniedPermissions.toString());
            }
        });
        permissionChecker.checkPermissions(mContext);

        switch (view.getId()) {
            case R.id.select_all:
                toggleSelectAll();
                break;
            case R.id.send_invite:
                // Sending needs a second, separate permission request; invites go out only from
                // its grant callback.
                permissionChecker = PermissionChecker.getInstance();
                permissionChecker.setPermissions(Manifest.permission.SEND_SMS);
                permissionChecker.setMessage(getString(R.string.permission_denied_phone_send_sms));
                permissionChecker.setListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        Log.d("Permission", "onPermissionGranted");
                        inviteSelected();
                    }

                    @Override
                    public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                        Log.d("Permission", "onPermissionDenied, list=" + deniedPermissions.toString());
                    }

                });
                permissionChecker.checkPermissions(mContext);
                break;
            default:
        }
    }

    /**
     * Returns false for any view but the contacts button. For contacts it clears the search, the
     * selection and the button label, then requests the friend list; a RESULT_OK reply is parsed
     * from JSON into accounts (a null reply gives an empty list) and replaces the adapter data,
     * and any other result empties it.
     */
    private boolean handleTab(View tab) {
        if (!tab.equals(mContact)) {
            return false;
        }
        setTabSelect(tab);

        mSearch.setText("");
        mSelectedItems.clear();
        refreshInviteButton();
        String snsType = null;
        switch (tab.getId()) {
            case R.id.btn_contacts:
                snsType = "A";
                break;
        }
        if (snsType == null) {
            throw new IllegalArgumentException("");
        }
        mCurrentSnsType = snsType;
        SnsRequestActivity.getFriends(getActivity(), snsType, new SnsRequestActivity.OnSnsResponseListener() {
            @Override
            public void onSnsResponse(String snsType, int requestCode, int resultCode, String response) {
                if (resultCode == Activity.RESULT_OK) {
                    List<Account> list = response == null ? Lists.<Account>newArrayList() : new Gson().fromJson(response, new TypeToken<List<Account>>(){}.getType());
                    // Old check marks belong to the previous list's positions, so they are cleared
                    // before the new data goes in.
                    mList.clearChoices();
                    mAdapter.setList(list);
                    mList.setSelection(0);
                } else {
                    mAdapter.setList(new ArrayList<Account>());
                }
            }
        });
        return true;
    }

    /**
     * Treats the list as fully selected when the count of checked ids equals the row count.
     * Example: 3 visible rows with 2 checked, so all 3 become checked and their ids join
     * mSelectedItems; with 3 of 3 checked, all are unchecked and removed. Only visible rows are
     * touched, so choices hidden by the search stay as they were.
     */
    private void toggleSelectAll() {
        long[] checkedIds = mList.getCheckedItemIds();
        int size = mList.getCount();
        boolean selectedAll = checkedIds.length == size;
        if (selectedAll) {
            for (int i = 0; i < size; ++i) {
                mList.setItemChecked(i, false);
                mSelectedItems.remove(mList.getItemIdAtPosition(i));
            }
        } else {
            for (int i = 0; i < size; ++i) {
                mList.setItemChecked(i, true);
                mSelectedItems.add(mList.getItemIdAtPosition(i));
            }
        }
        refreshCheckedListState();
        refreshInviteButton();
    }

    /**
     * Example: 3 selected ids give an enabled button reading invite_x_friends formatted with 3;
     * none selected disables it and shows the recommend label.
     */
    private void refreshInviteButton() {
        if (mSelectedItems.isEmpty()) {
            mSendInvite.setEnabled(false);
            mSendInvite.setText(R.string.recommend);
        } else {
            mSendInvite.setEnabled(true);
            mSendInvite.setText(mContext.getString(R.string.invite_x_friends, mSelectedItems.size()));
        }
    }

    /**
     * Rows are matched by account.userId while onItemClick stores the adapter row id, so the two
     * must be equal for a clicked row to stay checked.
     */
    private void refreshCheckedListState() {
        int size = mList.getCount();
        for (int i = 0; i < size; ++i) {
            Account account = (Account) mList.getItemAtPosition(i);
            mList.setItemChecked(i, mSelectedItems.contains(account.userId));
        }
    }

    /**
     * Toggles the row's id in the set, then redraws all check marks from the set, overriding the
     * ListView's own toggle.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        if (mSelectedItems.contains(id)) {
            mSelectedItems.remove(id);
        } else {
            mSelectedItems.add(id);
        }
        refreshCheckedListState();
        refreshInviteButton();
    }

    /**
     * Walks the unfiltered list, so selected accounts hidden by the current search are still
     * invited.
     */
    private void inviteSelected() {
		List<Account> list = new ArrayList<Account>();
		for (Account account : mAdapter.getUnfilteredList()) {
			if (mSelectedItems.contains(account.userId)) {
				list.add(account);
			}
		}
        // For type "F", more than 50 chosen accounts sends nothing and shows a toast; exactly 50
        // is allowed.
        if (mCurrentSnsType.equals("F") && list.size() > 50) {
            Toast.makeText(getActivity(), R.string.facebook_invite_limit, Toast.LENGTH_SHORT).show();
            return;
        }
        SnsRequestActivity.inviteFriends(getActivity(), mCurrentSnsType, list, new SnsRequestActivity.OnSnsResponseListener() {
            @Override
            public void onSnsResponse(String snsType, int requestCode, int resultCode, String response) {
                // The reply may arrive after the fragment has left its activity; then no toast is
                // shown.
                if (getActivity() != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        Toast.makeText(getActivity(), R.string.invite_success, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), R.string.invite_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // Tells MainActivity which section is showing, using the recommend label.
        if (mContext instanceof MainActivity) {
            ((MainActivity) mContext).onSectionAttached(mContext.getString(R.string.recommend));
        }
    }

}
