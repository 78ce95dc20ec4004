/*
 * Builds a sound thumbnail holding an icon and a label set in the DIN regular font. The key only
 * feeds the derived view id, while the icon is an already resolved drawable id and the name is
 * displayed as given.
 */
package com.tallelia.tele7solitaire.appearance.thumbnails;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.TextView;

import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader.CustomFont;
import com.tallelia.tele7solitaire.utils.Tools;

public class ThumbnailSound extends AppearanceThumbnail {

	public ThumbnailSound(Context ctx, String key, int image, String name) {
		super(ctx);
		setId(Tools.getResId(ctx, "thumbnail_sound_"+key, "id"));
		// The key is not passed on, so the icon and label depend only on image and name.
		init(name, image);
	}

	private void init(String name, int image) {
		inflater.inflate(R.layout.appearance_thumbnail_sound, this, true);
		// The typeface is fetched from CustomFontsLoader for each thumbnail and applied only to
		// the name label.
		Typeface din = CustomFontsLoader.getTypeFace(getContext(), CustomFont.DIN_REGULAR);
		((ImageView) findViewById(R.id.sound_icon)).setImageResource(image);
		((TextView) findViewById(R.id.sound_name)).setText(name);
		((TextView) findViewById(R.id.sound_name)).setTypeface(din);
	}

}
