/*
 * Builds a card-back thumbnail: it inflates the card-back layout, resolves the back image from
 * AppearanceDictionnary's CARD_BACK resource for the asset key, and reveals a premium or rate lock
 * badge. The view id is derived from the asset key, so callers can find a given back's thumbnail
 * by name.
 */
package com.tallelia.tele7solitaire.appearance.thumbnails;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary.DesignType;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary.LockType;
import com.tallelia.tele7solitaire.utils.Tools;

public class ThumbnailBackCard extends AppearanceThumbnail {

	public ThumbnailBackCard(Context ctx, String asset, LockType lockType) {
		super(ctx);
		// A null asset skips both the id lookup and the image below, leaving the view without a
		// derived id and showing the card image as the inflated layout has it.
		if (asset != null)
		{
			setId(Tools.getResId(ctx, "thumbnail_back_"+asset, "id"));
		}
		init(asset, lockType);
	}

	private void init(String asset, LockType lockType) {
		inflater.inflate(R.layout.appearance_thumbnail_back_card, this, true);
		if (asset != null)
		{
			String resValue = AppearanceDictionnary.getResource(DesignType.CARD_BACK, asset);
			((ImageView) findViewById(R.id.thumbnail_card)).setImageResource(Tools.getResId(getContext(), resValue, "drawable"));
		}
		// At most one badge is made visible; any other LockType leaves both badges as the layout
		// declares them.
		if (lockType == LockType.PREMIUM)
		{
			findViewById(R.id.premium_lock).setVisibility(View.VISIBLE);
		}
		else if (lockType == LockType.RATE)
		{
			findViewById(R.id.rate_lock).setVisibility(View.VISIBLE);
		}
	}

}
