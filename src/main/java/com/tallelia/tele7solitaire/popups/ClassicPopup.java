/*
 * Shows a titled message dialog with a main button and, depending on the constructor, a second
 * option button. Both constructors inflate the layout and call init, which styles the views and
 * routes each button and the cancel path to actionMain or actionMinor. Those two methods run
 * whatever Runnable the setters stored, then dismiss. The Runnables are read only when the user
 * acts, so setMainBehaviour and setMinorBehaviour can be called any time before that.
 * setCancelBehaviour and invertCancelBehaviour replace the cancel mapping that init chose.
 */
package com.tallelia.tele7solitaire.popups;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.Tools;

public class ClassicPopup extends Popup {

    private Runnable mainBehaviour;
    private Runnable minorBehaviour;

    /**
     * Two-button variant: the option button shows optionButton, and both it and cancelling run the
     * minor behaviour.
     */
    public ClassicPopup(Context ctx, String title, String description, String mainBtn, String optionButton) {

        super(ctx);

        // The layout must be set before init, because every findViewById in init looks up views
        // inside it.
        setContentView(R.layout.popup_classic);

        init(title, description, mainBtn, true);
        TextView tv_minor = (TextView) findViewById(R.id.popup_classic_option_button);
        tv_minor.setText(optionButton);
    }

    /**
     * Single-button variant: the option button is hidden and cancelling runs the main behaviour.
     */
    public ClassicPopup(Context ctx, String title, String description, String mainBtn) {

        super(ctx);

        setContentView(R.layout.popup_classic);

        init(title, description, mainBtn, false);
    }

    /**
     * withOptionButton decides both whether the option button stays visible and which action a
     * cancel triggers; a null description hides the description view.
     */
    private void init(String title, String description, String label, boolean withOptionButton) {

        Typeface tf = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_MEDIUM);
        Typeface tr = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_REGULAR);

        ((Button) findViewById(R.id.popup_classic_main_button)).setTypeface(tr);
        ((Button) findViewById(R.id.popup_classic_main_button)).setText(label);
        findViewById(R.id.popup_classic_main_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionMain();
            }
        });

        if (withOptionButton){
            ((Button) findViewById(R.id.popup_classic_option_button)).setTypeface(tr);
            findViewById(R.id.popup_classic_option_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionMinor();
                }
            });

            // With two buttons, backing out or tapping outside counts as choosing the option
            // button.
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    actionMinor();
                }
            });
        }
        else{
            if (findViewById(R.id.popup_classic_option_space)!=null){
                findViewById(R.id.popup_classic_option_space).setVisibility(View.GONE);
            }
            ((LinearLayout) findViewById(R.id.popup_classic_option_button).getParent()).setWeightSum(2);
            findViewById(R.id.popup_classic_option_button).setVisibility(View.GONE);

            // With only one button, cancelling has the same effect as pressing it.
            setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    actionMain();
                }
            });
        }

        ((TextView)findViewById(R.id.popup_classic_title)).setTypeface(tf);
        ((TextView)findViewById(R.id.popup_classic_title)).setText(title);

        if (description!=null){
            ((TextView)findViewById(R.id.popup_classic_description)).setTypeface(tf);
            ((TextView)findViewById(R.id.popup_classic_description)).setText(description);
        }
        else{
            findViewById(R.id.popup_classic_description).setVisibility(View.GONE);
        }

    }

    public void setMainBehaviour(Runnable r){
        mainBehaviour = r;
    }

    public void setMinorBehaviour(Runnable r){
        minorBehaviour = r;
    }

    /**
     * Dialog keeps a single cancel listener, so this replaces the one init installed. The given
     * Runnable, which may be null, runs instead of actionMain or actionMinor, and then the dialog
     * is dismissed.
     */
    public void setCancelBehaviour(final Runnable r) {
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (r != null) {
                    r.run();
                }
                dismiss();
            }
        });
    }

    private void actionMain(){
        if (mainBehaviour!=null) mainBehaviour.run();
        dismiss();
    }

    private void actionMinor(){
        if (minorBehaviour!=null) minorBehaviour.run();
        dismiss();
    }

    public void unboldTitle(){
        Typeface tf = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_MEDIUM);
        ((TextView)findViewById(R.id.popup_classic_title)).setTypeface(tf);
        ((TextView)findViewById(R.id.popup_classic_title)).setTextSize(Tools.convertSpToSp(14, getContext()));
    }

    /**
     * Makes cancelling run the main behaviour even in the two-button variant, replacing any
     * earlier cancel listener.
     */
    public void invertCancelBehaviour() {
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                actionMain();
            }
        });
    }
}
