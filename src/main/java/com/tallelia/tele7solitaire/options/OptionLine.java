/*
 * A settings row view built from XML attributes: the constructor reads the label, note, icon,
 * switch flag and an option index mapped to OptionsActivity.OPTION, inflates option_line into
 * itself, then wires behaviour fetched from the hosting OptionsActivity. Switch rows start from
 * the current Options value and pass user toggles to a DoubleRunnable; other rows dim while
 * touched and run a Runnable on click. The context must be an OptionsActivity because
 * chooseClickBehaviour casts it. init must run first, since it sets trigger only for switch rows
 * and chooseClickBehaviour picks its branch from that.
 */
package com.tallelia.tele7solitaire.options;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallelia.tele7solitaire.OptionsActivity;
import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.Tools;

public class OptionLine extends LinearLayout {

    private LayoutInflater inflater;
    private SwitchCompat trigger;
    /**
     * The row's bounds in parent coordinates grown by 8dp on each side, captured on press and
     * tested on each move.
     */
    private Rect touchRect;
    /**
     * Taken by index into OPTION.values(), so optionType must be inside the enum's range or the
     * constructor throws; a missing attribute gives index 0.
     */
    private OptionsActivity.OPTION rowID;

    public OptionLine(Context context, AttributeSet attrs) {
        super(context,attrs);

        inflater = LayoutInflater.from(context);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OptionLine, 0, 0);

        try {
            boolean withSwitch = attributes.getBoolean(R.styleable.OptionLine_optionHasSwitch, false);
            String title = attributes.getString(R.styleable.OptionLine_optionLabel);
            String desc = attributes.getString(R.styleable.OptionLine_optionNote);
            // Icon used when the layout gives none.
            int iconRsc = attributes.getResourceId(R.styleable.OptionLine_optionPicture, R.drawable.icn_ratetheapp);
            int rowParam = attributes.getInt(R.styleable.OptionLine_optionType, 0);
            rowID = OptionsActivity.OPTION.values()[rowParam];
            init(withSwitch, title, desc, iconRsc);
        } finally {
            // In finally so the TypedArray is released even if init throws.
            attributes.recycle();
        }
        // Runs after init so the setSwitch calls there happen before any listener exists and are
        // not reverted.
        chooseClickBehaviour(context);
    }

    private void init(boolean isSwitch, String titleText, String descText, int iconRes) {
        inflater.inflate(R.layout.option_line, this, true);
        Typeface classic = CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_REGULAR);

        //first part: parameters
        if (!isSwitch) {
            findViewById(R.id.option_line_arrow).setVisibility(View.VISIBLE);
            findViewById(R.id.option_line_switch).setVisibility(View.GONE);
        } else {
            trigger = (SwitchCompat) findViewById(R.id.option_line_switch);
            // Relies on rowID being set before init; options not listed here leave the switch at
            // its layout default.
            switch (rowID) {
                case EXPERT: setSwitch(Options.isExpertModeEnabled()); break;
                case RELAX: setSwitch(Options.isRelaxModeEnabled()); break;
                case WINNING: setSwitch(Options.isWinningHandsEnabled()); break;
                case MUSIC: setSwitch(Options.isMusicEnabled()); break;
                case SOUND: setSwitch(Options.isSoundEnabled()); break;
                case HAND: setSwitch(Options.isRightHandedEnabled()); break;
                case SKIPANIM: setSwitch(Options.areAnimSkipped()); break;
            }

            // A checked switch starts with the white thumb; an unchecked one keeps the layout's
            // thumb until the listener sets the red one.
            if (trigger.isChecked())
                trigger.setThumbResource(R.drawable.switch_handle_white);
        }

        //second part: the content
        findViewById(R.id.option_line_icon).setBackgroundResource(iconRes);
        TextView title = (TextView)findViewById(R.id.option_line_title);
        title.setText(titleText);
        title.setTypeface(classic);

        // Rows without a note hide the description; the premium row is drawn in the accent colour
        // and hidden for players who are already premium.
        if (descText==null || descText.length()<=0) {
            findViewById(R.id.option_line_description).setVisibility(GONE);

            if (rowID == OptionsActivity.OPTION.PREMIUM) {
                title.setTextColor(getResources().getColor(R.color.colorAccent));
                title.setTypeface(CustomFontsLoader.getTypeFace(getContext(), CustomFontsLoader.CustomFont.DIN_REGULAR));
                if (((SolitaireApplication)getContext().getApplicationContext()).isPremium())
                    setVisibility(GONE);
            }
        } else {
            TextView description = (TextView)findViewById(R.id.option_line_description);
            description.setText(descText);
            description.setTypeface(classic);
        }
    }

    private void chooseClickBehaviour(Context ctx) {
        if (trigger != null) {
            // Fetched once at build time, so later changes in the activity's behaviour map do not
            // reach this row.
            final Tools.DoubleRunnable behaviour = ((OptionsActivity)ctx).getRowSwitchBehaviour(rowID);
            trigger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // changes not made by the user (and not flagged by the activity) are reverted
                    if (!buttonView.isPressed() && !OptionsActivity.SHITTY_FLAG_BECAUSE_SWITCH_SUCKS) {
                        buttonView.setChecked(!isChecked);
                    } else {
                        // Cleared so the flag covers only one programmatic change.
                        OptionsActivity.SHITTY_FLAG_BECAUSE_SWITCH_SUCKS = false;
                        if (isChecked) {
                            ((SwitchCompat) buttonView).setThumbResource(R.drawable.switch_handle_white);
                            behaviour.run(true);
                        } else {
                            ((SwitchCompat) buttonView).setThumbResource(R.drawable.switch_handle_red);
                            behaviour.run(false);
                        }
                    }
                }
            });
        } else {
            final Runnable behaviour = ((OptionsActivity)ctx).getRowBehaviour(rowID);
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_BUTTON_PRESS:
                            // Half alpha shows the press.
                            view.setAlpha(0.5f);
                            touchRect = new Rect(
                                    view.getLeft()-(int)Tools.convertDpToPixel(8, getContext()),
                                    view.getTop()-(int)Tools.convertDpToPixel(8, getContext()),
                                    view.getRight()+(int)Tools.convertDpToPixel(8, getContext()),
                                    view.getBottom()+(int)Tools.convertDpToPixel(8, getContext()));
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // getX and getY are relative to the view, so adding left and top puts
                            // the point in the parent coordinates of touchRect; with left 0, width
                            // 300 and 8dp at 16px, x from -16 to 316 stays dimmed.
                            if (!touchRect.contains(view.getLeft()+(int)motionEvent.getX(), view.getTop()+(int)motionEvent.getY()))
                                view.setAlpha(1.0f);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                        case MotionEvent.ACTION_BUTTON_RELEASE:
                            view.setAlpha(1.0f);
                            break;
                    }
                    // Returning false leaves the event to the view's normal handling, so the click
                    // listener still fires.
                    return false;
                }
            });
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    behaviour.run();
                }
            });
        }
    }

    /**
     * Once the listener is attached, a call here is reverted by it unless the activity's static
     * flag is set first.
     */
    public void setSwitch(boolean state) {
        if(trigger!=null)
            trigger.setChecked(state);
    }
    public void updateTitle(String newtitle) {
        ((TextView)findViewById(R.id.option_line_title)).setText(newtitle);
    }
    /**
     * Dims only the title and icon, leaving the arrow or switch as they are.
     */
    public void gray() {
        ((TextView)findViewById(R.id.option_line_title)).setTextColor(getContext().getResources().getColor(R.color.darkLabel));
        findViewById(R.id.option_line_title).setAlpha(0.5f);
        findViewById(R.id.option_line_icon).setAlpha(0.5f);
    }
}
