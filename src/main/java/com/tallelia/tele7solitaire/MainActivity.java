/*
 * Runs one solitaire deal on screen. onCreate reads the intent extras to build a GameManager from
 * one of three sources: a fixed game id, a saved game, or a newly chosen deal. It then inflates a
 * right- or left-handed board and wires the toolbar and the bottom buttons. Card runs are gathered
 * into floating RelativeLayouts that are dragged or tapped, then split back into the board, with
 * each card animated by a goThere overload; the callback of the last card clears
 * isInterfaceLocked. The heap, undo, hint, back and toolbar-arrow handlers all check that flag,
 * and lockInterface sets it again during tap moves. The lifecycle methods pause and resume the
 * chronometer, the music and the ad reloads, and onPause writes a save unless the game is won or
 * doNotSave is set.
 */
package com.tallelia.tele7solitaire;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.intentsoftware.addapptr.AATKit;
import com.tallelia.tele7solitaire.ads.AdsManager;
import com.tallelia.tele7solitaire.analytics.MyAnalytics;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary;
import com.tallelia.tele7solitaire.appearance.AppearanceProfile;
import com.tallelia.tele7solitaire.databank.GameChooser;
import com.tallelia.tele7solitaire.game.Action;
import com.tallelia.tele7solitaire.game.Card;
import com.tallelia.tele7solitaire.game.CardView;
import com.tallelia.tele7solitaire.game.GameManager;
import com.tallelia.tele7solitaire.game.InGamePositionsObject;
import com.tallelia.tele7solitaire.game.dragndrop.DragLayer;
import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.popups.ClassicPopup;
import com.tallelia.tele7solitaire.popups.LostGamePopup;
import com.tallelia.tele7solitaire.saves.FileManager;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.MyChronometer;
import com.tallelia.tele7solitaire.utils.Tools;

public class MainActivity extends AppCompatActivity {

    /**
     * Duration in milliseconds of an ordinary card move. Hint moves use 250 ms instead, and the
     * score-factor pulse uses twice this value, 400 ms, for each phase.
     */
    public static final int ANIM_DURATION = 200;

    /**
     * The GameManager managing the game's flow (rules, history, score, moves etc.).
     */
    GameManager gameManager;

    // Uniquement les vues correspondant à l'espace où est placé le deck
    RelativeLayout heapDeck;
    /**
     * Placeholder image inside heapDeck. closeDeckHeapAppearance and openDeckHeapAppearance swap
     * its drawable.
     */
    ImageView heapDeckView;

    /*
    Layout principal (celui avec toutes les vues du jeu)
     */
    RelativeLayout mLayout;

    /**
     * These toolbar views stay null until fillToolbar runs on the first layout pass of the custom
     * toolbar. After that they are handed to the GameManager, which updates them.
     */
    public TextView scoreAmount;
    public TextView animScoreAmount;
    public TextView movesAmount;
    public TextView scoreFactor;
    /**
     * A MyChronometer rather than a plain Chronometer, because the pause and resume code relies on
     * its isRunning method.
     */
    public MyChronometer timer;

    /**
     * Holds the elapsedRealtime value at the moment the timer was paused. The value -1 means no
     * pause is pending: resumeChrono acts only when this is above zero and then puts it back to
     * -1.
     */
    public long timeWhenStopped = -1;

    /**
     * All of the heap, undo, hint, back and toolbar-arrow handlers do nothing while this is true.
     * It becomes false only at the end of onCreate, after every view has been wired.
     */
    boolean isInterfaceLocked = true; // au début le layout n'est pas init complètement donc on consid qu'il l'est, il se débloquera ensuite

    /**
     * After the loss popup has been shown once, automatic checks (animation false) skip
     * tryLostPopup entirely. Statistics are also saved only on that first showing.
     */
    boolean hasPromptedLossPopup = false;

    /**
     * Set only after the first global layout has given the GameManager its board positions.
     * startNewGame and restartThisGame require it and clear it, so a second tap before the
     * activity is replaced does not relaunch it twice.
     */
    boolean scene_ready = false;

    /**
     * Both flags are consumed in the next onResume. If both happen to be set, the restart ad wins
     * and the other flag is left as it is.
     */
    boolean mustShowRestartAd = false;
    boolean mustShowNewGameAd = false;

    /**
     * Set before this activity is replaced by a new or restarted deal, so that onPause does not
     * overwrite the save with the abandoned game.
     */
    boolean doNotSave = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Re-applies the immersive flags whenever the system bars change visibility, for example
        // after a swipe reveals them.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setSystemUiVisibilityMode();
            }
        });


        // Slides the board in from the right. onBackPressed plays the reverse transition.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_main);

        // Intégration propre du jeu dans le squelette (toolbar)

        RelativeLayout container = (RelativeLayout) findViewById(R.id.main_content_package);
        // The right-handed and left-handed boards are separate layout resources. initViews also
        // reorders the bottom buttons for the left-handed case.
        int layoutContent;
        if (Options.isRightHandedEnabled())
            layoutContent = R.layout.content_main;
        else
            layoutContent = R.layout.content_main_left;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DragLayer child = (DragLayer) inflater.inflate(layoutContent, (ViewGroup) findViewById(R.id.activity_main));
        // The inflated game content is stretched to fill the whole container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        child.setLayoutParams(params);
        container.addView(child);

        // Board view that receives every CardView created by createPhysicalCard, and whose
        // measured layout gives the card positions.
        mLayout = (RelativeLayout) findViewById(R.id.activity_main);

        // 1er post initialization fresque pre-Game (layout initialization)
        mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the board positions are computed only once.
                // Before Jelly Bean the older method name has to be used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    mLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //obtain visible Height
                Rect r = new Rect();
                Window w = getWindow();
                w.getDecorView().getWindowVisibleDisplayFrame(r);

                //obtain layout position
                int[] locationOnScreen = {0, 0};
                mLayout.getLocationOnScreen(locationOnScreen);

                //initialize important values.
                InGamePositionsObject igpo = new InGamePositionsObject(mLayout);

                gameManager.updateWithPoints(igpo);

                scene_ready = true;

            }
        });

        /*
        ------------
        game creation
        ------------
         */

        final Intent intent = getIntent();
        if (intent == null)
            Log.e("error", "No data passed to MainActivity, can't create a game!");
        else {
            final Bundle chosenGame = intent.getExtras();

            // 'V' selects Vegas scoring and any other character selects normal scoring. A
            // cardChoice of 1 means one-card draw, and every other value means the other draw
            // mode.
            final boolean vegas = chosenGame.getChar("modeChoice") == 'V';
            final boolean oneCard = chosenGame.getInt("cardChoice") == 1;

            String gameDeck;
            /*
            Game creation with a given game id (restart)
             */
            if (chosenGame.containsKey("gameID") && chosenGame.getInt("gameID") >= 0) {
                gameDeck = GameChooser.getThisGame(this, chosenGame.getInt("gameID"));
                gameManager = new GameManager(this, gameDeck, vegas, oneCard);
                MyAnalytics.trackDetailedEvent("game", "restart_game", null);
                mustShowRestartAd = true;
            }
            /*
            Normal procedure, load from save if loadGame = true or new game otherwise.
             */
            else {
                // The save is read for the same scoring mode and card count. A new game draws a
                // fresh deal from GameChooser and schedules the new-game ad.
                if (chosenGame.containsKey("loadGame") && chosenGame.getBoolean("loadGame")) {
                    gameManager = new GameManager(this, FileManager.readSave(this, vegas, oneCard));
                }
                else {
                    gameDeck = GameChooser.chooseGame(this, vegas, oneCard);
                    gameManager = new GameManager(this, gameDeck, vegas, oneCard);
                    MyAnalytics.trackDetailedEvent("game", "new_game", null);
                    mustShowNewGameAd = true;
                }
            }

            // Reset for each constructed activity, so a relaunched deal can show the loss popup
            // again.
            hasPromptedLossPopup = false;

            heapDeck = (RelativeLayout) findViewById(R.id.heap_deck);
            heapDeckView = (ImageView) findViewById(R.id.heap_deck_back);

            // Tapping the heap does something only when it is empty and the interface is unlocked.
            // Drawing from a non-empty heap is handled elsewhere.
            heapDeck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tous les clicks nécessitent que l'interface ne soit pas verrouillée
                    if (!isInterfaceLocked) {
                        if (gameManager.getHeapCount() == 0) // heap empty: put every card back into it
                            gameManager.putBackEverythingInHeap();
                    }

                }
            });


            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     // The toolbar back arrow is ignored during animations and once the game has
                     // been won.
                     if (!isInterfaceLocked && !gameManager.checkIfWon())
                        onBackPressed();
                 }
            });

            // Only sets up the custom toolbar container here. The score, moves and timer views are
            // created later, once the toolbar has been measured.
            initToolbar(toolbar);

            // Initialisation des éléments communs à tous les modes de jeu

            initViews();

            // les vues sont personnalisées selon le thème
            customizeAppearance();

            // Applied once here, and again on every resume and every system UI visibility change.
            setSystemUiVisibilityMode();

            // The interface is unlocked only after the toolbar, the buttons and the appearance are
            // all in place.
            isInterfaceLocked = false;

            // Handling music play
            if (Options.isMusicEnabled()) {
                // The music track comes from the chosen appearance profile. A choice with no
                // resource (null) simply leaves the game silent.
                AppearanceProfile appearance = ((SolitaireApplication) getApplication()).getChosenAppearance();
                String soundID = appearance.getChoice(AppearanceDictionnary.DesignType.MUSIC);
                String soundRsc = AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.MUSIC, soundID);
                if (soundRsc != null)
                    ((SolitaireApplication) getApplication()).getSoundManager().startMusic(this, soundRsc);
            }
        }

    }

    /**
     * Hides the toolbar's navigation button by checking each child's class name for
     * "AppCompatImageButton". INVISIBLE keeps the button's width, so the custom toolbar offsets
     * computed from getLeft stay valid.
     */
    public void lockToolbarBack() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        int children = toolbar.getChildCount();
        for (int i = 0; i < children; i++)
            if (toolbar.getChildAt(i).getClass().toString().contains("AppCompatImageButton"))
                toolbar.getChildAt(i).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    public GameManager getGameManager() {
        return gameManager;
    }

    /**
     * Applies the chosen appearance to the board. The background resource value
     * "background_appearance" names a drawable; any other value is parsed with Color.parseColor,
     * for example "#336633". The grain overlay is hidden for two background choices, and a pattern
     * drawable is set only when the chosen pattern has a resource.
     */
    void customizeAppearance() {
        AppearanceProfile appearance = ((SolitaireApplication) getApplication()).getChosenAppearance();
        String colorCode = AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.BACKGROUND_COLOR,
                appearance.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_COLOR));
        if (colorCode.equals("background_appearance")) {
            int res = Tools.getResId(this, colorCode, "drawable");
            ((RelativeLayout) findViewById(R.id.main_background)).setBackgroundResource(res);
        }
        else
            findViewById(R.id.main_background).setBackgroundColor(Color.parseColor(colorCode));

        if (appearance.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_COLOR).contains("retro")
                || appearance.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_COLOR).contains("tele7"))
            findViewById(R.id.ingame_grain).setVisibility(View.INVISIBLE);

        String patternAsset = AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN,
                appearance.getChoice(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN));
        if (patternAsset != null) {
            int res = Tools.getResId(this, patternAsset, "drawable");
            // Ajout du pattern en drawable
            findViewById(R.id.ingame_pattern).setBackgroundResource(res);
        }
    }

    /**
     * Styles the four bottom buttons, reorders them for handedness and expert mode, and attaches
     * their click handlers.
     */
    void initViews() {
        LinearLayout hintButton = (LinearLayout) findViewById(R.id.ingame_button_hint);
        LinearLayout undoButton = (LinearLayout) findViewById(R.id.ingame_button_undo);
        LinearLayout againButton = (LinearLayout) findViewById(R.id.ingame_button_restart);
        LinearLayout newButton = (LinearLayout) findViewById(R.id.ingame_button_new_game);

        LinearLayout container = (LinearLayout) undoButton.getParent();

        Typeface classic = CustomFontsLoader.getTypeFace(this, CustomFontsLoader.CustomFont.DIN_LIGHT);
        ((TextView) findViewById(R.id.ingame_label_new_game)).setTypeface(classic);
        ((TextView) findViewById(R.id.ingame_label_restart)).setTypeface(classic);
        ((TextView) findViewById(R.id.ingame_label_undo)).setTypeface(classic);
        ((TextView) findViewById(R.id.ingame_label_hint)).setTypeface(classic);

        // Removing a child and adding it back moves it to the end of the row. For left-handed play
        // this leaves undo, restart and new game last, in that order.
        if (!Options.isRightHandedEnabled()) {
            container.removeView(undoButton);
            container.addView(undoButton);

            container.removeView(againButton);
            container.addView(againButton);

            container.removeView(newButton);
            container.addView(newButton);
        }

        // Expert mode hides undo and hint. INVISIBLE keeps their slots, and hint is moved to the
        // first position for right-handed play or the last for left-handed play, which puts its
        // blank slot at that end of the row.
        if (Options.isExpertModeEnabled()) {
            undoButton.setVisibility(View.INVISIBLE);
            hintButton.setVisibility(View.INVISIBLE);
            if (Options.isRightHandedEnabled()) {
                container.removeView(hintButton);
                container.addView(hintButton, 0);
            }
            else {
                container.removeView(hintButton);
                container.addView(hintButton);
            }
        }


        // Undo does nothing while the interface is locked or when the move history is empty.
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gameManager != null) {
                    if (!isInterfaceLocked) {
                        if (!gameManager.getHistory().isEmpty())
                            gameManager.undo();

                    }
                }
            }
        });

        // A hint goes through tryLostPopup with animation and hint scoring turned on. So asking
        // for a hint also detects a lost or won position and shows the matching outcome.
        hintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (gameManager != null) {
                    if (!isInterfaceLocked) {
                        tryLostPopup(true, true);
                    }
                }
            }
        });

        // Unlike the other buttons, this handler does not check the lock. The confirmation popup
        // gates the action instead, and doNotSave is set before the relaunch so the current deal
        // is not saved.
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raise a popup asking if sure?
                ClassicPopup popup = new ClassicPopup(MainActivity.this, getString(R.string.TitlePopupNewGame),
                        null, getString(R.string.Yes), getString(R.string.Non));

                popup.setCancelBehaviour(null);
                popup.setMainBehaviour(new Runnable() {
                    @Override
                    public void run() {
                        doNotSave = true;
                        startNewGame();
                    }

                });

                popup.show();
            }
        });

        // Same confirmation flow as the new-game button, but it replays the current deal through
        // restartThisGame.
        againButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raise a popup asking if sure?
                ClassicPopup popup = new ClassicPopup(MainActivity.this, getString(R.string.TitlePopupNewGame),
                        null, getString(R.string.Yes), getString(R.string.Non));

                popup.setCancelBehaviour(null);
                popup.setMainBehaviour(new Runnable() {
                    @Override
                    public void run() {
                        doNotSave = true;
                        restartThisGame();
                    }

                });

                popup.show();
            }
        });
    }

    /**
     * Adds a CardView to the board and places it by translation, so position is its top-left
     * offset inside mLayout. The view has just been added and is not measured yet, so the width in
     * the log is zero at this point.
     */
    public CardView createPhysicalCard(Point position, Card card, boolean isDraggable) {
        final CardView cV = new CardView(this, card, isDraggable, position);

        mLayout.addView(cV);

        Log.d("CreationCard", "x: " + (position.x - cV.getWidth() / 2) + "/y: " + (position.y - cV.getHeight() / 2)
                + " CARD WID: " + cV.getWidth());
        cV.setTranslationX(position.x);
        cV.setTranslationY(position.y);

        cV.invalidate();
        return cV;
    }

    @Override
    public void onBackPressed() {
        if (!isInterfaceLocked) {
            ((SolitaireApplication) getApplication()).getSoundManager().stopMusic();
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }
    }

    /**
     * Wraps this card and every card chained after it through getNextCard into a new layout placed
     * at the card's position, so the run can be dragged as a single view. The layout is added to
     * the card's current DragLayer parent before the card is moved, because after the move the
     * card's parent is the new layout.
     */
    public RelativeLayout createRelativeLayout(CardView v) {

        RelativeLayout layout = createRelativeLayout();
        layout.setX(v.getX());
        layout.setY(v.getY());

        RelativeLayout.LayoutParams lp = createLayoutParams();

        ((DragLayer) v.getParent()).addView(layout);

        addCardToRelativeLayout(layout, lp, v, 0);

        // Right layout for it, & reloading all params

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The child with the largest y is the lowest card. With a separation s and three cards at
        // 0, s and 2s, the wrapper height is 2s plus that card's height. The >= makes a later
        // child win a tie.
        int height = 0, lastY = 0;
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i).getY() >= lastY) {
                lastY = (int) layout.getChildAt(i).getY();
                height = layout.getChildAt(i).getHeight();
            }

        lp2.height = lastY + height;

        layout.setLayoutParams(lp2);
        layout.requestLayout();

        return layout;
    }

    RelativeLayout createRelativeLayout() {
        return new RelativeLayout(this);
    }

    /**
     * One LayoutParams instance is shared by every card in a run, since all of them are positioned
     * with setX and setY.
     */
    RelativeLayout.LayoutParams createLayoutParams() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Moves the card and then, recursively, each following card into the layout, with each one a
     * further getVisibleCardSeparation below the last. The recursion is as deep as the run is
     * long.
     */
    void addCardToRelativeLayout(RelativeLayout layout, RelativeLayout.LayoutParams lp, CardView cardView, int y) {
        // Cardview model change [must remap X and Y]
        ((ViewGroup) cardView.getParent()).removeView(cardView);
        layout.addView(cardView);
        cardView.setLayoutParams(lp);
        cardView.setX(0);
        cardView.setY(y);
        cardView.requestLayout();
        if (cardView.getNextCard() != null) {
            addCardToRelativeLayout(layout, lp, cardView.getNextCard(),
                    (int) getVisibleCardSeparation() + y);
        }
    }

    /**
     * Handles a drag release at (x, y). It finds the source column by matching the first card's
     * origin x against the board points, asks for a target column, records the move in the history
     * if it is accepted, and animates every card either to its destination or back to its origin.
     */
    public void stopDraggingRelativeLayout(RelativeLayout mDragView, float x, float y) {
        Card globalC = ((CardView) mDragView.getChildAt(0)).getCard();


        // Informations régissant l'historique
        int from = -1;
        int k = 0;
        boolean isGoingToFlip = false;
        while (k < gameManager.getIgpo().getBoardPoints().length && from < 0) {
            if (gameManager.getIgpo().getBoardPoints()[k].x ==
                    ((CardView) mDragView.getChildAt(0)).getFrom().x) {
                isGoingToFlip = gameManager.getBoard().oneBeforeMovingCardsIsHidden(k, globalC);
                from = k;
            }
            k++;
        }

        // The raw destination index is shifted by 7, and only 0 to 6 count as columns. For example
        // a raw value of 9 gives column 2, while a raw value of 3 gives -4 and the move is
        // refused.
        int to = gameManager.getIgpo().getIntDestinationForXY(x, y, new Point(globalC.getView().getWidth(),
                globalC.getView().getHeight())) - 7;

        boolean allowed = to >= 0 && to < 7; // Si c'est bien un des piliers


        // A validation pass on the top card of the run. A null point means the drop is refused,
        // and then the whole run returns to its origin.
        boolean globalGoTo = allowed && getGameManager().getDestinationPoint(x, y,
                globalC,
                ((CardView) mDragView.getChildAt(0)).getFrom(), true, false, true) != null;

        // The history is recorded once for the whole run, before any card moves, and only if the
        // source column was found.
        if (globalGoTo)
            if (from != -1 && to != -1) {
                gameManager.getHistory().boardToBoard(from, to, isGoingToFlip, globalC);
            }

        if (globalGoTo) {
            // Each pass takes child 0 out of the floating layout, so the loop ends when the layout
            // is empty. Each card is re-parented to the board at its current on-screen spot, which
            // is the layout position plus the card's offset inside it.
            while (mDragView.getChildCount() > 0) {
                Card card = ((CardView) mDragView.getChildAt(0)).getCard();
                final Point goTo = gameManager.getDestinationPoint(x, y, card,
                        ((CardView) mDragView.getChildAt(0)).getFrom(), true, false, false);
                final CardView cardView = (CardView)mDragView.getChildAt(0);
                int yDifference = (int)cardView.getY();
                Log.d("yDiffLayout", yDifference + "");
                ((RelativeLayout)cardView.getParent()).removeView(cardView);
                ((RelativeLayout)mDragView.getParent()).addView(cardView);
                cardView.setX(mDragView.getX());
                cardView.setY(mDragView.getY() + yDifference);

                // A card with no destination point goes back to where it came from. In both
                // branches, only the last card gets the runnable that unlocks the interface, so
                // the unlock waits for the whole run to land.
                if (goTo != null) {
                    if (mDragView.getChildCount() == 0)
                        goThere(cardView, goTo, new Runnable() {
                            @Override
                            public void run() {
                                unlockInterface();
                            }
                        }, 0, false);
                    else
                        goThere(cardView, goTo);
                } else {
                    if (mDragView.getChildCount() == 0)
                        goThere(cardView, cardView.getFrom(), new Runnable() {
                            @Override
                            public void run() {
                                unlockInterface();
                            }
                        }, 0, false);
                    else
                        goThere(cardView, cardView.getFrom());
                }
            }
        } else {
            // Refused drop: every card in the run slides back to its origin, and the last card's
            // animation unlocks the interface.
            while (mDragView.getChildCount() > 0) {
                final CardView cardView = (CardView)mDragView.getChildAt(0);
                int yDifference = (int)cardView.getY();
                Log.d("yDiffLayout", yDifference + "");
                ((RelativeLayout)cardView.getParent()).removeView(cardView);
                ((RelativeLayout)mDragView.getParent()).addView(cardView);
                cardView.setX(mDragView.getX());
                cardView.setY(mDragView.getY() + yDifference);
                if (mDragView.getChildCount() == 0)
                    goThere(cardView, cardView.getFrom(), new Runnable() {
                        @Override
                        public void run() {
                            unlockInterface();
                        }
                    }, 0, false);
                else
                    goThere(cardView, cardView.getFrom());
            }
        }
    }

    // Whereto is an integer as defined by the game manager
    // Adds animation and placement of a "floating" RelativeLayout
    public void dispatchRelativeLayout(RelativeLayout layout, int whereTo, int delay, boolean isHint) {

        // The run goes to its computed points only when whereTo is a tableau column. Any other
        // value, or a null destination point, sends every card back to its origin with the same
        // delay and hint timing.
        boolean globalGoTo = whereTo >= Action.COLUMN1 && whereTo <= Action.COLUMN7;
        boolean forceImmediate = true;

        while (layout.getChildCount() > 0) { // diminuera dans la boucle

            Card card = ((CardView) layout.getChildAt(0)).getCard();

            Point whereToPoint = gameManager.getIgpo().getPointForInt(whereTo);

            // Offsets the target point by half a card to give the card's centre there. That centre
            // is the coordinate getDestinationPoint is given.
            int aimingX = whereToPoint.x + card.getView().getWidth() / 2,
                    aimingY = whereToPoint.y + card.getView().getHeight() / 2;

            // forceImmediate forces the first card's move; a run put back is no new move.
            final Point goTo = gameManager.getDestinationPoint(aimingX, aimingY, card,
                    ((CardView) layout.getChildAt(0)).getFrom(), true, forceImmediate, false);

            final CardView cardView = (CardView) layout.getChildAt(0);

            int yDifference = (int)cardView.getY();
            Log.d("yDiffLayout", yDifference + "");
            ((RelativeLayout)cardView.getParent()).removeView(cardView);
            ((RelativeLayout)layout.getParent()).addView(cardView);
            cardView.setX(layout.getX());
            cardView.setY(layout.getY() + yDifference);


            // Only the last card's animation carries the unlock runnable, so the interface stays
            // locked until the final card stops.
            if (globalGoTo && goTo != null) {

                if (layout.getChildCount() == 0)
                    goThere(cardView, goTo, new Runnable() {
                        @Override
                        public void run() {
                            unlockInterface();
                        }
                    }, delay, isHint);
                else
                    goThere(cardView, goTo, null, delay, isHint);
            } else {

                if (layout.getChildCount() == 0)
                    goThere(cardView, cardView.getFrom(), new Runnable() {
                        @Override
                        public void run() {
                            unlockInterface();
                        }
                    }, delay, isHint);
                else
                    goThere(cardView, cardView.getFrom(), null, delay, isHint);
            }

            // Only the first card of the run is dispatched with the forcing flag. Every later
            // card uses false.
            if (forceImmediate) // only the first card is forced. The other cards cannot be forced anyway.
                forceImmediate = false;

        }
    }

    /**
     * Hint move: slides the whole run to whereTo in 250 ms, then sends it back to column from,
     * starting after a further 250 ms delay and using hint timing. The X and Y animators run for
     * the same time, so the listener on Y alone marks the end of both.
     */
    public void roundTripAndDispatchLayout(final RelativeLayout layout, Point whereTo, final int from) {
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(layout, "translationX", whereTo.x);
        objectAnimatorX.setDuration(250L);
        objectAnimatorX.start();
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(layout, "translationY", whereTo.y);
        objectAnimatorY.setDuration(250L);
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                dispatchRelativeLayout(layout, from, 250, true);
            }
        });
        objectAnimatorY.start();
    }

    /**
     * Like roundTripAndDispatchLayout, except that after the run arrives, one more card makes its
     * own trip out to whereToStack and back before the run returns to column from.
     */
    public void doubleRoundTripAndDispatch(final RelativeLayout layout, Point whereTo, final int from, final CardView cardViewToStack,
                                           final Point whereToStack) {
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(layout, "translationX", whereTo.x);
        objectAnimatorX.setDuration(250L);
        objectAnimatorX.start();
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(layout, "translationY", whereTo.y);
        objectAnimatorY.setDuration(250L);
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                goThereAndBack(cardViewToStack, whereToStack, new Runnable() {
                    @Override
                    public void run() {

                        dispatchRelativeLayout(layout, from, 250, true);
                    }
                });
            }
        });
        objectAnimatorY.start();
    }

    /**
     * Tap-driven move of a run to point. It locks the interface, records the move in the history
     * when both the source column (exact x match on fromPoint) and the target are found, and then
     * animates each card. Every card's animation unlocks when it ends, but only the last card also
     * runs the loss check and the given runnable.
     */
    public void moveRelativeLayoutAfterClick(RelativeLayout mDragView, Point point, Point fromPoint, boolean isGoingToFlip, final Runnable runnable) {
        Card globalC = ((CardView) mDragView.getChildAt(0)).getCard();

        lockInterface(); // empêcher toute interaction lors de l'animation

        // compter les info pour mise à jour de l'historique
        int from = -1, k = 0;
        while (k < gameManager.getIgpo().getBoardPoints().length) {
            if (gameManager.getIgpo().getBoardPoints()[k].x == fromPoint.x) {
                from = k;
                break;
            }
            k++;
        }

        // The target is turned into the card's centre there, because getIntDestinationForXY and
        // getDestinationPoint are both given this centre.
        int aimingX = point.x + globalC.getView().getWidth() / 2,
                aimingY = point.y + globalC.getView().getHeight() / 2;

        int to = gameManager.getIgpo().getIntDestinationForXY(aimingX, aimingY,
                new Point(globalC.getView().getWidth(), globalC.getView().getHeight())) - 7;

        if (from != -1 && to != -1) {
            gameManager.getHistory().boardToBoard(from, to, isGoingToFlip, globalC);
        }


        while (mDragView.getChildCount() > 0) {
            Card card = ((CardView) mDragView.getChildAt(0)).getCard();

            //the point the view to go to
            final Point goTo = gameManager.getDestinationPoint(aimingX, aimingY,
                    card,
                    ((CardView) mDragView.getChildAt(0)).getFrom(), true, false, false);

            final CardView cardView = (CardView) mDragView.getChildAt(0);
            int yDifference = (int)cardView.getY();
            ((RelativeLayout)cardView.getParent()).removeView(cardView);
            ((RelativeLayout)mDragView.getParent()).addView(cardView);
            cardView.setX(mDragView.getX());
            cardView.setY(mDragView.getY() + yDifference);

            if (goTo != null) {
                // Inside each branch the child count is already known, so the checkLost argument
                // is true for the last card and false for all the others.
                if (mDragView.getChildCount() == 0)
                    goThere(cardView, goTo, mDragView.getChildCount() == 0,
                            runnable);
                else
                    goThere(cardView, goTo, mDragView.getChildCount() == 0);
            } else {
                if (mDragView.getChildCount() == 0)
                    goThere(cardView, cardView.getFrom(), mDragView.getChildCount() == 0, runnable);
                else
                    goThere(cardView, cardView.getFrom(), mDragView.getChildCount() == 0);
            }
        }
    }

    /**
     * Plain 200 ms move with the default interpolator. It has no callback and does not unlock the
     * interface, so callers that need either use another overload.
     */
    public void goThere(final CardView cardView, Point pos) {
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(cardView, "translationX", pos.x);
        objectAnimatorX.setDuration(ANIM_DURATION);
        objectAnimatorX.start();
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(cardView, "translationY", pos.y);
        objectAnimatorY.setDuration(ANIM_DURATION);
        objectAnimatorY.start();
    }

    /**
     * isHint stretches the move to 250 ms. The delay applies to both axes, and the end runnable is
     * fired from the Y animator, whose timing matches the X animator.
     */
    public void goThere(final View v, Point destination, final Runnable endRunnable, int delay, final boolean isHint) {

        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(v, "translationX", destination.x);
        objectAnimatorX.setDuration(isHint ? 250L : ANIM_DURATION);
        objectAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorX.setStartDelay(delay);
        objectAnimatorX.start();
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(v, "translationY", destination.y);
        objectAnimatorY.setDuration(isHint ? 250L : ANIM_DURATION);
        objectAnimatorY.setStartDelay(delay);
        objectAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (endRunnable != null)
                    endRunnable.run();
            }
        });
        objectAnimatorY.start();

    }

    /**
     * Same as the previous overload, but with the duration given by the caller instead of taken
     * from the hint flag.
     */
    public void goThere(final View v, Point destination, final Runnable endRunnable, int delay, int duration) {
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(v, "translationX", destination.x);
        objectAnimatorX.setDuration(duration);
        objectAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorX.setStartDelay(delay);
        objectAnimatorX.start();
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(v, "translationY", destination.y);
        objectAnimatorY.setDuration(duration);
        objectAnimatorY.setStartDelay(delay);
        objectAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (endRunnable != null)
                    endRunnable.run();
            }
        });
        objectAnimatorY.start();
    }

    /**
     * Every call ends by unlocking the interface. The automatic loss check runs only when
     * checkLost is set and the heap holds no cards.
     */
    public void goThere(final View v, Point destination, final boolean checkLost) {
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(v, "translationX", destination.x);
        objectAnimatorX.setDuration(ANIM_DURATION);
        objectAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());

        objectAnimatorX.start();
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(v, "translationY", destination.y);
        objectAnimatorY.setDuration(ANIM_DURATION);
        objectAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                /*
                    CHECK FOR END GAME
                 */

                if (checkLost && gameManager.getHeapCount() == 0)
                    tryLostPopup(false, false);

                unlockInterface();
            }
        });
        objectAnimatorY.start();

    }

    /**
     * Same as the previous overload, but the caller's runnable runs after the interface has been
     * unlocked.
     */
    public void goThere(final View v, Point destination, final boolean checkLost, final Runnable runnable) {
        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(v, "translationX", destination.x);
        objectAnimatorX.setDuration(ANIM_DURATION);
        objectAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorX.start();
        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(v, "translationY", destination.y);
        objectAnimatorY.setDuration(ANIM_DURATION);
        objectAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                /*
                    CHECK FOR END GAME
                 */

                if (checkLost && gameManager.getHeapCount() == 0)
                    tryLostPopup(false, false);

                unlockInterface();

                if (runnable != null)
                    runnable.run();
            }
        });
        objectAnimatorY.start();

    }

    /**
     * Brings the card to the front so it draws above the other cards, moves it out in 250 ms, then
     * starts the return after a 200 ms delay, which takes another 250 ms. The whole trip lasts
     * about 700 ms before endRunnable runs.
     */
    public void goThereAndBack(final CardView cardView, final Point pos, final Runnable endRunnable) {
        cardView.getParent().bringChildToFront(cardView);
        cardView.getParent().requestLayout();
        goThere(cardView, pos, new Runnable() {
            @Override
            public void run() {
                goThere(cardView, cardView.getFrom(), endRunnable, ANIM_DURATION, true);
            }
        }, 0, true);
    }

    /**
     * Hides the toolbar's own title by checking child class names for "AppCompatTextView", then
     * adds a full-size custom container. The container is filled only in its first global layout
     * callback, because fillToolbar needs the toolbar's measured width and the container's left
     * offset.
     */
    void initToolbar(Toolbar toolbar) {
        int children = toolbar.getChildCount();
        for (int i = 0; i < children; i++)
            if (toolbar.getChildAt(i).getClass().toString().contains("AppCompatTextView"))
                toolbar.getChildAt(i).setVisibility(View.GONE);

        RelativeLayout customToolbar = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        customToolbar.setLayoutParams(lp);
        customToolbar.setId(R.id.custom_toolbar);

        customToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The container is looked up again by id, and the listener is removed only once it
                // is found, so fillToolbar runs exactly once.
                RelativeLayout customToolbar = (RelativeLayout)MainActivity.this.findViewById(R.id.custom_toolbar);
                if (customToolbar != null) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        customToolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        customToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    final Toolbar toolbar = (Toolbar)MainActivity.this.findViewById(R.id.toolbar);
                    if (toolbar != null)
                        fillToolbar(toolbar, customToolbar);

                }
            }
        });

        toolbar.addView(customToolbar);
    }

    /**
     * Builds four toolbar blocks, each a fifth of the toolbar wide. The score and moves blocks
     * each stack a label above a value; the timer block stacks a label, the timer and a Vegas
     * icon. Margins are measured relative to the custom container, which starts after the
     * navigation button. At the end, the GameManager is given the value views.
     */
    void fillToolbar(Toolbar toolbar, RelativeLayout customToolbar) {
        Typeface classic = CustomFontsLoader.getTypeFace(toolbar.getContext(), CustomFontsLoader.CustomFont.DIN_LIGHT);
        Typeface bold = CustomFontsLoader.getTypeFace(toolbar.getContext(), CustomFontsLoader.CustomFont.DIN_BOLD);
        int wholeToolbarWidth = toolbar.getMeasuredWidth();
        int toolbarBackWidth = customToolbar.getLeft();
        int blocWidth = wholeToolbarWidth / 5;
        LinearLayout.LayoutParams textLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // First block : score, with multiplicator value and score amount

        LinearLayout scoreLayout = new LinearLayout(toolbar.getContext());
        RelativeLayout.LayoutParams centerLp = new RelativeLayout.LayoutParams(
                blocWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Centres the score block on the whole toolbar, not on the custom area. For example, with
        // a width of 1000 and a left offset of 150, blocWidth is 200 and the margin is
        // (1000-200)/2-150 = 250. The moves block then sits at 450 and the timer block at 650.
        centerLp.leftMargin = (wholeToolbarWidth - blocWidth) / 2 - toolbarBackWidth;
        scoreLayout.setGravity(Gravity.CENTER);
        scoreLayout.setLayoutParams(centerLp);
        scoreLayout.setOrientation(LinearLayout.VERTICAL);
        customToolbar.addView(scoreLayout);

        scoreFactor = new TextView(this);
        scoreFactor.setLayoutParams(textLP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            scoreFactor.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        scoreFactor.setTextColor(Color.WHITE);

        scoreFactor.setId(R.id.score_factor);

        // Label sizes for the score factor depend on the language and on whether the device is a
        // tablet. The sizes are converted with Tools.convertSpToSp.
        if (Tools.getLanguage(this).equals("it")) {
            if (!Tools.isTablet())
                scoreFactor.setTextSize(Tools.convertSpToSp(9, this));
            else
                scoreFactor.setTextSize(Tools.convertSpToSp(9, this));
        } else if (Tools.getLanguage(this).equals("es")) {
            if (!Tools.isTablet())
                scoreFactor.setTextSize(Tools.convertSpToSp(7.5f, this));
            else
                scoreFactor.setTextSize(Tools.convertSpToSp(9, this));
        } else
            scoreFactor.setTextSize(Tools.convertSpToSp(10, this));

        scoreFactor.setTypeface(classic);
        // Vegas and relax modes show only the score key. Otherwise the label ends in " x" followed
        // by the multiplier for the game's begin time, a suffix the chronometer tick handler later
        // inspects.
        if (gameManager.getVegas() || Options.isRelaxModeEnabled())
            scoreFactor.setText(getString(R.string.ScoreKey));
        else
            scoreFactor.setText(getString(R.string.ScoreKey) + " x" + gameManager.getScoreManager().getMultiplicator(gameManager.getBeginTime()));

        scoreLayout.addView(scoreFactor);

        scoreAmount = new TextView(this);
        scoreAmount.setLayoutParams(textLP);
        scoreAmount.setTextColor(Color.WHITE);

        scoreAmount.setId(R.id.score_amount);

        scoreAmount.setTextSize(Tools.convertSpToSp(15, this));
        scoreAmount.setTypeface(bold);
        scoreAmount.setText("0");
        scoreLayout.addView(scoreAmount);

        // Second block: moves
        LinearLayout movesLayout = new LinearLayout(toolbar.getContext());
        RelativeLayout.LayoutParams middleLP = new RelativeLayout.LayoutParams(
                blocWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        middleLP.leftMargin = centerLp.leftMargin + blocWidth;
        movesLayout.setGravity(Gravity.CENTER);
        movesLayout.setLayoutParams(middleLP);
        movesLayout.setOrientation(LinearLayout.VERTICAL);
        customToolbar.addView(movesLayout);

        TextView movesTitle = new TextView(this);
        movesTitle.setLayoutParams(textLP);
        movesTitle.setTextColor(Color.WHITE);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (Tools.getLanguage(this).equals("nl") && !Tools.isTablet() && !landscape)
            movesTitle.setTextSize(Tools.convertSpToSp(8, this));
        else
            movesTitle.setTextSize(Tools.convertSpToSp(10, this));
        movesTitle.setTypeface(classic);
        movesTitle.setText(getString(R.string.MOVES));
        movesLayout.addView(movesTitle);

        movesAmount = new TextView(this);
        movesAmount.setLayoutParams(textLP);
        movesAmount.setTextColor(Color.WHITE);

        movesAmount.setId(R.id.moves_amount);

        movesAmount.setTextSize(Tools.convertSpToSp(15, this));
        movesAmount.setTypeface(bold);
        movesAmount.setText("0");
        movesLayout.addView(movesAmount);

        // third block: animated score
        LinearLayout animScoreLayout = new LinearLayout(toolbar.getContext());
        RelativeLayout.LayoutParams farLeftLP = new RelativeLayout.LayoutParams(
                blocWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Placement of the animated-score block to the left of the score block. With the example
        // above, the margin is 250-200 = 50 on a portrait phone, 250-160 = 90 on a portrait
        // tablet, and 250-100 = 150 in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            farLeftLP.leftMargin = (int)(centerLp.leftMargin - 0.5f * blocWidth);
        else if (Tools.isTablet())
            farLeftLP.leftMargin = (int)(centerLp.leftMargin - 0.8f * blocWidth);
        else
            farLeftLP.leftMargin = centerLp.leftMargin - blocWidth;
        animScoreLayout.setGravity(Gravity.CENTER);
        animScoreLayout.setLayoutParams(farLeftLP);
        animScoreLayout.setOrientation(LinearLayout.VERTICAL);
        customToolbar.addView(animScoreLayout);

        TextView animScoreTitle = new TextView(this);
        animScoreTitle.setLayoutParams(textLP);
        animScoreTitle.setTextSize(Tools.convertSpToSp(10, this));
        animScoreTitle.setTypeface(classic);
        // This invisible title still takes up a row, so the animated amount below it sits at the
        // same height as the other blocks' amounts.
        animScoreTitle.setText("l");
        animScoreTitle.setVisibility(View.INVISIBLE);
        animScoreLayout.addView(animScoreTitle);

        animScoreAmount = new TextView(this);
        animScoreAmount.setLayoutParams(textLP);
        animScoreAmount.setTextColor(Color.WHITE);

        animScoreAmount.setId(R.id.anim_score_amount);

        animScoreAmount.setTextSize(Tools.convertSpToSp(15, this));
        animScoreAmount.setTypeface(bold);
        animScoreAmount.setText("0");
        animScoreAmount.setVisibility(View.INVISIBLE);
        animScoreLayout.addView(animScoreAmount);

        // fourth block: timer

        LinearLayout timeLayout = new LinearLayout(toolbar.getContext());
        RelativeLayout.LayoutParams rightLP = new RelativeLayout.LayoutParams(
                blocWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        rightLP.leftMargin = middleLP.leftMargin + blocWidth;
        timeLayout.setGravity(Gravity.CENTER);
        timeLayout.setLayoutParams(rightLP);
        timeLayout.setOrientation(LinearLayout.VERTICAL);
        customToolbar.addView(timeLayout);

        TextView timerTitle = new TextView(this);
        timerTitle.setLayoutParams(textLP);
        timerTitle.setTextColor(Color.WHITE);
        timerTitle.setTextSize(Tools.convertSpToSp(10, this));
        timerTitle.setTypeface(classic);
        timerTitle.setText(getString(R.string.LabelTime));
        timeLayout.addView(timerTitle);

        timer = new MyChronometer(this);
        // A provisional base. startChrono replaces it with one derived from the game's begin time.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.setLayoutParams(textLP);
        timer.setTextColor(Color.WHITE);

        timer.setId(R.id.time_amount);

        timer.setTextSize(Tools.convertSpToSp(15, this));
        timer.setTypeface(bold);
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronoms) {

                // Pulses the factor label when the timer is in the first second of a 5-second
                // window, the label does not end in "x1", and the mode is neither Vegas nor relax.
                // For example, 10400 ms gives 10400 % 5000 = 400 and animates, while 12000 ms
                // gives 2000 and does not.
                if (gameManager != null && gameManager.getScoreManager() != null)
                    if (!scoreFactor.getText().toString().substring(scoreFactor.getText().length() - 2).equals("x1") &&
                            getTimerMs() % 5000 <= 1000 && !gameManager.getVegas() && !Options.isRelaxModeEnabled())
                        animateFactorText(gameManager.getScoreManager().getMultiplicator());

            }
        });
        timeLayout.addView(timer);

        ImageView cupImage = new ImageView(this);
        cupImage.setLayoutParams(textLP);
        // From Lollipop on, the drawable is loaded with the activity theme; older versions use the
        // single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            cupImage.setImageDrawable(getResources().getDrawable(R.drawable.icn_vegas, this.getTheme()));
        else
            cupImage.setImageDrawable(getResources().getDrawable(R.drawable.icn_vegas));
        timeLayout.addView(cupImage);

        // Vegas games show the cup icon in place of the timer label and timer. Other games hide
        // the icon.
        if (gameManager != null && gameManager.getVegas()) {
            timerTitle.setVisibility(View.GONE);
            timer.setVisibility(View.GONE);
        } else {
            cupImage.setVisibility(View.GONE);
        }

        /*
        Handling relax mode: hide moves and time
         */

        if (Options.isRelaxModeEnabled()) {
            // Relax mode drops the multiplier from the label and hides the moves and time blocks.
            // INVISIBLE keeps their space, so the score stays in the same place.
            scoreFactor.setText(getString(R.string.ScoreKey));
            timeLayout.setVisibility(View.INVISIBLE);
            movesLayout.setVisibility(View.INVISIBLE);
        }

        /*
            ------------ end add toolbar titles ------------
         */

        /*
        init game's references to textview representations
         */

        gameManager.updateWithTextViews(scoreAmount, animScoreAmount, timer, movesAmount);

    }

    /**
     * Formats a number of seconds as mm:ss, padding each part to two digits. For example, 125
     * gives "02:05". Minutes are not capped, so 6000 gives "100:00".
     */
    public String formatTime(int seconds) {
        String sec = String.valueOf(seconds%60);
        if (sec.length() == 1)
            sec = "0" + sec;
        String min = String.valueOf(seconds/60);
        if (min.length() == 1)
            min = "0" + min;
        return min + ":" + sec;
    }

    /**
     * Sets the base to now minus the game's begin time, so the display starts from the time
     * already played. For example, a begin time of 90000 ms shows 01:30. Nothing happens if the
     * timer is already running, so the count is not reset.
     */
    public void startChrono() {
        if (timer != null && !timer.isRunning()) {
            long baseTime = SystemClock.elapsedRealtime() - gameManager.getBeginTime();
            timer.setBase(baseTime);
            timer.start();
        }
    }

    /**
     * Stores the moment of stopping so resumeChrono can push the base forward by the time spent
     * paused.
     */
    public void pauseChrono() {
        if (timer != null && timer.isRunning()) {
            timeWhenStopped = SystemClock.elapsedRealtime();
            timer.stop();
        }
    }

    /**
     * Shifts the base by the length of the pause. For example, with a base of 1000, a stop at 5000
     * and a resume at 8000, the new base is 4000, and the display still reads 4 seconds.
     */
    public void resumeChrono() {
        if (timer != null && !timer.isRunning() && timeWhenStopped > 0) {
            timer.setBase(timer.getBase() + SystemClock.elapsedRealtime() - timeWhenStopped);
            timer.start();
            timeWhenStopped = -1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only a timer that was paused. A timer that was never started stays stopped until
        // startChrono is called.
        if (timer != null)
            resumeChrono();
        if (gameManager != null)
            gameManager.onResume();

        ((SolitaireApplication) getApplication()).getSoundManager().resumeMusic();

        setSystemUiVisibilityMode();

        // Start ads refresh
        AATKit.onActivityResume(this);
        // Auto-reload is turned on for all three ad placements while the activity is visible, and
        // onPause turns it off again.
        AATKit.startPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.NEW_GAME));
        AATKit.startPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.RESTART));
        AATKit.startPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.WON_GAME));
        MyAnalytics.trackScreen(getAnalyticsGameName());
        // check ad event
        if (mustShowRestartAd) {
            AdsManager.showAd(this, AdsManager.PlacementId.RESTART);
            mustShowRestartAd = false;
        }
        else if (mustShowNewGameAd) {
            AdsManager.showAd(this, AdsManager.PlacementId.NEW_GAME);
            mustShowNewGameAd = false;
        }


    }

    @Override
    protected void onPause() {

        // The save is written before super.onPause. It is skipped once the game is won, or when
        // this activity is being replaced by a new or restarted deal.
        if (gameManager != null) {
            gameManager.onPause();
            if (!gameManager.isWon() && !doNotSave)
                FileManager.writeSave(this, gameManager.generateGameSave());
        }

        AATKit.stopPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.NEW_GAME));
        AATKit.stopPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.RESTART));
        AATKit.stopPlacementAutoReload(((SolitaireApplication) getApplication()).getPlacementID(AdsManager.PlacementId.WON_GAME));
        AATKit.onActivityPause(this);

        if (timer != null)
            pauseChrono();

        ((SolitaireApplication) getApplication()).getSoundManager().pauseMusic();

        super.onPause();
    }


    // Immersive full-screen UI mode
    View setSystemUiVisibilityMode() {

        View decorView = getWindow().getDecorView();
        // Sticky immersive mode: the navigation and status bars stay hidden, and after a swipe
        // reveals them they hide again on their own.
        int options = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(options);
        return decorView;
    }

    // Animates the score multiplicator label
    void animateFactorText(final int multiplicator) {

        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        ObjectAnimator scaleOutXAnimatorEspIt = ObjectAnimator.ofFloat(scoreFactor, "scaleX",
                1.02f, 1.0f);
        scaleOutXAnimatorEspIt.setDuration(2 * ANIM_DURATION);

        ObjectAnimator scaleOutYAnimatorEspIt = ObjectAnimator.ofFloat(scoreFactor, "scaleY",
                1.02f, 1.0f);
        scaleOutYAnimatorEspIt.setDuration(2 * ANIM_DURATION);

        ObjectAnimator scaleOutXAnimatorNl = ObjectAnimator.ofFloat(scoreFactor, "scaleX",
                1.1f, 1.0f);
        scaleOutXAnimatorNl.setDuration(2 * ANIM_DURATION);

        ObjectAnimator scaleOutYAnimatorNl = ObjectAnimator.ofFloat(scoreFactor, "scaleY",
                1.1f, 1.0f);
        scaleOutYAnimatorNl.setDuration(2 * ANIM_DURATION);

        ObjectAnimator scaleOutXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX",
                1.2f, 1.0f);
        scaleOutXAnimator.setDuration(2 * ANIM_DURATION);

        ObjectAnimator scaleOutYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY",
                1.2f, 1.0f);
        scaleOutYAnimator.setDuration(2 * ANIM_DURATION);

        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX",
                1.0f, 1.2f);
        scaleXAnimator.setDuration(2 * ANIM_DURATION);

        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY",
                1.0f, 1.2f);
        scaleYAnimator.setDuration(2 * ANIM_DURATION);

        if ((Tools.getLanguage(this).equals("it") || Tools.getLanguage(this).equals("es")) && !Tools.isTablet() && !landscape) {
            scaleXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX",
                    1.0f, 1.02f);
            scaleXAnimator.setDuration(2 * ANIM_DURATION);

            scaleYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY",
                    1.0f, 1.02f);
            scaleYAnimator.setDuration(2 * ANIM_DURATION);
        }

        else if (Tools.getLanguage(this).equals("nl") && !Tools.isTablet() && !landscape) {
            scaleXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX",
                    1.0f, 1.1f);
            scaleXAnimator.setDuration(2 * ANIM_DURATION);

            scaleYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY",
                    1.0f, 1.1f);
            scaleYAnimator.setDuration(2 * ANIM_DURATION);
        }

        if (Tools.getLanguage(this).equals("es") && Tools.isTablet() && !landscape) {

            scaleXAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleX",
                    1.0f, 1.02f);
            scaleXAnimator.setDuration(2 * ANIM_DURATION);

            scaleYAnimator = ObjectAnimator.ofFloat(scoreFactor, "scaleY",
                    1.0f, 1.02f);
            scaleYAnimator.setDuration(2 * ANIM_DURATION);

        }

        scaleYAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                // The text changes only at the peak, so the new multiplier appears while the label
                // is enlarged.
                scoreFactor.setText(getString(R.string.ScoreKey) + " x" + multiplicator);

                boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

                if ((Tools.getLanguage(MainActivity.this).equals("it") || Tools.getLanguage(MainActivity.this).equals("es")) && !Tools.isTablet() && !landscape) {

                    scaleOutXAnimatorEspIt.start();
                    scaleOutYAnimatorEspIt.start();
                }

                else if (Tools.getLanguage(MainActivity.this).equals("es") && Tools.isTablet() && !landscape) {

                    scaleOutXAnimatorEspIt.start();
                    scaleOutYAnimatorEspIt.start();
                }

                else if (Tools.getLanguage(MainActivity.this).equals("nl") && !Tools.isTablet() && !landscape) {
                    scaleOutXAnimatorNl.start();
                    scaleOutYAnimatorNl.start();
                }

                else {
                    scaleOutXAnimator.start();
                    scaleOutYAnimator.start();
                }
            }
        });

        scaleXAnimator.start();
        scaleYAnimator.start();

    }

    /**
     * While the timer runs, this is the time elapsed since its base. Otherwise it falls back to
     * the game's begin time value.
     */
    public long getTimerMs() {
        return timer != null && timer.isRunning() ? SystemClock.elapsedRealtime() - timer.getBase() : gameManager.getBeginTime();
    }

    public boolean isInterfaceLocked() {
        return isInterfaceLocked;
    }

    public void lockInterface() {
        isInterfaceLocked = true;
    }

    public void unlockInterface() {
        isInterfaceLocked = false;
    }

    /**
     * Disables the four bottom buttons outright. This is separate from the isInterfaceLocked flag,
     * and nothing in this class turns them back on.
     */
    public void killInterface() {
        findViewById(R.id.ingame_button_hint).setEnabled(false);
        findViewById(R.id.ingame_button_undo).setEnabled(false);
        findViewById(R.id.ingame_button_new_game).setEnabled(false);
        findViewById(R.id.ingame_button_restart).setEnabled(false);
    }

    /**
     * Plays a double pulse on the heap: each axis chains four 150 ms steps to 1.1, 1, 1.1 and 1,
     * each step started from the previous one's end listener. The X and Y chains start together,
     * so the whole effect lasts 600 ms.
     */
    public void heapDeckHintAnimation() {

        final ObjectAnimator objectAnimatorX4 = ObjectAnimator.ofFloat(heapDeck,
                "scaleX", 1);
        objectAnimatorX4.setDuration(150L);

        final ObjectAnimator objectAnimatorX3 = ObjectAnimator.ofFloat(heapDeck,
                "scaleX", 1.1f);
        objectAnimatorX3.setDuration(150L);

        objectAnimatorX3.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorX4.start();
            }
        });

        final ObjectAnimator objectAnimatorX2 = ObjectAnimator.ofFloat(heapDeck,
                "scaleX", 1);
        objectAnimatorX2.setDuration(150L);

        objectAnimatorX2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorX3.start();
            }
        });

        final ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(heapDeck,
                "scaleX", 1.1f);
        objectAnimatorX.setDuration(150L);

        objectAnimatorX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorX2.start();
            }
        });

        objectAnimatorX.start();

        final ObjectAnimator objectAnimatorY4 = ObjectAnimator.ofFloat(heapDeck,
                "scaleY", 1);
        objectAnimatorY4.setDuration(150L);

        final ObjectAnimator objectAnimatorY3 = ObjectAnimator.ofFloat(heapDeck,
                "scaleY", 1.1f);
        objectAnimatorY3.setDuration(150L);

        objectAnimatorY3.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorY4.start();
            }
        });


        final ObjectAnimator objectAnimatorY2 = ObjectAnimator.ofFloat(heapDeck,
                "scaleY", 1);
        objectAnimatorY2.setDuration(150L);

        objectAnimatorY2.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorY3.start();
            }
        });

        final ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(heapDeck,
                "scaleY", 1.1f);
        objectAnimatorY.setDuration(150L);

        objectAnimatorY.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                objectAnimatorY2.start();
            }
        });

        objectAnimatorY.start();
    }


    public void tryLostPopup(boolean animation, boolean countHintScore) {

        // A hint request (animation true) always checks the position. Automatic checks stop after
        // the loss popup has appeared once.
        if (animation || !hasPromptedLossPopup) {

            // hint reports whether a move is still available. No move and no win counts as a loss;
            // a win is handled instead, even when a move remains.
            boolean notLost = gameManager.hint(animation, countHintScore);

            boolean won = gameManager.checkIfWon();

            if (!notLost && !won) {

                // Statistics are saved only on the first loss popup, so repeated hint requests on
                // a lost game do not count the loss again.
                if (!hasPromptedLossPopup)
                    gameManager.saveStatsToManager();

                // The event label tells popups from the hint button apart from automatic ones.
                MyAnalytics.trackDetailedEvent("lost_popup", "show", animation ? "hint" : "automatic");

                hasPromptedLossPopup = true;

                LostGamePopup popup = new LostGamePopup(MainActivity.this, gameManager.getScoreManager().getScore());

                // Continue leaves the player on the board. The other two choices relaunch this
                // activity with a new or the same deal.
                popup.setContinueBehaviour(null);

                popup.setNewGameBehaviour(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.startNewGame();
                    }
                });

                popup.setStartAgainBehaviour(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.restartThisGame();
                    }
                });

                popup.show();

            } else if (won) {
                // Handle won game
                gameManager.handleWonGame();
            }


        }


    }

    /**
     * Reuses this activity's intent with gameID -1, so the next onCreate draws a fresh deal in the
     * same mode and card count. finish is called before startActivity, so a new instance replaces
     * this one.
     */
    public void startNewGame() {
        if (scene_ready) {
            scene_ready = false;
            Intent intent = getIntent();
            intent.putExtra("modeChoice", gameManager.getVegas() ? 'V' : 'N');
            intent.putExtra("cardChoice", gameManager.getNbCardsType());
            intent.putExtra("loadGame", false);
            intent.putExtra("gameID", -1); // generate a new game !!!
            doNotSave = true;
            finish();
            startActivity(intent);
        }
    }

    /**
     * Relaunches with the current game id and loadGame false, so the next onCreate takes the
     * replay branch and schedules the restart ad.
     */
    public void restartThisGame() {
        if (scene_ready) {
            scene_ready = false;

            Intent intent = getIntent();
            intent.putExtra("gameID", gameManager.getGameId());
            intent.putExtra("modeChoice", gameManager.getVegas() ? 'V' : 'N');
            intent.putExtra("cardChoice", gameManager.getNbCardsType());
            intent.putExtra("loadGame", false);
            doNotSave = true;
            finish();
            startActivity(intent);
        }
    }

    /**
     * Vertical gap between stacked cards in a floating run, derived from 20 dp by the Tools
     * conversion.
     */
    public float getVisibleCardSeparation() {
        return Tools.convertDpToDoublePixel(20.0f, this);
    }

    /**
     * The cross placeholder is shown on the heap spot; openDeckHeapAppearance switches it to the
     * arrows placeholder.
     */
    public void closeDeckHeapAppearance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            heapDeckView.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_cross, this.getTheme()));
        else
            heapDeckView.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_cross));
    }

    public void openDeckHeapAppearance() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            heapDeckView.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_arrows, this.getTheme()));
        else
            heapDeckView.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_arrows));
    }

    /**
     * Screen name for analytics. A card count of 1 reports one-card play, and any other value is
     * reported as three cards.
     */
    public String getAnalyticsGameName() {
        if (gameManager.getVegas())
            return gameManager.getNbCardsType() == 1 ? "Game Vegas One Card" : "Game Vegas Three Cards";
        else
            return gameManager.getNbCardsType() == 1 ? "Game Normal One Card" : "Game Normal Three Cards";
    }


}
