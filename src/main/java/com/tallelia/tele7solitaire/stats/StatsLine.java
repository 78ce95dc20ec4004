/*
 * Builds one row of the statistics screen: a title read from an XML attribute and a value set
 * later from code, both shown in the regular DIN font. The constructor reads the attribute,
 * inflates the row layout into this view and styles it; callers then fill the value with setValue.
 */
package com.tallelia.tele7solitaire.stats;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;

public class StatsLine extends LinearLayout {

    private LayoutInflater inflater;

    public StatsLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);

        TypedArray a
                = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StatsLine, 0, 0);

        // recycle sits in finally so the styled attributes are released even if inflation or font
        // loading in init throws.
        try {
            String title = a.getString(R.styleable.StatsLine_statsTitle);
            init(title);
        } finally {
            a.recycle();
        }

    }

    private void init(String title){
        // attachToRoot true puts the inflated children directly inside this LinearLayout, so the
        // findViewById calls here and in setValue search only this row.
        inflater.inflate(R.layout.stat_line, this, true);

        Typeface regular = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_REGULAR);
        ((TextView) findViewById(R.id.stat_row_title)).setText(title);
        ((TextView) findViewById(R.id.stat_row_title)).setTypeface(regular);
        ((TextView) findViewById(R.id.stat_row_value)).setTypeface(regular);
    }

    public void setValue(String value){
        ((TextView) findViewById(R.id.stat_row_value)).setText(value);
    }
}
