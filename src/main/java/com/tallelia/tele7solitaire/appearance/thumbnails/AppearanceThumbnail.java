/*
 * Base view for the appearance picker's thumbnails: subclasses inflate their own layout into it
 * through the shared inflater, and select shows or hides the selection stroke and check mark that
 * layout must contain.
 */
package com.tallelia.tele7solitaire.appearance.thumbnails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.tallelia.tele7solitaire.R;

public class AppearanceThumbnail extends RelativeLayout {

	protected LayoutInflater inflater;
	
	protected AppearanceThumbnail(Context ctx)
	{
		super(ctx);
		inflater = LayoutInflater.from(getContext());
	}
	public void select(boolean selected)
	{
		// INVISIBLE rather than GONE keeps the stroke and check taking up their space, so the
		// thumbnail's size does not change when selection toggles.
		if (selected)
		{
			findViewById(R.id.selection_stroke).setVisibility(View.VISIBLE);
			findViewById(R.id.selection_check).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.selection_stroke).setVisibility(View.INVISIBLE);
			findViewById(R.id.selection_check).setVisibility(View.INVISIBLE);
		}
	}

}
