/*
 * Shows the current user's saved notifications in a side drawer, split by tabs. It also offers
 * static helpers that save notifications, count unseen ones and broadcast a launcher badge count.
 * Every database use follows the same order: initialize the NotificationDb singleton with a fresh
 * helper, open it, do the work, then close it. A tab click, a resume or the update broadcast each
 * end in refreshNotifications, which reloads the list for mCurrentTabId and updates the bell image
 * and MainActivity's count. The host activity must implement NotificationDrawerCallbacks and call
 * setUp before the drawer methods, because mDrawerLayout and mFragmentContainerView are only set
 * there.
 */
package com.velvonia.app.mgf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.velvonia.app.mgf.adapter.NotificationAdapter;
import com.velvonia.app.mgf.chat.emoticon.Emoticons;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.Notification;
import com.velvonia.app.mgf.fcm.FcmJobService;
import com.velvonia.app.mgf.fcm.FcmJobService.NOTIFICATION_GROUP;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer fragment listing the saved notifications, filtered by the selected tab.
 */
public class NotificationDrawerFragment extends Fragment implements android.view.View.OnClickListener {
	private static final String  TAG = "NotificationDrawerFrag";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Set in onAttach to the host. Different methods cast it to Activity, AppCompatActivity and
     * MainActivity.
     */
    private Context mContext;
    
    private NotificationAdapter mAdapter;
    /**
     * The bell view. Its image switches between normal and active depending on whether the unseen
     * count is zero. It stays null until setNotificationActionView is called.
     */
    private View mNotificationActionView;
    
    /**
     * Id of the selected tab view. It starts at 0, which matches no tab, so the first onClick from
     * onCreateView is not skipped by the same-tab check.
     */
    private int mCurrentTabId;

    private View mTabAll;
    private View mTabFriends;
    private View mTabChat;
    private View mTabStory;
    private View mTabOthers;
    

    private NotificationDrawerCallbacks mCallbacks;

    private NotificationReceiver mNotificationReceiver;
    /**
     * Reloads the list whenever the update action arrives. It is registered only between onResume
     * and onPause.
     */
    private class NotificationReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.velvonia.app.mgf.ACTION_NOTIFICATION_UPDATED".equals(intent.getAction())) {
				refreshNotifications();
	        }
		}    	
    }
    
    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NotificationDrawerCallbacks {
        /**
         * Called when an item in the notification drawer is selected.
         */
        void onNotificationDrawerItemSelected(int position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here, so onResume and onPause register and unregister the same instance.
        mNotificationReceiver = new NotificationReceiver();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notification_drawer, container, false);

        v.findViewById(R.id.remove_all_notification).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copied before the thread starts, so switching tabs while the delete runs does
				// not change which group is removed.
				final int tabId = mCurrentTabId;
				new Thread(new Runnable() {
					@Override
					public void run() {
						NotificationDb.initializeInstance(new NotificationDbHelper(mContext), mContext);
						NotificationDb db = NotificationDb.getInstance();
						db.openDatabase();
				        // An id that matches no case deletes nothing, yet the toast, refresh and
				        // close below still run.
				        switch(tabId) {
				        case R.id.notification_tab_all:
				        	db.deleteAll();
				        	break;
				        case R.id.notification_tab_chat:
				        	db.deleteGroup(NOTIFICATION_GROUP.CHAT);
				        	break;
		                case R.id.notification_tab_friend:
		                    db.deleteGroup(NOTIFICATION_GROUP.FRIEND);
				        	break;
		                case R.id.notification_tab_others:
		                    db.deleteGroup(NOTIFICATION_GROUP.OTHERS);
				        	break;
		                case R.id.notification_tab_story:
		                    db.deleteGroup(NOTIFICATION_GROUP.STORY);
		                	break;
				        }
				        db.closeDatabase();
						
				        ((Activity) mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(mContext, R.string.completed_delete, Toast.LENGTH_LONG).show();
								refreshNotifications();
								closeDrawer();
							}
						});			        
					}
				}).start();

			}
		});
        
        mTabAll = v.findViewById(R.id.notification_tab_all);
        mTabFriends = v.findViewById(R.id.notification_tab_friend);
        mTabChat = v.findViewById(R.id.notification_tab_chat);
        mTabStory = v.findViewById(R.id.notification_tab_story);
        mTabOthers = v.findViewById(R.id.notification_tab_others);
        mTabAll.setOnClickListener(this);
        mTabFriends.setOnClickListener(this);
        mTabChat.setOnClickListener(this);
        mTabStory.setOnClickListener(this);
        mTabOthers.setOnClickListener(this);

        // Selects the All tab at the start. The refresh it starts posts its UI work from a worker
        // thread, so that work runs after this method returns, when the adapter set below already
        // exists.
        onClick(mTabAll);

        mDrawerListView = (ListView) v.findViewById(R.id.list);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
			}
		});

        mAdapter = new NotificationAdapter(mContext);
        mDrawerListView.setAdapter(mAdapter);
        
        return v;
    }

    /**
     * Stores the bell view and sets its image from the unseen count, reading the database on the
     * calling thread. If the fragment is not attached yet, it returns right after storing the
     * view, and the image is set on the next refresh. When the drawer is open, every notification
     * is marked read before counting.
     */
    public void setNotificationActionView(View v) {
        mNotificationActionView = v;
        if (mContext == null) return;

        NotificationDb.initializeInstance(new NotificationDbHelper(mContext), mContext);
        NotificationDb.getInstance().openDatabase();
        NotificationDb db = NotificationDb.getInstance();
        
        if (isDrawerOpen()) {
            db.setAllNotificationAsRead();
        }

        List<Notification> n = db.getAll(Account.getSavedAccount(mContext).userId);
        // Counts entries whose isNew is above zero; a null isNew counts as not new. For example,
        // isNew values 1, 0, null, 2 give 2.
        int newMsgCount = 0;
        if (n != null) {
            for (Notification cur : n) {
                if (cur.isNew != null && cur.isNew.intValue() > 0)  {
                    newMsgCount++;
                }
            }
        }

        db.closeDatabase();
        
        if (mNotificationActionView != null) {
            ImageView bg = (ImageView) mNotificationActionView.findViewById(R.id.notification_bg);
            bg.setImageResource(newMsgCount == 0 ? R.drawable.ic_alarm_nor : R.drawable.ic_alarm_act);
        }
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, while mDrawerLayout is still null.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * Users of this fragment must call this method to set up the notification drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // mContext must already be set by onAttach. The container found here is the view that
        // closeDrawer, selectItem and isDrawerOpen pass to the DrawerLayout.
        mFragmentContainerView = ((Activity) mContext).findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // Added next to the menu drawer's toggle, which shares this DrawerLayout.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}
			
			@Override
			public void onDrawerStateChanged(int newState) {
			}
			
			@Override
			public void onDrawerOpened(View drawerView) {
				// Each time the drawer opens, every notification is marked read on a worker
				// thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
				        if (mContext == null) return;
				        NotificationDb.initializeInstance(new NotificationDbHelper(mContext), mContext);
				        NotificationDb.getInstance().openDatabase();
				        NotificationDb db = NotificationDb.getInstance();
				        db.setAllNotificationAsRead();
				        db.closeDatabase();
					}
				}).start();

			}
			
			@Override
			public void onDrawerClosed(View drawerView) {
			}
		});
        // Requires the host activity to have a support action bar.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

    }

    public void openDrawer() {
        // Opens whichever drawer sits at the end edge, while closeDrawer targets the fragment's
        // container view directly.
        mDrawerLayout.openDrawer(Gravity.END);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    /**
     * Closes the drawer. Only while a callback is attached, it then clears the item's badge and
     * stores it as read with its message text, and finally tells the activity which position was
     * picked. A message containing the "<blb:" marker goes through Emoticons.removeNotiTag before
     * being stored.
     */
    private void selectItem(int position) {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
        	Notification n = (Notification)mAdapter.getItem(position);
        	String message = n.message;
			if(n.message.contains("<blb:"))
				message = Emoticons.removeNotiTag(n.message);
			
            NotificationDb.initializeInstance(new NotificationDbHelper(mContext), mContext);
            NotificationDb.getInstance().openDatabase();
            NotificationDb db = NotificationDb.getInstance();
            db.updateBadge(n.id);
            // pollNotification returns the same adapter item read above and also pushes the
            // current unseen count to MainActivity.
            db.updState(pollNotification(position).id, message, true);
            db.closeDatabase();
            
            mCallbacks.onNotificationDrawerItemSelected(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        // Kept after onDetach, which only clears mCallbacks.
        mContext = context;

        try {
            mCallbacks = (NotificationDrawerCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }    

    /**
     * Returns a new list of the notifications whose type maps to the given group. Entries with a
     * null type are skipped, and an empty input gives an empty list.
     */
    private List<Notification> getNotification(List<Notification> n, NOTIFICATION_GROUP type) {
        List<Notification> tmp = new ArrayList<>();

        for (Notification cur : n) {
            if (cur.type != null && FcmJobService.getNotificationGroup(cur.type) == type) {
                tmp.add(cur);
            }
        }

        return tmp;
    }
    
    public void refreshNotifications() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only this null check runs on the worker thread. The database read and UI update
                // are posted to the UI thread, and nothing is posted once the activity is gone.
                Activity activity = getActivity();
                if (mContext == null || activity == null) return;

                activity.runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                         NotificationDb.initializeInstance(new NotificationDbHelper(mContext), mContext);
                         NotificationDb.getInstance().openDatabase();
                         NotificationDb db = NotificationDb.getInstance();

                         // Reloads every notification of the saved account, then updates the count
                         // and bell image and hands the adapter the list for the current tab.
                         List<Notification> n = db.getAll(Account.getSavedAccount(mContext).userId);
                         db.closeDatabase();

                         // getNotificationCount opens and reads the database a second time to
                         // count unseen entries.
                         int newMsgCount = getNotificationCount(mContext);
                         ((MainActivity) mContext).setNotificationCount(newMsgCount);

                         if (mNotificationActionView != null) {
                             ImageView bg = (ImageView) mNotificationActionView.findViewById(R.id.notification_bg);
                             bg.setImageResource(newMsgCount == 0 ? R.drawable.ic_alarm_nor : R.drawable.ic_alarm_act);
                         }

                         List<Notification> filtered = null;
                         // For every tab except All, the filtered copy is a separate list, so
                         // clearing n drops the full result without touching what the adapter
                         // receives. An id that matches no case leaves filtered null.
                         switch(mCurrentTabId) {
                             case R.id.notification_tab_all:
                                 filtered = n;
                                 break;
                             case R.id.notification_tab_chat:
                                 filtered = getNotification(n, NOTIFICATION_GROUP.CHAT);
                                 n.clear();
                                 break;
                             case R.id.notification_tab_friend:
                                 filtered = getNotification(n, NOTIFICATION_GROUP.FRIEND);
                                 n.clear();
                                 break;
                             case R.id.notification_tab_others:
                                 filtered = getNotification(n, NOTIFICATION_GROUP.OTHERS);
                                 n.clear();
                                 break;
                             case R.id.notification_tab_story:
                                 filtered = getNotification(n, NOTIFICATION_GROUP.STORY);
                                 n.clear();
                                 break;
                         }
                         
                         mAdapter.setNotifications(filtered);
                     }
                   });
            }
       }).start();
    }

    /**
     * Returns the adapter item at the given position and refreshes both the list display and
     * MainActivity's unseen count. The item is not removed.
     */
    public Notification pollNotification(int position) {
    	Notification result = (Notification)mAdapter.getItem(position);
    	mAdapter.notifyDataSetChanged();
    	
        int newMsgCount = getNotificationCount(mContext);
        ((MainActivity)mContext).setNotificationCount(newMsgCount);
        
    	return result;
    }

	@Override
	public void onPause() {
		super.onPause();
		// Balances the registration in onResume, so the receiver gets no broadcasts while the
		// fragment is paused.
		mContext.unregisterReceiver(mNotificationReceiver);
        
	}

	@Override
	public void onResume() {
		super.onResume();
        
        IntentFilter filter = new IntentFilter("com.velvonia.app.mgf.ACTION_NOTIFICATION_UPDATED");
        mContext.registerReceiver(mNotificationReceiver, filter);
        // Sending the action right after registering makes the receiver reload the list on every
        // resume.
        mContext.sendBroadcast(new Intent("com.velvonia.app.mgf.ACTION_NOTIFICATION_UPDATED"));
	}
	
    private ActionBar getActionBar() {
        return ((AppCompatActivity) mContext).getSupportActionBar();
    }
    
    @Override
    public void onClick(View view) {
        // Clicking the tab that is already selected does nothing and causes no reload.
        if (mCurrentTabId == view.getId()) return;

        mCurrentTabId = view.getId();

        // Clears every tab's selected state before marking one, so only one tab shows as selected.
        mTabAll.setSelected(false);
        mTabFriends.setSelected(false);
        mTabChat.setSelected(false);
        mTabStory.setSelected(false);
        mTabOthers.setSelected(false);

        switch(mCurrentTabId) {
            case R.id.notification_tab_all:
                mTabAll.setSelected(true);
                break;
            case R.id.notification_tab_chat:
                mTabChat.setSelected(true);
                break;
            case R.id.notification_tab_friend:
                mTabFriends.setSelected(true);
                break;
            case R.id.notification_tab_others:
                mTabOthers.setSelected(true);
                break;
            case R.id.notification_tab_story:
                mTabStory.setSelected(true);
                break;
            // An unknown id highlights the Friends tab, while mCurrentTabId keeps the unknown id.
            default:
                mTabFriends.setSelected(true);
                break;
        }

        refreshNotifications();
    }

    /**
     * Saves with updateState set to false.
     */
    public static void saveNotification(Context context, int id, String url, String type, String title, String message) {
    	saveNotification(context, id, url, type, title, message, false);
    }
    
    /**
     * Builds a notification stamped with the current time and badge 0, then passes it to
     * insertOrUpdate. It runs on the calling thread.
     */
    public static void saveNotification(Context context, int id, String url, String type, String title, String message, boolean updateState) {
        
        NotificationDb.initializeInstance(new NotificationDbHelper(context), context);
        NotificationDb.getInstance().openDatabase();
        NotificationDb db = NotificationDb.getInstance();
        
        Notification n = new Notification();
        n.notificationId = id;
        n.action = url;
        n.type = type;
        n.title = title;
        n.message = message;
        n.date = System.currentTimeMillis();
        n.badge = 0;

        db.insertOrUpdate(n, updateState);
        
        db.closeDatabase();
    }
    
    public static void sendNotificationBroadcast(Context context) {
    	context.sendBroadcast(new Intent("com.velvonia.app.mgf.ACTION_NOTIFICATION_UPDATED"));
    }
    
    /**
     * Counts the current user's notifications whose isNew is above zero. The finally closes the
     * database even if getAll throws, and the outer catch turns any exception raised before the
     * loop into a return of 0.
     */
    public static int getNotificationCount(Context context) {
        int newMessageCount = 0;
        try {
            NotificationDb.initializeInstance(new NotificationDbHelper(context), context);
            NotificationDb db = NotificationDb.getInstance();
            db.openDatabase();

            List<Notification> n;
            try {
                n = db.getAll(Account.getSavedAccount(context).userId);
            } finally {
                db.closeDatabase();
            }

            if (n != null) {
                for (Notification cur : n) {
                    if (cur.isNew != null && cur.isNew.intValue() > 0)  {
                        newMessageCount++;
                    }
                }
            }
        }
        catch (Exception ignored) {}

        return newMessageCount;
    }
    
    /**
     * Broadcasts the count for launchers that listen for the badge update action, naming this
     * package and the splash activity as the badged entry. When isClear is true it sends 0 without
     * reading the database.
     */
    public static void sendNotificationBadge(Context context, boolean isClear) {
        Log.d(TAG, "sendNotificationBadge");
        
        int count = isClear ? 0 : getNotificationCount(context);
        
        Log.d(TAG, "GCM : new message count = " + count);

        // Keeps the extra at zero or above.
        if(count < 0) count = 0;

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", "com.velvonia.app.mgf.SplashActivity");

        context.sendBroadcast(intent);
    }        
}
