/*
 * Screen where the player edits the solitaire appearance (card backs, card fronts, background
 * colour and pattern, and music), with a live preview and a save step. On creation it reads the
 * application's chosen profile and snapshots every choice into initialProfile. It then wires four
 * tab buttons: each handler resets all tab icons, highlights its own, has TabAdapter fill the
 * shared containers and selects the profile's current thumbnail. Choices flow into profile and
 * into updatePreview, and the snapshot is what back navigation and the analytics string compare
 * against. Saving passes through tryToSave, which may divert to a premium or rate popup, and
 * onActivityResult replays that interrupted attempt with the remembered leaving flag.
 */
package com.tallelia.tele7solitaire;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary.DesignType;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary.LockType;
import com.tallelia.tele7solitaire.appearance.AppearanceProfile;
import com.tallelia.tele7solitaire.appearance.TabAdapter;
import com.tallelia.tele7solitaire.appearance.thumbnails.ThumbnailBackCard;
import com.tallelia.tele7solitaire.appearance.thumbnails.ThumbnailColor;
import com.tallelia.tele7solitaire.appearance.thumbnails.ThumbnailFrontCard;
import com.tallelia.tele7solitaire.appearance.thumbnails.ThumbnailPattern;
import com.tallelia.tele7solitaire.appearance.thumbnails.ThumbnailSound;
import com.tallelia.tele7solitaire.popups.ClassicPopup;
import com.tallelia.tele7solitaire.popups.Popup;
import com.tallelia.tele7solitaire.popups.PremiumPopup;
import com.tallelia.tele7solitaire.popups.RatePopup;
import com.tallelia.tele7solitaire.popups.RatePopup.RateOrigin;
import com.tallelia.tele7solitaire.popups.ThanksForRatePopup;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.Tools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppearanceActivity extends AppCompatActivity {

    /**
     * Live appearance choices being edited; selections, random picks and the discard path all act
     * on it, and save writes it to file.
     */
    private AppearanceProfile profile;
    /**
     * Choice per DesignType taken in initData and replaced after each non-leaving save; comparing
     * profile against it decides whether back navigation asks to save, and it feeds
     * getWhatChangedString.
     */
    private HashMap<AppearanceDictionnary.DesignType,String> initialProfile;
    /**
     * Tab on screen, set only by the load*Tab methods; the background tab records
     * BACKGROUND_PATTERN, never BACKGROUND_COLOR. It is written to the bundle in
     * onSaveInstanceState so recreation reopens the same tab.
     */
    private DesignType currentTab;
    private boolean lastAttempt; // used once the inapp purchase is finished, to resume what we were trying to do

    /**
     * Passed together with tabTitleContainer to TabAdapter.load every time a tab is opened.
     */
    private RelativeLayout scrollViewsContainer;
    private TabAdapter tabAdapter;
    private RelativeLayout tabTitleContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Re-applies the immersive flags whenever system UI visibility changes, so bars that
        // reappear are hidden again.
        this.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Entry slide; the exits in save and onBackPressed use the mirrored pair so the screen
        // slides back out to the right.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        setContentView(R.layout.activity_appearance);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow routes to onBackPressed so it gets the same unsaved-changes check as the
        // back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must run before initViews, which reads profile and tabAdapter.
        initData();

        // we tell to initViews from where we come
        initViews(savedInstanceState!=null ? savedInstanceState.getInt("currentTab"):0);

        // Styles the toolbar and wires save; onResume calls it again.
        initToolbar(toolbar);

        setSystemUiVisibilityMode();
    }


    /**
     * Clears the built-in title so only the layout's own toolbar_title view shows, styles it and
     * the save action with the DIN medium face, and wires save to a non-leaving attempt. Because
     * onResume calls it again, the save listener is simply replaced each time.
     */
    private void initToolbar(Toolbar toolbar){
        Typeface classic = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_MEDIUM);

        toolbar.setTitle("");

        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTypeface(classic);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTextSize(Tools.convertSpToSp(22, this));

        toolbar.findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryToSave(false);
            }
        });

        ((TextView) toolbar.findViewById(R.id.action_save)).setTypeface(classic);
        ((TextView) toolbar.findViewById(R.id.action_save)).setTextSize(Tools.convertSpToSp(14, this));
    }

    /**
     * Attach all required views to be reloaded
     */
    private void initViews(int tab){

        scrollViewsContainer = (RelativeLayout) findViewById(R.id.appearance_tab_content);
        tabTitleContainer = (RelativeLayout) findViewById(R.id.appearance_tab_title);

        findViewById(R.id.appearance_tab_backcards).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View vv) {
                loadBackTab();
            }
        });
        findViewById(R.id.appearance_tab_front).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View vv) {
                loadFrontTab();
            }
        });
        findViewById(R.id.appearance_tab_background).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View vv) {
                loadBackgroundTab();
            }
        });
        findViewById(R.id.appearance_tab_music).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View vv) {
                loadMusicTab();
            }
        });

        Typeface medium = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_MEDIUM);
        // Only children 0 and 1 of each tab button are checked, and the font is set only on those
        // that are TextViews; unloadAllTabs treats child 0 as the icon and child 1 as the label.
        for(int i=0;i<2;i++){
            if(TextView.class.isAssignableFrom(((LinearLayout)findViewById(R.id.appearance_tab_backcards)).getChildAt(i).getClass())) {
                ((TextView) ((LinearLayout) findViewById(R.id.appearance_tab_backcards)).getChildAt(i)).setTypeface(medium);
            }
            if(TextView.class.isAssignableFrom(((LinearLayout)findViewById(R.id.appearance_tab_front)).getChildAt(i).getClass())) {
                ((TextView) ((LinearLayout) findViewById(R.id.appearance_tab_front)).getChildAt(i)).setTypeface(medium);
            }
            if(TextView.class.isAssignableFrom(((LinearLayout)findViewById(R.id.appearance_tab_background)).getChildAt(i).getClass())) {
                ((TextView) ((LinearLayout) findViewById(R.id.appearance_tab_background)).getChildAt(i)).setTypeface(medium);
            }
            if(TextView.class.isAssignableFrom(((LinearLayout)findViewById(R.id.appearance_tab_music)).getChildAt(i).getClass())) {
                ((TextView) ((LinearLayout) findViewById(R.id.appearance_tab_music)).getChildAt(i)).setTypeface(medium);
            }
        }

        findViewById(R.id.appearance_random_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View vv) {
                randomizeDesign();
            }
        });

        // Dims the random button to half opacity while pressed; returning false leaves the event
        // unconsumed so the click listener above still fires.
        findViewById(R.id.appearance_random_button).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View vv, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN)   {
                    vv.setAlpha(0.5f);
                }
                else if(ev.getAction() == MotionEvent.ACTION_UP){
                    vv.setAlpha(1);
                }
                return false;
            }
        });


        // preview lists
        loadTab(AppearanceDictionnary.DesignType.fromInt(tab));

        // previews
        updatePreview(AppearanceDictionnary.DesignType.CARD_BACK, profile.getChoice(AppearanceDictionnary.DesignType.CARD_BACK));
        updatePreview(AppearanceDictionnary.DesignType.CARD_FRONT, profile.getChoice(AppearanceDictionnary.DesignType.CARD_FRONT));
        updatePreview(AppearanceDictionnary.DesignType.BACKGROUND_COLOR, profile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_COLOR));
        // MUSIC is left out because updatePreview has nothing to paint for it.
        updatePreview(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN, profile.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN));
    }

    /**
     * Maps a restored tab to its loader; a null type falls back to the card-back tab, and both
     * background types open the single background tab.
     */
    private void loadTab(AppearanceDictionnary.DesignType chosenTab){
        Log.d("canard","choosing which tab to load from "+chosenTab);
        DesignType tab = chosenTab==null ? DesignType.CARD_BACK : chosenTab;
        switch (tab){
            case BACKGROUND_COLOR:
            case BACKGROUND_PATTERN:
                loadBackgroundTab();
                break;
            case CARD_BACK:
                loadBackTab();
                break;
            case CARD_FRONT:
                loadFrontTab();
                break;
            case MUSIC:
                loadMusicTab();
                break;
            default:
                break;
        }
    }

    private void initData(){
        // create profile and pass profile to view
        profile = ((SolitaireApplication)getApplication()).getChosenAppearance();

        // The adapter is created here, before any tab is loaded, since every loader and select
        // method calls into it.
        tabAdapter = new TabAdapter(this);

        // will be used in case user want to back without making any save
        // should trigger a popup telling the results won't be saved, proceed with a copy of this object
        initialProfile = new HashMap<>();
        // Copies each choice into a new map one type at a time, so later changes to profile do not
        // alter the snapshot.
        for(DesignType type : DesignType.values()){
            initialProfile.put(type, profile.getChoice(type));
        }

        lastAttempt = false;
    }

    public void updateProfile(DesignType type, String selectedValue){
        // Changes only the model; the preview changes separately through updatePreview. The change
        // is what onBackPressed later detects against initialProfile.
        profile.setElement(type, selectedValue);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the tab's id so onCreate can pass it back through DesignType.fromInt to
        // initViews; a background tab is stored as BACKGROUND_PATTERN, which loadTab sends to the
        // background tab.
        outState.putInt("currentTab", AppearanceDictionnary.DesignType.getID(currentTab));
        super.onSaveInstanceState(outState);
    }

    /**
     * Called when the user clicks on "save"
     * should check whether something is locked and perform a save
     */
    private void tryToSave(boolean leaving){
        // no matter what, should check
        // If anything is locked, should refer to solitaireapplication
        lastAttempt = leaving;
        // The leaving flag was stored first so onActivityResult can replay this attempt. Premium
        // is checked before rate: with locks [PREMIUM, RATE], a premium user who isn't kind gets
        // the rate popup, while a user who is both, or locks naming neither type, goes straight to
        // save.
        List<LockType> locks = profile.isLocked();
        if(locks!=null && locks.size() > 0){
            if(locks.contains(LockType.PREMIUM) && !( ((SolitaireApplication)getApplication()).isPremium() )){
                showPremiumPopup();
            }
            else if(locks.contains(LockType.RATE) && !( ((SolitaireApplication)getApplication()).isKind() )){
                showRatePopup();
            }
            else{
                save(leaving);
            }
        }
        else{
            // A null or empty lock list saves at once.
            save(leaving);
        }
    }

    /**
     * Writes the profile to file and logs which types changed since the last snapshot; the
     * analytics string is built before initialProfile is replaced, otherwise every flag would read
     * 1. Leaving finishes with the exit slide; staying resets the snapshot to the saved choices
     * and shows an acknowledgement.
     */
    private void save(boolean leaving){
        profile.saveToFile(this);
        MyAnalytics.trackDetailedEvent("appearance","saved",getWhatChangedString());
        if(leaving) {
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
        else{
            // The saved profile becomes the new initialProfile
            // Because it's a HashMap, we want a copy
            initialProfile = (HashMap<AppearanceDictionnary.DesignType,String>) profile.getChoices().clone();

            // acknowledge save for user
            ClassicPopup ackPopup = new ClassicPopup(this,
                    getString(R.string.AppearancePopUpSaveKey),
                    null,
                    getString(R.string.Ok)
            );
            // Only the staying path shows this, since the leaving path has already finished the
            // activity.
            ackPopup.show();

        }
    }

    /**
     * Update preview based on current tab and selected element
     */
    public void updatePreview(DesignType changedType, String newValue){
        // Each type paints only its own preview views, so calling this for one type never resets
        // another.
        switch (changedType){
            case CARD_BACK:
                // The same drawable goes on all five card-back slots of the preview.
                int back = Tools.getResId(this, AppearanceDictionnary.getResource(DesignType.CARD_BACK, newValue), "drawable");
                ((ImageView)findViewById(R.id.appearance_preview_left_1)).setImageResource(back);
                ((ImageView)findViewById(R.id.appearance_preview_center_1)).setImageResource(back);
                ((ImageView)findViewById(R.id.appearance_preview_right_1)).setImageResource(back);
                ((ImageView)findViewById(R.id.appearance_preview_right_2)).setImageResource(back);
                ((ImageView)findViewById(R.id.appearance_preview_right_3)).setImageResource(back);
                break;
            case CARD_FRONT:
                // Face previews use the CARD_FRONT resource as a suffix: with suffix S the four
                // drawables looked up are s_kS, d_qS, h_kS and c_qS.
                int res1 = Tools.getResId(this, "s_k"+AppearanceDictionnary.getResource(DesignType.CARD_FRONT, newValue), "drawable");
                int res2 = Tools.getResId(this, "d_q"+AppearanceDictionnary.getResource(DesignType.CARD_FRONT, newValue), "drawable");
                int res3 = Tools.getResId(this, "h_k"+AppearanceDictionnary.getResource(DesignType.CARD_FRONT, newValue), "drawable");
                int res4 = Tools.getResId(this, "c_q"+AppearanceDictionnary.getResource(DesignType.CARD_FRONT, newValue), "drawable");

                ((ImageView)findViewById(R.id.appearance_preview_center_2)).setImageResource(res1);
                ((ImageView)findViewById(R.id.appearance_preview_center_3)).setImageResource(res2);
                ((ImageView)findViewById(R.id.appearance_preview_right_4)).setImageResource(res3);
                ((ImageView)findViewById(R.id.appearance_preview_right_5)).setImageResource(res4);
                break;
            case BACKGROUND_COLOR:
                String backColor = AppearanceDictionnary.getResource(DesignType.BACKGROUND_COLOR, newValue);
                // The single name background_appearance is treated as a drawable; any other value
                // goes to Color.parseColor, which throws IllegalArgumentException for a string it
                // can't parse.
                if(backColor.equals("background_appearance")){
                    int res = Tools.getResId(this, backColor, "drawable");
                    ((RelativeLayout)findViewById(R.id.appearance_preview_layout)).setBackgroundResource(res);
                }
                else {
                    ((RelativeLayout) findViewById(R.id.appearance_preview_layout)).setBackgroundColor(Color.parseColor(backColor));
                }
                // hide or show grain, only retro or tele7 = hidden
                if(newValue.contains("retro") || newValue.contains("tele7")) findViewById(R.id.appearance_preview_grain).setVisibility(View.INVISIBLE);
                else findViewById(R.id.appearance_preview_grain).setVisibility(View.VISIBLE);
                break;
            case BACKGROUND_PATTERN:
                String backPattern = AppearanceDictionnary.getResource(DesignType.BACKGROUND_PATTERN, newValue);
                // A null resource means no pattern: the overlay is made invisible, not cleared, so
                // its last drawable stays set while hidden.
                if(backPattern != null){
                    int res = Tools.getResId(this, backPattern, "drawable");
                    findViewById(R.id.appearance_preview_pattern).setBackgroundResource(res);
                    findViewById(R.id.appearance_preview_pattern).setVisibility(View.VISIBLE);
                }
                else{
                    findViewById(R.id.appearance_preview_pattern).setVisibility(View.INVISIBLE);
                }
                break;
            case MUSIC:
                // nothing to do for now
                break;
            default:break;
        }
    }

    /**
     * Applies a random profile by two routes: every type except currentTab is written to profile
     * and previewed directly, while the current tab's value goes through its select method so its
     * visible thumbnail list follows. On the background tab currentTab is BACKGROUND_PATTERN, so
     * the colour is applied by the loop and then selected again in the final branch.
     */
    private void randomizeDesign(){

        // get random profile
        HashMap<AppearanceDictionnary.DesignType,String> randomProfile = AppearanceDictionnary.getRandomProfile();

        // every type but the current tab is applied here, the current tab is selected through its thumbnails below
        for(DesignType type : AppearanceDictionnary.DesignType.values()){
            if(type != currentTab){
                // profile
                Log.d("patate","update Preview "+type);
                profile.setElement(type, randomProfile.get(type));
                // preview
                updatePreview(type, randomProfile.get(type));
            }
        }

        // The last branch is the background tab, whose thumbnails hold both colour and pattern.
        if(currentTab == DesignType.CARD_BACK) selectCardBack(randomProfile.get(AppearanceDictionnary.DesignType.CARD_BACK));
        else if(currentTab == DesignType.CARD_FRONT) selectCardFront(randomProfile.get(AppearanceDictionnary.DesignType.CARD_FRONT));
        else if(currentTab == DesignType.MUSIC) selectSound(randomProfile.get(AppearanceDictionnary.DesignType.MUSIC));
        else{
            selectBackColor(randomProfile.get(AppearanceDictionnary.DesignType.BACKGROUND_COLOR));
            selectBackPattern(randomProfile.get(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN));
        }
    }

    /**
     * Find right thumbnail and activate it if it exists
     */
    public void selectCardBack(String elementID){
        // The thumbnail view id is looked up by name: element id abc gives thumbnail_back_abc, and
        // the four methods below use the same scheme with their own prefixes. The found view, cast
        // to its thumbnail class, is handed to TabAdapter with the id.
        int toSelect = Tools.getResId(this, "thumbnail_back_" + elementID, "id");
        tabAdapter.selectBackCard(elementID, (ThumbnailBackCard)findViewById(toSelect));
    }

    public void selectCardFront(String elementID){
        int toSelect = Tools.getResId(this, "thumbnail_front_" + elementID, "id");
        tabAdapter.selectFrontCard(elementID, (ThumbnailFrontCard)findViewById(toSelect));
    }

    public void selectBackColor(String elementID){
        int toSelect = Tools.getResId(this, "thumbnail_color_" + elementID, "id");
        tabAdapter.selectColor(elementID, (ThumbnailColor)findViewById(toSelect));
    }

    public void selectBackPattern(String elementID){
        int toSelect = Tools.getResId(this, "thumbnail_pattern_" + elementID, "id");
        tabAdapter.selectPattern(elementID, (ThumbnailPattern)findViewById(toSelect));
    }

    public void selectSound(String elementID){
        int toSelect = Tools.getResId(this, "thumbnail_sound_" + elementID, "id");
        tabAdapter.selectSound(elementID, (ThumbnailSound)findViewById(toSelect));
    }

    /**
     * Resets all four tab buttons to the idle look: child 0 gets the plain icon and child 1 is
     * dimmed to half opacity. Each loader calls it first and then restores only its own tab's
     * hover icon and full opacity.
     */
    private void unloadAllTabs(){

        LinearLayout tab1 = (LinearLayout) findViewById(R.id.appearance_tab_backcards);
        LinearLayout tab2 = (LinearLayout) findViewById(R.id.appearance_tab_front);
        LinearLayout tab3 = (LinearLayout) findViewById(R.id.appearance_tab_background);
        LinearLayout tab4 = (LinearLayout) findViewById(R.id.appearance_tab_music);

        ((ImageView) tab1.getChildAt(0)).setImageResource(R.drawable.icn_cards_back);
        ((ImageView) tab2.getChildAt(0)).setImageResource(R.drawable.icn_cards_front);
        ((ImageView) tab3.getChildAt(0)).setImageResource(R.drawable.icn_background);
        ((ImageView) tab4.getChildAt(0)).setImageResource(R.drawable.icn_sound);

        tab1.getChildAt(1).setAlpha(0.5f);
        tab2.getChildAt(1).setAlpha(0.5f);
        tab3.getChildAt(1).setAlpha(0.5f);
        tab4.getChildAt(1).setAlpha(0.5f);
    }

    private void loadBackTab(){
        unloadAllTabs();
        LinearLayout tab = (LinearLayout) findViewById(R.id.appearance_tab_backcards);
        ((ImageView) tab.getChildAt(0)).setImageResource(R.drawable.icn_cards_back_hover);
        tab.getChildAt(1).setAlpha(1f);
        currentTab = DesignType.CARD_BACK;
        // Selection follows the load, since selectCardBack looks up the thumbnail view by id among
        // the content just placed in the containers.
        tabAdapter.load(DesignType.CARD_BACK, tabTitleContainer, scrollViewsContainer);
        selectCardBack(profile.getChoice(DesignType.CARD_BACK));
    }

    private void loadFrontTab(){
        unloadAllTabs();
        LinearLayout tab = (LinearLayout) findViewById(R.id.appearance_tab_front);
        ((ImageView) tab.getChildAt(0)).setImageResource(R.drawable.icn_cards_front_hover);
        tab.getChildAt(1).setAlpha(1f);
        currentTab = DesignType.CARD_FRONT;
        tabAdapter.load(DesignType.CARD_FRONT, tabTitleContainer, scrollViewsContainer);
        selectCardFront(profile.getChoice(DesignType.CARD_FRONT));
    }

    private void loadBackgroundTab(){
        unloadAllTabs();
        LinearLayout tab = (LinearLayout) findViewById(R.id.appearance_tab_background);
        ((ImageView) tab.getChildAt(0)).setImageResource(R.drawable.icn_background_hover);
        tab.getChildAt(1).setAlpha(1f);
        // The background tab is recorded as BACKGROUND_PATTERN; both pattern and colour thumbnails
        // are then selected from the profile.
        currentTab = DesignType.BACKGROUND_PATTERN;
        tabAdapter.load(DesignType.BACKGROUND_PATTERN, tabTitleContainer, scrollViewsContainer);
        selectBackPattern(profile.getChoice(DesignType.BACKGROUND_PATTERN));
        selectBackColor(profile.getChoice(DesignType.BACKGROUND_COLOR));
    }

    private void loadMusicTab(){
        unloadAllTabs();
        LinearLayout tab = (LinearLayout) findViewById(R.id.appearance_tab_music);
        ((ImageView) tab.getChildAt(0)).setImageResource(R.drawable.icn_sound_hover);
        tab.getChildAt(1).setAlpha(1f);
        currentTab = DesignType.MUSIC;
        tabAdapter.load(DesignType.MUSIC, tabTitleContainer, scrollViewsContainer);
        selectSound(profile.getChoice(DesignType.MUSIC));
    }

    private void showPremiumPopup(){
        // set popup parameters dynamically
        // get first reference

        HashMap<AppearanceDictionnary.DesignType, String> data = profile.whatIslocked();
        // Only the first entry of whatIslocked() is offered. HashMap order is not insertion order,
        // so which element shows when several are locked is not fixed, and an empty map would make
        // next() throw NoSuchElementException.
        Map.Entry<AppearanceDictionnary.DesignType, String> pair = data.entrySet().iterator().next();
        Popup premium = new PremiumPopup(this, pair.getKey(), pair.getValue());
        premium.show();
    }

    private void showRatePopup(){
        // Within this class it is reached only from tryToSave when isKind() is false, so the flag
        // passed here is false on that path.
        Popup rate = new RatePopup(this, RateOrigin.APPEARANCE, ((SolitaireApplication)getApplication()).isKind());
        rate.show();
    }


    /**
     * Purchase and rating flows return here. A purchase result goes to the in-app manager first,
     * then the save is retried with the stored leaving flag: a user who is now premium completes
     * the save, exiting if it began from back navigation, while one still not premium sees the
     * premium popup again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("important", "Appearance onActivityResult "+requestCode+" : "+resultCode);
        if(requestCode == ((SolitaireApplication)getApplication()).getInappManager().getRcode()){
            ((SolitaireApplication)getApplication()).getInappManager().onActivityResult(requestCode, resultCode, data);
            // resume the save attempt that was interrupted by the purchase
            tryToSave(lastAttempt);
        }
        else if(requestCode == RatePopup.rCode){
            // should show thanks popup
            ThanksForRatePopup popup = new ThanksForRatePopup(this);
            // The thanks popup is shown whatever resultCode the rate flow returned.
            popup.show();
        }

    }

    @Override
    public void onBackPressed() {

        // Leaves at once when profile matches the snapshot, otherwise asks. Map equality compares
        // key-value pairs, so changing a choice and then picking the original again counts as
        // unchanged.
        if(!profile.getChoices().equals(initialProfile)) {
            // show a popup to ask whether or not user wants to exit without saving
            // default behaviour : actually save profile
            // minor behaviour : quit without saving
            ClassicPopup confirmPopup = new ClassicPopup(
                    this,
                    getString(R.string.AppearancePopupSaveTitle)+"\n"+getString(R.string.AppearancePopupSaveText),
                    null,
                    getString(R.string.Yes),
                    getString(R.string.Non)
            );

            // A tap outside can't dismiss the dialog, so the user must pick save or discard.
            confirmPopup.setCanceledOnTouchOutside(false);
            // Yes goes through tryToSave(true), so a locked choice opens the premium or rate popup
            // instead of exiting, with the leaving flag kept for the replay in onActivityResult.
            confirmPopup.setMainBehaviour(new Runnable() {
                @Override
                public void run() {
                    // save and exit
                    tryToSave(true);
                }
            });
            // No hands the snapshot to profile.restoreState and finishes without writing anything
            // to file.
            confirmPopup.setMinorBehaviour(new Runnable() {
                @Override
                public void run() {
                    // do not save and exit
                    profile.restoreState(initialProfile);

                    finish();
                    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                }
            });
            confirmPopup.show();
        }
        else{
            // a save is tracked even when nothing changed
            MyAnalytics.trackDetailedEvent("appearance","saved",getWhatChangedString());
            finish();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }

    }

    @Override
    protected void onResume() {
        // Re-applies toolbar styling and immersive flags on every return to the screen, then logs
        // the screen view.
        super.onResume();

        // reapply font
        initToolbar((Toolbar)findViewById(R.id.toolbar));
        setSystemUiVisibilityMode();

        MyAnalytics.trackScreen("Appearance");
    }

    /**
     * Hides status and navigation bars in sticky immersive mode; a swipe shows them briefly, and
     * the listener set in onCreate re-applies the flags on each visibility change.
     */
    private View setSystemUiVisibilityMode() {
        // Set the sticky immersive flags.
        View decorView = getWindow().getDecorView();
        int options = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(options);
        return decorView;
    }

    @Override
    protected void onDestroy() {
        // Lets the adapter unload before super.onDestroy runs.
        tabAdapter.unload();
        super.onDestroy();
    }

    /**
     * Returns one flag per design type, 1 when the choice equals the initial profile, 0 otherwise
     */
    private String getWhatChangedString(){
        /*
        "0_0_0_0_0";
        CARD_BACK, CARD_FRONT, BACKGROUND_COLOR, BACKGROUND_PATTERN, MUSIC
         */
        String s = "";
        // Flags follow CARD_BACK, CARD_FRONT, BACKGROUND_COLOR, BACKGROUND_PATTERN, MUSIC: if only
        // the background colour differs from the snapshot the result is 1_1_0_1_1. Each current
        // choice must be non-null, since equals is called on it.
        if(profile.getChoice(DesignType.CARD_BACK).equals(initialProfile.get(DesignType.CARD_BACK))) s += "1_";
        else s += "0_";
        if(profile.getChoice(DesignType.CARD_FRONT).equals(initialProfile.get(DesignType.CARD_FRONT))) s += "1_";
        else s += "0_";
        if(profile.getChoice(DesignType.BACKGROUND_COLOR).equals(initialProfile.get(DesignType.BACKGROUND_COLOR))) s += "1_";
        else s += "0_";
        if(profile.getChoice(DesignType.BACKGROUND_PATTERN).equals(initialProfile.get(DesignType.BACKGROUND_PATTERN))) s += "1_";
        else s += "0_";
        if(profile.getChoice(DesignType.MUSIC).equals(initialProfile.get(DesignType.MUSIC))) s += "1";
        else s += "0";

        return s;
    }

}
