/*
 * Binds a list of AccountStory rows to a popup list, each row showing a profile thumbnail, a name
 * with a flag drawable, an age and one action button whose role depends on mKind. Tapping the
 * thumbnail opens the viewer's own page or the other user's story page. In penpal mode the button
 * leads through a confirmation dialog to a settings lookup and then a penpal request; in any other
 * mode it posts a follow add or delete. A follow request records its row position in mFollowRows
 * while in flight, which getView reads to keep the button hidden, and the callbacks update
 * followYn and redraw. Every request goes to the queue of the TalkApp reached through the Context,
 * so the Context must be an Activity.
 */
package com.velvonia.app.mgf.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonia.app.mgf.R;
import com.velvonia.app.mgf.TalkApp;
import com.velvonia.app.mgf.data.Account;
import com.velvonia.app.mgf.data.AccountStory;
import com.velvonia.app.mgf.data.Settings;
import com.velvonia.app.mgf.me.MyPageActivity;
import com.velvonia.app.mgf.story.UserStoryActivity;
import com.velvonia.app.mgf.util.AgeUtil;
import com.velvonia.app.mgf.util.AutoLoginRequest;
import com.velvonia.app.mgf.util.Pref;
import com.velvonia.app.mgf.util.TalkDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStoryPopupAdapter extends BaseLazyLoadAdapter<AccountStory> implements View.OnClickListener {
	private Context mContext;
	/**
	 * Compared with each row's userId to hide the action button on the viewer's own row; the
	 * thumbnail click uses mAccount.userId for the matching check instead.
	 */
	private long mMyid;
	/**
	 * Holds a view id: R.id.penpal selects penpal mode, and any other value selects follow mode.
	 */
	private int mKind;
	private ImageLoader mImageLoader;
	private Account mAccount;
	/**
	 * Holds row positions, not user ids, so a pending request is tied to where the row sat in the
	 * list when it was tapped.
	 */
	private List<Integer> mFollowRows;
	
	public UserStoryPopupAdapter(Context context, long myid, int kind) {
		mContext = context;
		// The casts require the Context to be an Activity whose Application is TalkApp; any other
		// Context throws ClassCastException here.
		mImageLoader = ((TalkApp) ((Activity)mContext).getApplication()).getImageLoader();
		mAccount = Account.getSavedAccount(mContext);
		mMyid = myid;
		mKind = kind;
		mFollowRows = Lists.newLinkedList();
	}
	
	@Override
	public int getCount() {
		// A null items list counts as empty, so the list shows no rows before data is set.
		if(getItems() == null) {
			return 0;
		}
		
		return getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return getItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the user id, so two rows for the same user report the same id.
		return getItems().get(position).userId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		super.getView(position, convertView, parent);
		
		ViewHolder holder;
		
		if(convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.row_user_story_popup, null);
			holder = new ViewHolder();
			holder.image = (NetworkImageView)convertView.findViewById(R.id.image);
			holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
			holder.image.setErrorImageResId(R.drawable.ic_profile_default);
			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.age = (TextView)convertView.findViewById(R.id.age);
			holder.follow = (Button)convertView.findViewById(R.id.btn_follow);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final AccountStory story = getItems().get(position); 
		
		holder.name.setText(story.name);
		// The user id fills the %s placeholder in the thumbnail path.
		holder.image.setImageUrl(String.format("https://cdn.talkapp.example/userProfile/%s/photo_thumb",
				story.userId), mImageLoader);
		
		makeUserStoryLinkable(holder.image, story);
		
		if(holder.image == null) {
			holder.image.setImageUrl("http://", mImageLoader);
			holder.name.setText(story.name);
			holder.image.setDefaultImageResId(R.drawable.ic_profile_default);
		}
		
		// Penpal mode shows the button with the penpal label and marks it selected when penpalYn
		// is "Y", in any case.
		if(mKind == R.id.penpal) {
			// 나 자신이면 펜팔 버튼은 감추자.
			if(story.userId == mMyid) {
				holder.follow.setVisibility(View.GONE);
			} else {
				holder.follow.setVisibility(View.VISIBLE);
				holder.follow.setText(mContext.getString(R.string.penpal));
				
				if("Y".equalsIgnoreCase(story.penpalYn)) {
					holder.follow.setSelected(true);
				} else {
					holder.follow.setSelected(false);
				}
			}
		} else {
			if(story.userId == mMyid) {
				holder.follow.setVisibility(View.GONE);
			} else {
				holder.follow.setText(mContext.getString(R.string.follow));
				// While this position is in mFollowRows a follow request is pending, so the button
				// stays INVISIBLE, keeping its space, across recycling and redraws.
				holder.follow.setVisibility(mFollowRows.contains(position) ? View.INVISIBLE : View.VISIBLE);
			}
			// The selected state follows followYn even on the viewer's own row, where the button
			// is hidden.
			if("Y".equalsIgnoreCase(story.followYn)) {
				holder.follow.setSelected(true);
			} else {
				holder.follow.setSelected(false);
			}
		}
		
		// onClick and doFollow read back the story, holder and position tags; the response
		// callbacks compare the position tag to detect recycling.
		holder.follow.setTag(story);
		holder.follow.setTag(TAG_KEY_VIEW_HOLDER, holder);
		holder.follow.setTag(TAG_KEY_POSITION, position);
		holder.follow.setOnClickListener(this);
		
		if(story.nation != null) {
			// A nation of "KR" looks up a drawable named "kr"; getIdentifier returns 0 when no
			// such drawable exists, which clears the left drawable.
			holder.name.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getIdentifier(
					story.nation.toLowerCase(Locale.ROOT), "drawable", mContext.getPackageName()), 0, 0, 0);
		} else {
			holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		// A birthday of 0 means none; the age text is cleared so a recycled view does not keep
		// another row's age.
		if(story.birthday != 0) {
			holder.age.setText("(" + AgeUtil.getRealAge(story.birthday) + ")");
		} else {
			holder.age.setText("");
		}
		
		return convertView;
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btn_follow :
			if(mKind == R.id.penpal) {
				final AccountStory story = (AccountStory)view.getTag();				
				// Passes the current penpal flag; onPenpalRequest only shows a toast when it is
				// already set.
				onPenpalRequest(story.userId, "Y".equalsIgnoreCase(story.penpalYn));
				
			} else {
				if(!"Y".equalsIgnoreCase(((AccountStory)view.getTag()).followYn)) {
					// 팔로우 하려는 버튼일 때만 팔로우를 할 수 있는지 확인하자.
					// 설정값 에러 메시지는 사용자에게 보여주자. 
					if(Pref.isPossibleFunction(mContext, 2)) {
						doFollow(view);
					} else {
						Pref.showMessage(mContext, 2);
					}
				} else {
					doFollow(view);
				}
			}
			break;
		}
	}

	private void makeUserStoryLinkable(View view, final AccountStory value) {
		view.setClickable(true);
		view.setBackgroundResource(R.drawable.selector_items_bg);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// A null saved account id always leads to the other user's story page.
				if (mAccount.userId != null && mAccount.userId.equals(value.userId)) {
					Intent intent = new Intent(mContext, MyPageActivity.class);
					mContext.startActivity(intent);
				} else {
					Intent intent = new Intent(mContext, UserStoryActivity.class);
					intent.putExtra("userId", value.userId);
					mContext.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Sends a follow add or delete for the tapped row, hiding its button until a callback answers.
	 */
	private void doFollow(final View btnFollow) {
		final AccountStory summary = (AccountStory) btnFollow.getTag();
		final ViewHolder holder = (ViewHolder) btnFollow.getTag(R.id.view_holder);
		final int position = (Integer) btnFollow.getTag(R.id.position);
		
		// Recording the position before sending lets getView keep the button hidden if the row is
		// redrawn while the request is pending.
		mFollowRows.add(position);
		holder.follow.setVisibility(View.INVISIBLE);
		
		JSONObject root = new JSONObject();
		
		try {
			root.put("userId", summary.userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The current flag picks the endpoint: followYn "Y" posts to delete, anything else posts
		// to add, and on success the flag is flipped to match.
		final boolean isCancelFollow = "Y".equalsIgnoreCase(summary.followYn);
		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
				"https://api.talkapp.example:9002/user/follow/" + (isCancelFollow ? "delete" : "add"), 
				root.toString(), 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						
						// 뷰가 다른 행에 재활용되지 않았으면 버튼을 다시 보이자.
						if(position == (Integer) btnFollow.getTag(R.id.position)) {
							holder.follow.setVisibility(View.VISIBLE);
						}
						
						// Only the first row with this user id is updated; notifyDataSetChanged
						// then redraws so the button's selected state follows the new flag.
						for (final AccountStory story : getItems()) {
							if (story.userId.equals(summary.userId)) {
								story.followYn = isCancelFollow ? "N" : "Y";
								notifyDataSetChanged();
								break;
							}
						}
						// The Integer cast selects List.remove(Object), so for position 3 the
						// value 3 is removed rather than the element at index 3.
						mFollowRows.remove((Integer) position);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
						
						// 뷰가 다른 행에 재활용되지 않았으면 버튼을 다시 보이자.
						if(position == (Integer) btnFollow.getTag(R.id.position)) {
							holder.follow.setVisibility(View.VISIBLE);
						}
						
						mFollowRows.remove((Integer) position);
						// The redraw lets a row whose view was recycled during the request pick up
						// the restored button visibility.
						notifyDataSetChanged();
					}
				});
		
		((TalkApp) ((Activity)mContext).getApplication()).getRequestQueue().add(request);
	}

	/**
	 * The keys are resource ids, as View.setTag(int, Object) requires; doFollow reads the same ids
	 * directly.
	 */
	private static final int TAG_KEY_VIEW_HOLDER = R.id.view_holder;
	private static final int TAG_KEY_POSITION = R.id.position;

	private static class ViewHolder {
		public NetworkImageView image;
		public TextView name;
		public Button follow;
		public TextView age;
	}
	
	/**
	 * An existing penpal only gets a toast; otherwise the dialog's OK button starts
	 * requestPenpal(long), and cancel does nothing.
	 */
	public void onPenpalRequest(final long userId, boolean isPenpal) {
		if(isPenpal) {
			Toast.makeText(mContext, R.string.unable_remove_penpal, Toast.LENGTH_SHORT).show();
		} else {
			TalkDialog.Builder builder = new TalkDialog.Builder(mContext);
			builder.setTitle(R.string.notification);
			builder.setMessage(mContext.getString(R.string.ask_remove_penpal));
			
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					// 요청
					requestPenpal(userId);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.show();
		}
	}
	
	/**
	 * Builds the request body first, then sends it only if the target's settings allow new penpal
	 * requests, and otherwise shows the rejector toast.
	 */
	private void requestPenpal(final long userId) {
		final JSONObject json = new JSONObject();
		
		try {
			json.put("userId", userId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		isNewPenpalAvailable(userId, new Runnable() {
			@Override
			public void run() {
				requestPenpal(json, userId);
			}
		}, new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, R.string.desc_penpal_rejector, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 상대의 설정을 조회해 새 펜팔 요청을 받을 수 있으면 availCallback을,
	 * 받을 수 없거나 조회에 실패하면 invalidCallback을 실행한다.
	 */
	private void isNewPenpalAvailable(final Long userId, final Runnable availCallback, final Runnable invalidCallback) {
		JSONObject root = new JSONObject();
		
		try {
			root.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
				"https://api.talkapp.example:9002/user/setup/view", 
				root.toString(), 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						
						Settings settings = null;
						
						try {
							Gson gson = new Gson();
							// Any parse exception leaves settings null, which takes the same path
							// as a refusal.
							settings = gson.fromJson(response, Settings.class);
						} catch(Exception e) {
							e.printStackTrace();
						}
						
						if(settings == null) {
							if(invalidCallback != null) {
								invalidCallback.run();
							}
						} else {
							if(settings.isNewPenpalAvailable()) {
								if(availCallback != null) {
									availCallback.run();
								}
							} else {
								if(invalidCallback != null) {
									invalidCallback.run();
								}
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The invalid callback still runs after a network failure, so from
						// requestPenpal the user sees the network toast followed by the rejector
						// toast.
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
						if(invalidCallback != null) {
							invalidCallback.run();
						}
					}
				});
		
		((TalkApp) ((Activity)mContext).getApplication()).getRequestQueue().add(request);		
	}
	
	/**
	 * Posts the prepared body to the penpal request endpoint and reports the outcome by toast
	 * only.
	 */
	private void requestPenpal(JSONObject root, final long userId) {
		AutoLoginRequest request = new AutoLoginRequest(mContext, Request.Method.POST,
				"https://api.talkapp.example:9002/le/penpal/request/add", 
				root.toString(), 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// parseBoolean yields true only for "true", ignoring case, so any other
						// body, including an empty one, shows the already-penpal toast.
						boolean isSuccess = Boolean.parseBoolean(response);

						if(isSuccess) {
							Toast.makeText(mContext, R.string.request_completed, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext, R.string.already_penpal, Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(mContext, R.string.network_unstable, Toast.LENGTH_SHORT).show();
					}
				});
		
		((TalkApp) ((Activity)mContext).getApplication()).getRequestQueue().add(request);
	}	
}
