package com.velvonia.app.mgf.chat;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.adapter.EmailAdapter;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.ChatMessageV2;
import com.velvonia.app.mgf.data.ChatRoomV2;
import com.velvonia.app.mgf.data.EmailList;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Sends the whole conversation of the room in "room" as the text of an e-mail. The address is
 * typed in or taken from the account's own address in the list; the mail app does the sending.
 */
public class EmailSenderActivity extends TalkActionBarActivity implements View.OnClickListener {

    private ChatRoomV2 mRoom;
    private Account mAccount;
    private EditText mEdtAddress;
    private EmailAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_email_sender);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        mRoom = new Gson().fromJson(getIntent().getStringExtra("room"), ChatRoomV2.class);
        if (mRoom == null || mRoom.roomId == null) {
            Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mAccount = Account.getSavedAccount(this);

        mEdtAddress = (EditText) findViewById(R.id.chat_email_address);
        findViewById(R.id.chat_email_send).setOnClickListener(this);

        ArrayList<EmailList> emails = new ArrayList<>();
        if (!TextUtils.isEmpty(mAccount.email)) {
            EmailList own = new EmailList();
            own.userId = mAccount.userId;
            own.email = mAccount.email;
            own.snsType = mAccount.snsType != null ? mAccount.snsType : Account.ACCOUNT_TYPE_ANYGRAM;
            own.regDtm = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            emails.add(own);
            mEdtAddress.setText(mAccount.email);
        }
        mAdapter = new EmailAdapter(this);
        mAdapter.setItems(emails);
        ListView listView = (ListView) findViewById(R.id.chat_email_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mEdtAddress.setText(((EmailList) mAdapter.getItem(position)).email);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.chat_email_title);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.chat_email_send) {
            return;
        }
        final String address = mEdtAddress.getText().toString().trim();
        if (address.isEmpty()) {
            Toast.makeText(this, R.string.empty_email, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
            Toast.makeText(this, R.string.invalid_email_type, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.chat_email_subject, mRoom.title != null ? mRoom.title : ""));
        intent.putExtra(Intent.EXTRA_TEXT, buildConversation());
        try {
            startActivity(intent);
            finish();
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.not_found_processable_activity, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One line per message: "date time name: text". Photos and voice messages are given by their
     * URL, stickers by name; event lines (sender 0) are kept without a name.
     */
    private String buildConversation() {
        ChatDbV2.initializeInstance(new ChatHelper(this), this);
        ChatDbV2 chatDb = ChatDbV2.getInstance();
        chatDb.openDatabase();
        List<ChatMessageV2> messages;
        try {
            messages = chatDb.getAllChatList(mRoom.roomId);
        } finally {
            chatDb.closeDatabase();
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        StringBuilder sb = new StringBuilder();
        for (ChatMessageV2 m : messages) {
            sb.append(format.format(new Date(m.date != null ? m.date : 0L))).append(' ');
            if (m.fromId != null && m.fromId != 0L) {
                sb.append(mAccount.userId.equals(m.fromId) ? mAccount.name : m.fromName).append(": ");
            }
            if (!TextUtils.isEmpty(m.sticker)) {
                sb.append('(').append(getString(R.string.sticker)).append(')');
            } else if (ChatRoomV2.TYPE_IMAGE.equals(m.type)) {
                sb.append('(').append(getString(R.string.photo)).append(") ").append(m.imageUrl);
            } else if (ChatRoomV2.TYPE_AUDIO.equals(m.type)) {
                sb.append('(').append(getString(R.string.audio)).append(' ').append(m.duration).append(") ").append(m.imageUrl);
            }
            String text = Emoticons.removeEmoticons(m.message, this);
            if (!TextUtils.isEmpty(text)) {
                sb.append(text);
            }
            if (!TextUtils.isEmpty(m.messageTrans)) {
                sb.append(" (").append(m.messageTrans).append(')');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
