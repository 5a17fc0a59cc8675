/*
 * Builds the offer detail screen in code. It reads the serialized Offer from the launching Intent,
 * stacks an icon and text views in a vertical LinearLayout, and wraps that in a ScrollView so a
 * long description can scroll. A status line is added only when the "parent" extra equals 2.
 */
package com.jalvedex.offer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import unnamed.Offer;
import unnamed.RemoteImageView;

/**
 * Shows the offer given in the "offer" extra; "parent" is the list it came from, and for the status
 * list (2) the offer's state is shown too.
 */
public class OfferDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Offer offer = (Offer) getIntent().getSerializableExtra("offer");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);

		RemoteImageView icon = new RemoteImageView(this);
		icon.setImageUrl(offer.iconUrl);
		// The view is added even without an icon, but GONE takes no space, so the text starts at
		// the top.
		icon.setVisibility(offer.iconUrl != null ? View.VISIBLE : View.GONE);
		layout.addView(icon);

		addText(layout, offer.name, android.R.style.TextAppearance_Large);
		addText(layout, offer.brief, android.R.style.TextAppearance_Medium);
		addText(layout, offer.bonus + " " + offer.currency, android.R.style.TextAppearance_Medium);
		// A missing extra reads as -1, so only an explicit 2 shows the status; status 1 shows
		// Completed and any other value shows Ongoing.
		if (getIntent().getIntExtra("parent", -1) == 2) {
			addText(layout, (offer.status == 1) ? "Completed" : "Ongoing", android.R.style.TextAppearance_Medium);
		}
		addText(layout, offer.description, android.R.style.TextAppearance_Small);

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);
		setContentView(scrollView);
	}

	/**
	 * Each call appends one TextView under the previous ones, so the order of calls is the order
	 * on screen.
	 */
	private void addText(LinearLayout layout, String text, int appearance) {
		TextView view = new TextView(this);
		view.setTextAppearance(this, appearance);
		view.setText(text);
		layout.addView(view);
	}
}
