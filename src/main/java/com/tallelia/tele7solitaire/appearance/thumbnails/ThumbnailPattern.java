/*
 * Builds a background-pattern thumbnail: the id is "thumbnail_pattern_" plus the pattern key, the
 * image is the drawable named by AppearanceDictionnary's BACKGROUND_PATTERN thumbnail entry, and a
 * premium or rate lock badge is revealed when lockType asks for one.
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

public class ThumbnailPattern extends AppearanceThumbnail {

	public ThumbnailPattern(Context ctx, String pattern, LockType lockType) {
		super(ctx);
		setId(Tools.getResId(ctx, "thumbnail_pattern_"+pattern, "id"));
		init(pattern, lockType);
	}

	private void init(String pattern, LockType lockType) {
		inflater.inflate(R.layout.appearance_thumbnail_pattern, this, true);
		String resValue = AppearanceDictionnary.getThumbnail(DesignType.BACKGROUND_PATTERN, pattern);
		((ImageView) findViewById(R.id.thumbnail_pattern)).setImageResource(Tools.getResId(getContext(), resValue, "drawable"));
		
		// At most one lock badge is shown; any other lockType leaves both as the inflated layout
		// sets them.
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
