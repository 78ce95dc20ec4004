/*
 * Shows the rate-the-app dialog and records in analytics what the user does with it, each event
 * tagged with where the dialog was opened from. The constructor logs the "show" event and then
 * builds the view in prepare(), where the origin picks the layout, the texts and the role of the
 * second button. Rating opens the app's store page, commenting opens ContactActivity, and closing
 * ends the dialog. The shared rate algorithm hears about rating and commenting. Every path that
 * ends the dialog runs the optional closeBehaviour, which callers register with
 * setCloseBehaviour().
 */
package com.tallelia.tele7solitaire.popups;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelia.tele7solitaire.ContactActivity;
import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.FlexibleBitmap;
import com.tallelia.tele7solitaire.utils.Tools;

public class RatePopup extends Popup {

    /**
     * Request code passed to startActivityForResult() when the store page is opened, so the
     * hosting activity's result handler can tell that result apart.
     */
    public static final int rCode = 1234;

    /**
     * Where the dialog was opened from. It picks the layout, title, description and second-button
     * behaviour, and getOriginString() turns it into the label for analytics events.
     */
    public enum RateOrigin {
        OPTIONS,
        APPEARANCE,
        AUTOMATIC_FIRST,
        AUTOMATIC
    }
    /**
     * The constructor's context. actionRate() casts it to Activity, so it must be an Activity or
     * tapping rate throws ClassCastException.
     */
    private Context ctx;
    private RateOrigin origin;
    private boolean already_rated;
    private Runnable closeBehaviour; // Runnable exécuté à la fermeture du popup

    /**
     * The "show" event is logged before prepare(), so it is recorded even if building the view
     * fails.
     */
    public RatePopup(Context context, RateOrigin from, boolean already) {
        super(context);
        ctx = context;
        origin = from;
        already_rated = already;
        MyAnalytics.trackDetailedEvent("rate", "show", getOriginString());
        prepare();
    }

    public void prepare() {
        int layoutId = R.layout.popup_rate;
        // Only APPEARANCE has its own layout. The other three origins share popup_rate, and
        // prepare() tells them apart afterwards.
        if (origin == RateOrigin.APPEARANCE) {
            layoutId = R.layout.popup_rate_appearance;
        }

        setContentView(layoutId);

        // Back or an outside tap goes through here. cancel() from the "later" button does too, so
        // that path logs both "later" and "close" and still runs closeBehaviour via actionClose().
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MyAnalytics.trackDetailedEvent("rate", "close", getOriginString());
                actionClose();
            }
        });

        // True for OPTIONS and AUTOMATIC. In those cases the second button opens the contact
        // screen. For APPEARANCE and AUTOMATIC_FIRST it only postpones.
        boolean close_displayed = isCloseDisplayed();

        findViewById(R.id.popup_rate_btn_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAnalytics.trackDetailedEvent("rate", "rate", getOriginString());
                actionRate();
            }
        });

        if (close_displayed) {
            findViewById(R.id.popup_rate_btn_comment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyAnalytics.trackDetailedEvent("rate", "comment", getOriginString());
                    actionComment();
                }
            });
        } else {
            // Without a comment option, the label describing it is hidden and the same button just
            // cancels the dialog.
            findViewById(R.id.popup_rate_comment_label).setVisibility(View.GONE);
            findViewById(R.id.popup_rate_btn_comment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyAnalytics.trackDetailedEvent("rate", "later", getOriginString());
                    cancel();
                }
            });
            // Only the postponing case relabels the button: "no" for APPEARANCE, "rate later" for
            // AUTOMATIC_FIRST. The comment case keeps the layout's text.
            if (origin == RateOrigin.APPEARANCE) {
                Button btn2 = (Button) findViewById(R.id.popup_rate_btn_comment);
                btn2.setText(getContext().getResources().getString(R.string.Non));
            }
            else if (origin == RateOrigin.AUTOMATIC_FIRST) {
                Button btn2 = (Button) findViewById(R.id.popup_rate_btn_comment);
                btn2.setText(getContext().getResources().getString(R.string.RateLater));
            }
        }
        // The same view as the comment/later button above, fetched again so its font and size can
        // be set whatever role it got.
        Button btn = (Button) findViewById(R.id.popup_rate_btn_comment);


        // Polices

        Typeface dinreg = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_REGULAR);
        Typeface dinmid = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_MEDIUM);
        Typeface dinbold = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_BOLD);

        ((TextView) findViewById(R.id.popup_rate_title)).setTypeface(dinbold);
        ((TextView) findViewById(R.id.popup_rate_description)).setTypeface(dinmid);

        ((TextView) findViewById(R.id.popup_rate_label_rate)).setTypeface(dinreg);
        ((TextView) findViewById(R.id.popup_rate_comment_label)).setTypeface(dinmid);
        btn.setTypeface(dinreg);

        // Russian gets size 14, German and Swedish get 13, and other languages keep the size from
        // the layout. The language is read again for each comparison.
        if (Tools.getLanguage(ctx).equals("ru") ) {
            btn.setTextSize(Tools.convertSpToSp(14, ctx));
        } else if (Tools.getLanguage(ctx).equals("de") || Tools.getLanguage(ctx).equals("sv")) {
            btn.setTextSize(Tools.convertSpToSp(13, ctx));
        }

        ((TextView) findViewById(R.id.popup_rate_title)).setText(chooseTitle());
        ((TextView) findViewById(R.id.popup_rate_description)).setText(chooseDescription());
    }

    private boolean isCloseDisplayed() {
        return origin == RateOrigin.OPTIONS || origin == RateOrigin.AUTOMATIC;
    }

    private String chooseTitle() {
        if (origin == RateOrigin.APPEARANCE) {
            return getContext().getString(R.string.AppearancePopupSave5StarsTitle);
        }
        return getContext().getString(R.string.OptionRateMessage);
    }
    private String chooseDescription() {
        if (origin == RateOrigin.APPEARANCE) {
            return getContext().getString(R.string.AppearancePopupSave5StarsMsg);
        }
        return getContext().getString(R.string.OptionRateText);
    }

    private void setRepeatedBackground(int rsc) {
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_rate_layout);
        // The background is sized from measured views, so the work waits for the first global
        // layout pass, when getWidth()/getHeight() are no longer zero.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout()
            {
                final RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_rate_layout);
                // The listener removes itself at once so the bitmap is built only on the first
                // layout. Before API 16 only the older removal method exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                Bitmap bg = BitmapFactory.decodeResource(getContext().getResources(), rsc);
                // The rectangle's edges are given in dp and converted to pixels for this screen.
                // The result is stretched to the outer layout's width and the inner linear
                // layout's height.
                FlexibleBitmap fb_bg = new FlexibleBitmap(bg, new Rect((int)Tools.convertDpToPixel(18, getContext()), (int)Tools.convertDpToPixel(22, getContext()), (int)Tools.convertDpToPixel(270, getContext()), (int)Tools.convertDpToPixel(128, getContext())), false);
                final LinearLayout linear = (LinearLayout) findViewById(R.id.popup_rate_linear);
                // setBackground() needs API 16, so older systems use the older
                // setBackgroundDrawable().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    layout.setBackground(new BitmapDrawable(getContext().getResources(), fb_bg.get(layout.getWidth(), linear.getHeight())));
                } else {
                    layout.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), fb_bg.get(layout.getWidth(), linear.getHeight())));
                }
            }
        });
    }

    public void setCloseBehaviour(Runnable runnable) {
        closeBehaviour = runnable;
    }

    /**
     * The rate algorithm is told about the rating before the store opens. It learns of it even if
     * no store app can handle the intent.
     */
    private void actionRate() {
        Log.d("popup_rate", "rate");

        ((SolitaireApplication)getContext().getApplicationContext()).getRateAlgorithm().handleDoneRate(getContext());

        String packageName = getContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

        // NO_HISTORY keeps the store activity out of the back stack once the user leaves it.
        // CLEAR_WHEN_TASK_RESET removes it when the task is reset.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        intent.addFlags(flags);

        Activity act = (Activity) ctx;
        act.startActivityForResult(intent, rCode);

        // dismiss() does not fire the cancel listener, so closeBehaviour is run here explicitly.
        dismiss();
        if (closeBehaviour != null) {
            closeBehaviour.run();
        }
    }

    /**
     * Choosing to comment counts as refusing to rate. It is recorded before the contact screen
     * opens.
     */
    private void actionComment() {
        Log.d("popup_rate", "comment");
        ((SolitaireApplication)getContext().getApplicationContext()).getRateAlgorithm().handleRefusedRate(getContext());

        Intent intent = new Intent(getContext(), ContactActivity.class);
        getContext().startActivity(intent);

        dismiss();
	    // As in actionRate(), dismiss() skips the cancel listener, so the close callback is run by
	    // hand.
	    if (closeBehaviour != null)
	    	closeBehaviour.run();
    }

    /**
     * Reached only through the cancel listener. By then the dialog is already going away, so
     * nothing is dismissed here.
     */
    private void actionClose() {
        Log.d("popup_rate", "close");
        if (closeBehaviour != null)
            closeBehaviour.run();
    }

    /**
     * Covers all four origins, so the analytics label is never left as the empty default.
     */
    private String getOriginString() {
        String where_s = "";
        switch(origin) {
            case OPTIONS:
                where_s = "options";
                break;
            case AUTOMATIC:
                where_s = "automatic";
                break;
            case AUTOMATIC_FIRST:
                where_s = "automatic_first";
                break;
            case APPEARANCE:
                where_s = "appearance";
                break;
        }
        return where_s;
    }
}
