/*
 * Shows a thank-you dialog after rating, with two buttons. The main button sets the player's card
 * back to the "gold" design in the application's chosen appearance and saves it to file before
 * dismissing. The close button only dismisses. The constructor inflates the layout before init(),
 * because init() looks up those views. setRepeatedBackground() stretches a resource bitmap behind
 * the dialog once the layout has been measured.
 */
package com.tallelia.tele7solitaire.popups;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.FlexibleBitmap;
import com.tallelia.tele7solitaire.utils.Tools;

public class ThanksForRatePopup extends Popup {

    public ThanksForRatePopup(Context ctx) {
        super(ctx);
        setContentView(R.layout.popup_thanks_rate);
        init();
    }

    private void init() {
        Typeface dinmid = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_MEDIUM);
        Typeface dinbold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_BOLD);

        ((TextView) findViewById(R.id.popup_thanks_rate_title)).setTypeface(dinbold);
        ((TextView) findViewById(R.id.popup_thanks_rate_desc)).setTypeface(dinmid);
        ((Button) findViewById(R.id.popup_thanks_rate_button)).setTypeface(dinbold);

        findViewById(R.id.popup_thanks_rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SolitaireApplication)getContext().getApplicationContext()).getChosenAppearance().setElement(AppearanceDictionnary.DesignType.CARD_BACK, "gold");
                ((SolitaireApplication)getContext().getApplicationContext()).getChosenAppearance().saveToFile(getContext());
                // The dialog closes only after the save has returned.
                dismiss();
            }
        });
        findViewById(R.id.popup_thanks_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without the button leaves the current card back unchanged.
                dismiss();
            }
        });
    }

    private void setRepeatedBackground(int rsc) {
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_thanks_rate_layout);
        // Waits for the first layout pass so the outer layout's width and the inner layout's
        // height are measured before the bitmap is sized.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout()
            {
                final RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_thanks_rate_layout);
                // Removing the listener first keeps the bitmap from being rebuilt on every later
                // layout. The method name differs before and after API 16.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                Bitmap bg = BitmapFactory.decodeResource(getContext().getResources(), rsc);
                // The rectangle edges 18, 22, 270 and 128 are in dp and converted to pixels for
                // the current screen density.
                FlexibleBitmap fb_bg = new FlexibleBitmap(bg, new Rect((int)Tools.convertDpToPixel(18, getContext()), (int)Tools.convertDpToPixel(22, getContext()), (int)Tools.convertDpToPixel(270, getContext()), (int)Tools.convertDpToPixel(128, getContext())), false);
                final LinearLayout linear = (LinearLayout) findViewById(R.id.popup_thanks_rate_linear);
                // setBackground() exists only from API 16, so older systems use
                // setBackgroundDrawable().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layout.setBackground(new BitmapDrawable(getContext().getResources(), fb_bg.get(layout.getWidth(), linear.getHeight())));
                } else {
                    layout.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), fb_bg.get(layout.getWidth(), linear.getHeight())));
                }
            }
        });
    }
}
