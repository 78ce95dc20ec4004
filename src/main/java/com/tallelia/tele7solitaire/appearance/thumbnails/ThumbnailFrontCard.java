/*
 * Builds a card-front thumbnail showing ace, jack, queen and king of one design, with the view id
 * derived from the asset key. Unlike the other thumbnails it takes no lock type, so it never
 * reveals a lock badge.
 */
package com.tallelia.tele7solitaire.appearance.thumbnails;

import android.content.Context;
import android.widget.ImageView;

import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary.DesignType;
import com.tallelia.tele7solitaire.utils.Tools;

public class ThumbnailFrontCard extends AppearanceThumbnail {

	public ThumbnailFrontCard(Context ctx, String asset, String cardsColor) {
		super(ctx);
		setId(Tools.getResId(ctx, "thumbnail_front_"+asset, "id"));
		init(asset, cardsColor);
	}

	private void init(String asset, String cardsColor) {
		inflater.inflate(R.layout.appearance_thumbnail_front, this, true);
		// The resource value is a suffix shared by the four face drawables, not a full drawable
		// name.
		String resValue = AppearanceDictionnary.getResource(DesignType.CARD_FRONT, asset);
		// Drawable names are cardsColor, then "_" plus the rank letter, then the suffix; with
		// cardsColor "black" and suffix "2", the four names are "black_a2", "black_j2", "black_q2"
		// and "black_k2".
		String aceImage = cardsColor+"_a"+resValue;
		String jackImage = cardsColor+"_j"+resValue;
		String queenImage = cardsColor+"_q"+resValue;
		String kingImage = cardsColor+"_k"+resValue;
		
		((ImageView) findViewById(R.id.thumbnail_front_ace)).setImageResource(Tools.getResId(getContext(), aceImage, "drawable"));
		((ImageView) findViewById(R.id.thumbnail_front_jack)).setImageResource(Tools.getResId(getContext(), jackImage, "drawable"));
		((ImageView) findViewById(R.id.thumbnail_front_queen)).setImageResource(Tools.getResId(getContext(), queenImage, "drawable"));
		((ImageView) findViewById(R.id.thumbnail_front_king)).setImageResource(Tools.getResId(getContext(), kingImage, "drawable"));
	}

}
