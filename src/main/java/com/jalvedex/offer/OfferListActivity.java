/*
 * Shows a paged list of offers fetched from a remote API, with the whole screen built in code.
 * onCreate builds the layout and calls loadNextPage, which requests page + 1 with this activity as
 * the callback. onResponse appends the parsed offers to the shared data object, refreshes the
 * adapter and records success or failure in PPYOffers.needReload, which onResume checks to restart
 * from an empty list. The adapter reads data directly and adds a trailing "More..." row while
 * pages remain; tapping it loads the next page, and tapping an offer opens OfferDetailActivity.
 * Type 2 queries the "status" endpoint and shows each offer's status instead of its bonus.
 */
package com.jalvedex.offer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActivityLifecycle;
import unnamed.WebUtils;
import unnamed.LoadingView;
import unnamed.TaskQueue;
import unnamed.Offer;
import unnamed.OfferListData;
import unnamed.RemoteImageView;
import unnamed.Request;
import unnamed.RequestManager;

public class OfferListActivity extends Activity implements AdapterView.OnItemClickListener, Request.Callback{

	/**
	 * Read from the "type" extra, or -1 when it is absent. It picks the title, the endpoint, the
	 * error tip and the bonus or status column, and keys PPYOffers.needReload.
	 */
	int type;
	/**
	 * Static, so it is shared by every instance; onCreate sets it and onDestroy resets it to "".
	 */
	static String userId;
	
	private TextView titleView;
	private TextView currencyView;
	private ListView listView;
	private View contentLayout;
	private LoadingView loadingView;
	private OfferAdapter adapter;
	private RelativeLayout rootLayout;

	/**
	 * Holds the page counters and the accumulated offers read by the adapter; onResume replaces it
	 * to start over.
	 */
	OfferListData data = new OfferListData();

	/**
	 * Clears the reload flag before sending, so only a failed response sets it again.
	 */
	private void loadNextPage() {
		PPYOffers.needReload.put(type, false);
		
		// A negative page counts as nothing loaded yet. With page 0 and totalPage 3 the check is 0
		// < 2, so page 1 is requested; at page 2 nothing is sent.
		if (data.page < 0 || data.page < data.totalPage - 1) {
			loadingView.setVisibility(View.VISIBLE);
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The status list calls a different endpoint and sends no type parameter.
			if (type != 2) {
				params.put("type", type);
				params.put("page", data.page + 1);
				params.put("user_id", userId);
				RequestManager.getInstance().send(this, new Request(WebUtils.buildApiUrl("list", params)));
			} else {
				params.put("page", data.page + 1);
				params.put("user_id", userId);
				RequestManager.getInstance().send(this, new Request(WebUtils.buildApiUrl("status", params)));
			}
		}
	}

	final class OfferAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private OfferListActivity activity;

		public OfferAdapter(Context context) {
			activity = OfferListActivity.this;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public final int getCount() {
			// No rows until the first response sets page. While pages remain, one extra row is
			// added for "More..."; for example, 10 offers at page 0 of 2 give 11 rows.
			if (activity.data.page >= 0) {
				if (activity.data.page < activity.data.totalPage - 1) {
					return activity.data.offers.size() + 1;
				}
				return activity.data.offers.size();
			}
			return 0;
		}

		@Override
		public final Object getItem(int index) {
			return index;
		}

		@Override
		public final long getItemId(int index) {
			return index;
		}

		@Override
		public final View getView(int index, View convertView, ViewGroup parent) {
			View pv = convertView;
			// Indexes past the loaded offers can only be the trailing "More..." row.
			if (index < activity.data.offers.size()) {
				ItemHolder holder;
				// Only a LinearLayout built here carries an ItemHolder tag, so any other recycled
				// view is rebuilt.
				if (pv == null || !(pv instanceof LinearLayout)) {
					LinearLayout newlayout = new LinearLayout(activity);
					newlayout.setOrientation(LinearLayout.HORIZONTAL);

					holder = new ItemHolder();
					holder.icon = new RemoteImageView(activity);
					LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams(
							52 - 4, 60);
					holder.icon.setLayoutParams(lpImg);
					newlayout.addView(holder.icon);

					LinearLayout newlayout2 = new LinearLayout(activity);
					// Weight 1 lets the text column take the width left over, pushing the bonus
					// view to the right edge.
					LinearLayout.LayoutParams lpscroller = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
							1.0f);
					lpscroller.leftMargin = 10;
					newlayout2.setLayoutParams(lpscroller);
					newlayout2.setOrientation(LinearLayout.VERTICAL);
					newlayout.addView(newlayout2);

					holder.nameView = new TextView(activity);
					holder.nameView.setTextAppearance(activity,
							android.R.style.TextAppearance_Medium);
					holder.nameView.setGravity(Gravity.CENTER_VERTICAL);
					holder.nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					holder.nameView.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
					newlayout2.addView(holder.nameView);

					holder.briefView = new TextView(activity);
					holder.briefView.setTextAppearance(activity,
							android.R.style.TextAppearance_Small);
					holder.briefView.setGravity(Gravity.CENTER_VERTICAL);
					holder.briefView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					holder.briefView.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
					newlayout2.addView(holder.briefView);

					holder.bonusView = new TextView(activity);
					holder.bonusView.setTextAppearance(activity,
							android.R.style.TextAppearance_Small);
					holder.bonusView.setGravity(Gravity.CENTER_VERTICAL);
					holder.bonusView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					holder.bonusView.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.FILL_PARENT));
					// Added to the outer row, not the text column, so it sits to the right of the
					// texts.
					newlayout.addView(holder.bonusView);

					// Lets later getView calls reach the child views without looking them up.
					newlayout.setTag(holder);
					pv = newlayout;
				} else {
					holder = (ItemHolder) pv.getTag();
				}
				
				Offer offer = activity.data.offers.get(index);
				holder.nameView.setText(offer.name);
				holder.briefView.setText(offer.brief);
				// On the status list, status 1 shows "Completed" and any other value shows
				// "Ongoing".
				if(activity.type == 2) {
					holder.bonusView.setText((offer.status == 1)? "Completed": "Ongoing");
				}else {
					holder.bonusView.setText(offer.bonus + "");
				}
				
				holder.icon.setImageUrl(offer.iconUrl);
				// Rows without an icon URL collapse the icon so the texts start at the left edge.
				if (offer.iconUrl != null) {
					holder.icon.setVisibility(View.VISIBLE);
				} else {
					holder.icon.setVisibility(View.GONE);
				}
			} else {
				// the "More..." row reuses only a plain TextView, never an item layout
				if (pv == null || pv instanceof ViewGroup) {
					// The root of this layout is a TextView, which the cast below relies on.
					pv = inflater.inflate(
							android.R.layout.simple_list_item_1, null);

					TextView v = (TextView) pv;
					v.setGravity(Gravity.CENTER);
				}
				((TextView) pv).setText("More...");
			}
			return pv;
		}
	}

	final class ItemHolder {
		RemoteImageView icon;
		TextView nameView;
		TextView briefView;
		TextView bonusView;
	}

	/**
	 * Opens details for an offer row; the "More..." row loads the next page instead, unless a page
	 * is still loading. Errors are logged so a bad item does not end the activity.
	 */
	@Override
	public void onItemClick(android.widget.AdapterView adapterview, View view, int index, long id) {
		try {
			
			// Indexes past the loaded offers belong to the "More..." row.
			if (index < data.offers.size()) {
				Intent intent = new Intent(OfferListActivity.this, OfferDetailActivity.class);
				intent.putExtra("offer", data.offers.get(index));
				// Passes the list type on as "parent" alongside the clicked offer.
				intent.putExtra("parent", type);
				startActivity(intent);
			} else if (loadingView.getVisibility() != View.VISIBLE) {
				loadNextPage();
			}
		} catch (Exception e) {
			TaskQueue.logError("internal error of processing clicking, %s", e);
		}
	}

	@Override
	public final void onResponse(Request request, Object response) {
		// Assumes every response delivered here is a JSONObject.
		JSONObject json = (JSONObject)response;
		String failedTip = null;
		// The error tip follows the list type; any other type leaves it null.
		if (type == 0) {
        	failedTip = "Failed to load applications!";
        } else if (type == 1) {
        	failedTip = "Failed to load offers!";
        } else if (type == 2) {
        	failedTip = "Failed to refresh status!";
        }
		// The true branch handles a successful response.
		if (WebUtils.showErrorIfFailed(this, json, failedTip)) {
			data.type = WebUtils.getJsonInt(json, "type");
			data.page = WebUtils.getJsonInt(json, "page");
			data.totalPage = WebUtils.getJsonInt(json, "total_page");
			data.currency = WebUtils.getJsonString(json, "currency", "");

			JSONArray offers = WebUtils.getJsonArray(json, "offers");
			// Remembered so that a later page can scroll to the first new rows.
			int oldCount = data.offers.size();
			if (offers != null) {
				for (int i = 0, size = offers.length(); i < size; i++) {
					JSONObject item = WebUtils.getJsonObjectAt(offers, i);
					Offer offer = new Offer();
					// An item without its own type takes the list's type.
					offer.type = WebUtils.getJsonInt(item, "type", data.type);
					offer.bonus = WebUtils.getJsonString(item, "bonus", "");
					offer.offerKey = WebUtils.getJsonString(item, "offer_key");
					offer.brief = WebUtils.getJsonString(item, "brief");
					offer.description = WebUtils.getJsonString(item, "description");
					offer.name = WebUtils.getJsonString(item, "name");
					offer.iconUrl = WebUtils.getJsonString(item, "icon");
					offer.status = WebUtils.getJsonInt(item, "status");
					// Every offer carries the currency of the page it arrived with.
					offer.currency = data.currency;
					data.offers.add(offer);
				}
			}

			adapter.notifyDataSetChanged();
			// The first page leaves the scroll alone. For later pages, 10 old and 10 new offers
			// give setSelection(12), while a single new offer gives 11.
			if (oldCount != 0) {
				listView.setSelection(oldCount + Math.min(2, data.offers.size() - oldCount));
			}
			currencyView.setText(data.currency);
			
			// Success clears the flag, and failure sets it so that the next onResume reloads from
			// scratch.
			PPYOffers.needReload.put(type, false);
		} else {
			PPYOffers.needReload.put(type, true);
		}
		// The spinner hides and the list shows whether or not the request succeeded.
		loadingView.setVisibility(View.INVISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("type", -1);
		// Reads the extra under the key "uesr_id"; a missing value becomes "".
		userId = getIntent().getStringExtra("uesr_id");
		if (userId == null) {
			userId = "";
		}

		// A RelativeLayout root stacks the list column under a centred LoadingView.
		rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);

		LinearLayout linearlayout = new LinearLayout(this);
        linearlayout.setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout topLayout = new LinearLayout(this);
        topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        topLayout.setBackgroundResource(android.R.drawable.dark_header);
        linearlayout.addView(topLayout);
        
        titleView = new TextView(this);
        LinearLayout.LayoutParams lpTitleView = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        titleView.setLayoutParams(lpTitleView);
        // The margin is set after the params are attached, but on the same object, so it still
        // applies at layout.
        lpTitleView.leftMargin = 10;
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        topLayout.addView(titleView);
        
        currencyView = new TextView(this);
        LinearLayout.LayoutParams lpCurrencyView = new LinearLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpCurrencyView.rightMargin = 10;
        currencyView.setLayoutParams(lpCurrencyView);
        currencyView.setTextColor(Color.WHITE);
        currencyView.setTypeface(Typeface.DEFAULT_BOLD);
        topLayout.addView(currencyView);
        
        switch(type) {
        case 0:
        	titleView.setText("Application");
        	currencyView.setText("");
        	break;
        case 1:
        	titleView.setText("Offer");
        	currencyView.setText("");
        	break;
        case 2:
        	titleView.setText("Your offer");
        	// The status list labels the header column "Status"; a successful response overwrites
        	// it with the currency.
        	currencyView.setText("Status");
        	break;
        }
		
		listView = new ListView(this);
		adapter = new OfferAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setScrollBarStyle(android.view.View.SCROLLBARS_OUTSIDE_INSET);
		linearlayout.addView(listView);
		contentLayout = linearlayout;

		loadingView = new LoadingView(this);

		RelativeLayout.LayoutParams lpLoadingView = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpLoadingView.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingView.setLayoutParams(lpLoadingView);

		RelativeLayout.LayoutParams lpContentView = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		contentLayout.setLayoutParams(lpContentView);
		// Kept hidden until the first response arrives.
		contentLayout.setVisibility(View.INVISIBLE);

		rootLayout.addView(contentLayout);
		// Added last so the loading view draws above the list.
		rootLayout.addView(loadingView);

		loadNextPage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		userId = "";
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing entry counts as no reload. Since loadNextPage cleared the flag in onCreate,
		// the first onResume sends no second request.
		if (PPYOffers.needReload.get(type) == Boolean.TRUE) {
			// A fresh object resets page and offers, so the request asks for the first page again.
			data = new OfferListData(); 
			loadNextPage();
		}
	}

    @Override
    protected void onStop() {
        super.onStop();
        ActivityLifecycle.onStop();
    }
}
