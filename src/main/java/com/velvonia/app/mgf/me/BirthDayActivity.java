/*
 * Shows two lists of friends' birthdays: today's list, loaded from a single request, and an
 * upcoming list that loads more entries as the user scrolls near its end. onCreate connects both
 * ListViews to BirthDayAdapters, starts both requests and opens a friend's story page when an item
 * is tapped. mCurrentPage is the shared page counter: the adapter's near-end callback increments
 * it before requesting, and a failed later page decrements it again. Each list has its own spinner
 * and empty-text view, switched by its own setLoading and setEmptyInfoText pair.
 */
package com.velvonia.app.mgf.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkActionBarActivity;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.adapter.BaseLazyLoadAdapter;
import com.velvonia.app.mgf.adapter.BirthDayAdapter;
import com.velvonia.app.mgf.adapter.MyGiftAdapter;
import com.velvonia.app.mgf.data.BirthDaySummary;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class BirthDayActivity extends TalkActionBarActivity
  implements MyGiftAdapter.OnPhotoItemClickListener, View.OnClickListener
{
  private static final String URL_BIRTHDAY = "https://lb.photoshare.example:9002/mypage/friend/birthday/list";
  private static final String URL_BIRTHDAY_TODAY = "https://lb.photoshare.example:9002/mypage/friend/birthday/today/list";
  private BirthDayAdapter mAdapter;
  private TalkApp mApp;
  /**
   * The index of the most recently requested upcoming page; page 0 is the first.
   */
  private int mCurrentPage = 0;
  /**
   * A footer spinner under the upcoming list, shown while a further page loads and hidden by that
   * request's callback.
   */
  private ProgressBar mFooterProgressBar;
  private TextView mInfoTextView;
  private ListView mListView;
  private ProgressBar mProgress;
  private BirthDayAdapter mTodayAdapter;
  private TextView mTodayInfoTextView;
  private ListView mTodayListView;
  private ProgressBar mTodayProgress;

  /**
   * Empty hides the list and shows the message; the text is set on every call, even when it stays
   * hidden.
   */
  private void setEmptyInfoText(boolean empty)
  {
    this.mInfoTextView.setVisibility(empty ? View.VISIBLE : View.GONE);
    this.mListView.setVisibility(empty ? View.GONE : View.VISIBLE);

    this.mInfoTextView.setText(R.string.empty_birthday_friend);
  }

  private void setEmptyInfoTextToday(boolean empty)
  {
    this.mTodayInfoTextView.setVisibility(empty ? View.VISIBLE : View.GONE);
    this.mTodayListView.setVisibility(empty ? View.GONE : View.VISIBLE);

    this.mTodayInfoTextView.setText(R.string.empty_birthday_friend);
  }

  /**
   * The info text is hidden in both states; the response handler decides later whether to show it.
   */
  private void setLoading(boolean loading)
  {
    this.mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    this.mListView.setVisibility(loading ? View.GONE : View.VISIBLE);

    this.mInfoTextView.setVisibility(View.GONE);
  }

  private void setLoadingToday(boolean loading)
  {
    this.mTodayProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    this.mTodayListView.setVisibility(loading ? View.GONE : View.VISIBLE);

    this.mTodayInfoTextView.setVisibility(View.GONE);
  }

  /**
   * The id is passed as a Long extra named "userId".
   */
  private void showUserPage(Long userId)
  {
    Intent intent = new Intent(this, UserStoryActivity.class);
    intent.putExtra("userId", userId);
    startActivity(intent);
  }

  public boolean onCreateOptionsMenu(Menu menu)
  {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setTitle(R.string.birthdays);
    actionBar.setHomeAsUpIndicator(R.drawable.ic_ab_back);
    return true;
  }

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_birthday);
    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    if (toolbar != null)
      setSupportActionBar(toolbar);
    this.mApp = ((TalkApp)getApplicationContext());
    this.mTodayListView = ((ListView)findViewById(R.id.today_list));
    this.mTodayInfoTextView = ((TextView)findViewById(R.id.today_info_text));
    this.mTodayProgress = ((ProgressBar)findViewById(R.id.progress_today));
    this.mListView = ((ListView)findViewById(R.id.list));
    this.mInfoTextView = ((TextView)findViewById(R.id.info_text));
    this.mProgress = ((ProgressBar)findViewById(R.id.progress));
    this.mFooterProgressBar = new ProgressBar(this);
    // The footer is added before setAdapter, which older Android versions require for ListView
    // footers.
    this.mListView.addFooterView(this.mFooterProgressBar);
    this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // The footer row has a position beyond the adapter's items, so taps on it are ignored.
        if (position >= BirthDayActivity.this.mAdapter.getCount())
          return;
        BirthDaySummary summary = (BirthDaySummary)BirthDayActivity.this.mAdapter.getItem(position);
        BirthDayActivity.this.showUserPage(summary.userId);
      }
    });
    this.mTodayListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        BirthDaySummary summary = (BirthDaySummary)BirthDayActivity.this.mTodayAdapter.getItem(position);
        BirthDayActivity.this.showUserPage(summary.userId);
      }
    });
    this.mTodayAdapter = new BirthDayAdapter(this, true);
    this.mAdapter = new BirthDayAdapter(this, false);
    this.mAdapter.setOnCloseToEndListener(new BaseLazyLoadAdapter.OnCloseToEndListener()
    {
      public boolean onCloseToEnd(long lastId, int count)
      {
        BirthDayActivity.this.mFooterProgressBar.setVisibility(View.VISIBLE);
        // Page 0 is loaded in onCreate, so the next request asks for the following page
        BirthDayActivity.this.refreshListView(++BirthDayActivity.this.mCurrentPage, false, new Runnable()
        {
          public void run()
          {
            BirthDayActivity.this.mFooterProgressBar.setVisibility(View.GONE);
          }
        });
        return true;
      }
    });
    this.mListView.setAdapter(this.mAdapter);
    this.mTodayListView.setAdapter(this.mTodayAdapter);
    // Today's list and page 0 of the upcoming list are requested together, each with its own
    // spinner; mCurrentPage is reset to match page 0.
    refreshTodayListView(true, null);
    this.mCurrentPage = 0;
    refreshListView(0, true, null);
  }

  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Required by the implemented interfaces; no action is taken.
   */
  public void onClick(View view)
  {
  }

  public void onPhotoClicked(String url)
  {
  }

  /**
   * Sends {"page": n} as a JSON body. synchronized covers only building and queuing the request,
   * and the results arrive later through the listeners.
   */
  public synchronized void refreshListView(final int page, boolean showLoading, final Runnable callback)
  {
    if (showLoading)
      setLoading(true);
    JSONObject params = new JSONObject();
    try
    {
      // If put throws, the exception is ignored and the body is sent as an empty object.
      params.put("page", page);
    }
    catch (Exception e)
    {
    }
    AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, "https://lb.photoshare.example:9002/mypage/friend/birthday/list", params.toString(), new Response.Listener<String>()
    {
      public void onResponse(String response)
      {
        // callback runs before parsing, so the footer spinner is hidden even when the page turns
        // out to be empty.
        BirthDayActivity.this.setLoading(false);
        if (callback != null)
          callback.run();
        Type type = new TypeToken<ArrayList<BirthDaySummary>>()
        {
        }
        .getType();
        ArrayList list = (ArrayList)new Gson().fromJson(response, type);
        // A null or empty page ends paging. On page 0 it shows the empty message, and on any page
        // setHasMoreItemsEnd(false) stops further near-end requests.
        if ((list == null) || (list.isEmpty()))
        {
          if (page == 0)
            BirthDayActivity.this.setEmptyInfoText(true);
          BirthDayActivity.this.mAdapter.setHasMoreItemsEnd(false);
          BirthDayActivity.this.mFooterProgressBar.setVisibility(View.GONE);
          return;
        }

        // The list is non-empty here, so this call always hides the empty message.
        BirthDayActivity.this.setEmptyInfoText((page == 0) && ((list == null) || (list.isEmpty())));
        // Page 0 replaces the adapter's items, and later pages are appended.
        if (page == 0)
          BirthDayActivity.this.mAdapter.setItems(list);
        else
          BirthDayActivity.this.mAdapter.addItems(list);
      }
    }
    , new Response.ErrorListener()
    {
      public void onErrorResponse(VolleyError error)
      {
        BirthDayActivity.this.setLoading(false);
        if (callback != null)
          callback.run();
        // A failed first page detaches the adapter, so the list shows nothing. A failed later page
        // rolls the counter back: a failure on page 3 leaves it at 2, so the next near-end event
        // asks for page 3 again.
        if (page == 0)
          BirthDayActivity.this.mListView.setAdapter(null);
        else
          BirthDayActivity.this.mCurrentPage = page - 1;
        Toast.makeText(BirthDayActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
      }
    }
    );
    this.mApp.getRequestQueue().add(request);
  }

  /**
   * Always requests page 0; today's list does not page.
   */
  public synchronized void refreshTodayListView(boolean showLoading, final Runnable callback)
  {
    if (showLoading)
      setLoadingToday(true);
    JSONObject params = new JSONObject();
    try
    {
      params.put("page", 0);
    }
    catch (Exception e)
    {
    }
    AutoLoginRequest request = new AutoLoginRequest(this, Request.Method.POST, "https://lb.photoshare.example:9002/mypage/friend/birthday/today/list", params.toString(), new Response.Listener<String>()
    {
      public void onResponse(String response)
      {
        BirthDayActivity.this.setLoadingToday(false);

        Type type = new TypeToken<ArrayList<BirthDaySummary>>()
        {
        }
        .getType();
        ArrayList list = (ArrayList)new Gson().fromJson(response, type);
        // The empty message is shown for a null or empty result. Items are set even when null, and
        // callback runs only after the list is updated.
        BirthDayActivity.this.setEmptyInfoTextToday((list == null) || (list.isEmpty()));
        BirthDayActivity.this.mTodayAdapter.setItems(list);
        if (callback != null)
          callback.run();
      }
    }
    , new Response.ErrorListener()
    {
      // On error the adapter is detached and callback is not run.
      public void onErrorResponse(VolleyError error)
      {
        BirthDayActivity.this.setLoadingToday(false);

        BirthDayActivity.this.mTodayListView.setAdapter(null);
        Toast.makeText(BirthDayActivity.this, R.string.network_unstable, Toast.LENGTH_LONG).show();
      }
    }
    );
    this.mApp.getRequestQueue().add(request);
  }
}
