/*
 * Builds a background-color thumbnail: the id comes from "thumbnail_color_" plus the color key,
 * and the image is the drawable named by AppearanceDictionnary's BACKGROUND_COLOR thumbnail entry,
 * with a premium or rate lock badge revealed when lockType asks for one.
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

public class ThumbnailColor extends AppearanceThumbnail {

	public ThumbnailColor(Context ctx, String color, LockType lockType) {
		super(ctx);
		setId(Tools.getResId(ctx, "thumbnail_color_"+color, "id"));
		init(color, lockType);
	}

	private void init(String color, LockType lockType) {
		inflater.inflate(R.layout.appearance_thumbnail_color, this, true);
		// Uses getThumbnail rather than getResource, so the preview drawable can differ from the
		// one applied to the table.
		String resValue = AppearanceDictionnary.getThumbnail(DesignType.BACKGROUND_COLOR, color);
		((ImageView) findViewById(R.id.thumbnail_color)).setImageResource(Tools.getResId(getContext(), resValue, "drawable"));
		
		// Only PREMIUM and RATE reveal a badge; otherwise the badges keep the layout's visibility.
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
