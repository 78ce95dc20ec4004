/*
 * Explains one game option and lets the user accept or refuse it. The constructor takes the title,
 * button label and description text from string resources according to the option. init then wires
 * fonts and handlers, and fillDescription adds one centred text line per description string.
 * Accepting runs acceptBehaviour; the refuse button, a back press and an outside touch all go
 * through refuse and refuseBehaviour, and both paths dismiss. The Runnables are read when the user
 * acts, so the setters can be called after construction. setRepeatedBackground builds a background
 * bitmap after the first layout pass.
 */
package com.tallelia.tele7solitaire.popups;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelia.tele7solitaire.OptionsActivity;
import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.FlexibleBitmap;
import com.tallelia.tele7solitaire.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class OptionDetailPopup extends Popup {

    private Runnable acceptBehaviour;
    private Runnable refuseBehaviour;

    public OptionDetailPopup(Context ctx, OptionsActivity.OPTION option) {

        super(ctx);

        // Inflated before the switch because init and fillDescription look up views inside this
        // layout.
        setContentView(R.layout.popup_option_detail);

        // Only EXPERT and WINNING are handled. For any other option an error is logged and init is
        // never called, so neither the buttons nor cancelling get handlers, and the popup keeps
        // the layout's default text.
        switch (option){
            case EXPERT:
                init(ctx.getString(R.string.OptionExpertModeMessage), ctx.getString(R.string.OptionExpertModeButton1));

                // The description is a list so fillDescription can add several lines; each handled
                // option passes a single line.
                List<String> exp = new ArrayList<String>();
                exp.add(ctx.getString(R.string.OptionExpertModeMessage2));
                fillDescription(exp);
                break;
            case WINNING:
                init(ctx.getString(R.string.OptionWinningDealMessage), ctx.getString(R.string.OptionWinningDealButton1));

                List<String> win = new ArrayList<String>();
                win.add(ctx.getString(R.string.OptionWinningDealMessage2));
                fillDescription(win);
                break;
            default:
                Log.e("error", "Unknown option asked for details " + option);
                break;
        }
    }

    /**
     * Installs the cancel listener first, so closing by back press or outside touch is treated as
     * a refusal.
     */
    private void init(String title, String optionButton) {

        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                refuse();
            }
        });

        ((TextView)findViewById(R.id.popup_option_detail_title)).setText(title);
        ((Button)findViewById(R.id.popup_option_detail_accept)).setText(optionButton);

        Typeface tb = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_BOLD);
        Typeface tr = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_REGULAR);

        ((TextView)findViewById(R.id.popup_option_detail_title)).setTypeface(tb);
        ((Button)findViewById(R.id.popup_option_detail_accept)).setTypeface(tr);
        ((Button)findViewById(R.id.popup_option_detail_refuse)).setTypeface(tr);

        findViewById(R.id.popup_option_detail_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept();
            }
        });
        findViewById(R.id.popup_option_detail_refuse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuse();
            }
        });
    }

    /**
     * Appends to popup_option_detail_lines, so calling it twice stacks both sets of lines; an
     * empty list adds nothing.
     */
    private void fillDescription(List<String> description){
        LinearLayout linear = (LinearLayout) findViewById(R.id.popup_option_detail_lines);

        Typeface tm = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_MEDIUM);

        // One LayoutParams object, with 2 dp top and bottom margins and centre gravity, is given
        // to every line.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(0,  (int) Tools.convertDpToPixel(2, getContext()), 0, (int) Tools.convertDpToPixel(2, getContext()));
        p.gravity = Gravity.CENTER;

        // Each string becomes its own TextView, added in list order.
        for (int i = 0; i < description.size(); i++){
            // create textview
            TextView t = new TextView(getContext());
            t.setLayoutParams(p);
            t.setTypeface(tm);
            t.setTextColor(getContext().getResources().getColor(R.color.darkLabel));
            t.setTextSize(Tools.convertSpToSp(12, getContext()));
            t.setText(description.get(i));
            t.setGravity(Gravity.CENTER);

            // add it
            linear.addView(t);
        }
    }

    /**
     * Waits for the global layout pass so the layout and content have real sizes, then sets a
     * background built from bg_popup.
     */
    private void setRepeatedBackground() {
        final RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.popup_option_detail_layout);
        relativeLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        RelativeLayout layout = (RelativeLayout) findViewById(R.id.popup_option_detail_layout);
                        // Removing the listener at once keeps the bitmap from being rebuilt on
                        // every later layout; before Jelly Bean only the older removal method name
                        // exists.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            layout.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        } else {
                            layout.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                        Bitmap src = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bg_popup);
                        // Rect takes left, top, right and bottom, given here in dp and converted
                        // to pixels.
                        FlexibleBitmap bitmap = new FlexibleBitmap(src, new Rect((int) Tools.convertDpToPixel(18, getContext()),
                                (int) Tools.convertDpToPixel(22, getContext()), (int) Tools.convertDpToPixel(270, getContext()), (int)Tools.convertDpToPixel(128, getContext())), false);
                        LinearLayout content = (LinearLayout) findViewById(R.id.popup_option_detail_linear);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            // The bitmap is sized to the outer layout's width and the content
                            // LinearLayout's height.
                            layout.setBackground(new BitmapDrawable(getContext().getResources(), bitmap.get(layout.getWidth(), content.getHeight())));
                        } else {
                            layout.setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), bitmap.get(layout.getWidth(), content.getHeight())));
                        }
                    }
                });
    }

    public void setAcceptBehaviour(Runnable r){
        acceptBehaviour = r;
    }

    public void setRefuseBehaviour(Runnable r){
        refuseBehaviour = r;
    }

    private void accept(){
        if (acceptBehaviour !=null) acceptBehaviour.run();
        dismiss();
    }

    /**
     * Reached from the refuse button and from any cancel.
     */
    private void refuse(){
        if (refuseBehaviour !=null) refuseBehaviour.run();
        dismiss();
    }

}
