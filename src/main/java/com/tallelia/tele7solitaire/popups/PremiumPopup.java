/*
 * Offers the premium in-app purchase and starts it when the user taps buy. init ties the close
 * button to cancel, which reaches the cancel listener and only logs. It ties the buy button to
 * launching the purchase through the application's in-app manager, followed by a dismiss. It also
 * registers a connection listener on that manager: once connected, prices are loaded and the first
 * one is written onto the buy button. The Activity is kept for launching the purchase and released
 * when the window detaches.
 */
package com.tallelia.tele7solitaire.popups;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;

public class PremiumPopup extends Popup {

    private Activity activity;
    private boolean fromAppearance;

    /**
     * Besides setting fromAppearance, this variant logs a "show" analytics event that the plain
     * constructor does not.
     */
    public PremiumPopup(Activity act, AppearanceDictionnary.DesignType lockCategory, String lockedElement) {

        super(act);

        this.activity = act;
        this.fromAppearance = true;

        setContentView(R.layout.popup_premium_option);

        init();

        MyAnalytics.trackDetailedEvent("premium", "show", null);
    }

    public PremiumPopup(Activity act) {

        super(act);

        this.activity = act;

        setContentView(R.layout.popup_premium_option);

        init();
    }

    private void init() {
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                actionClose();
            }
        });

        findViewById(R.id.popup_premium_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyAnalytics.trackDetailedEvent("premium", "close", null);
                // Calls cancel() rather than dismiss(), so the cancel listener runs actionClose
                // before the dialog goes away.
                cancel();
            }
        });

        findViewById(R.id.popup_premium_buy_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyAnalytics.trackDetailedEvent("premium", "buy", null);
                actionBuy();
            }
        });

        Typeface tm = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_REGULAR);
        CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_MEDIUM);
        Typeface tb = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_BOLD);

        ((TextView) findViewById(R.id.popup_premium_title)).setTypeface(tb);
        ((Button) findViewById(R.id.popup_premium_buy_button)).setTypeface(tm);
        ((Button) findViewById(R.id.popup_premium_btn_close)).setTypeface(tm);

        ((SolitaireApplication) getContext().getApplicationContext()).getInappManager().setConnectionListener(new Runnable() {
            @Override
            public void run() {
                ((SolitaireApplication) getContext().getApplicationContext()).getInappManager().loadPrices(new Runnable() {
                    @Override
                    public void run() {
                        showPrice((((SolitaireApplication) getContext().getApplicationContext()).getInappManager().getPrices())[0]);
                    }
                });
            }
        });
    }

    public void showPrice(String price){
        // The price is appended with no separator, so a label "X " and a price "1,99" give "X
        // 1,99".
        String string = getContext().getResources().getString(R.string.OptionPremiumBuy) + price;
        ((TextView) findViewById(R.id.popup_premium_buy_button)).setText(string);
    }

    private void actionClose() {
        Log.d("popup_premium", "close");
    }

    private void actionBuy() {
        Log.d("popup_premium", "buy");

        ((SolitaireApplication) getContext().getApplicationContext()).getInappManager().launchInapp(activity, 0);

        dismiss();
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the Activity reference once the dialog's window is gone.
        this.activity = null;
    }
}
