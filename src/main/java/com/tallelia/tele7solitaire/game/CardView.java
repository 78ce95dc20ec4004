/*
 * Shows one playing card as a two-face view, choosing its front and back drawables from the card's
 * suit, value and the chosen appearance, and turning touches into either taps or drags. A tap asks
 * the game manager, through MainActivity.reactToClick, where the card may go, and the returned
 * point drives goThere or the activity's grouped move. A move past a 10dp threshold hands the
 * card, or a layout grouping it with the cards on top of it, to the DragLayer parent. nextCard
 * chains the cards stacked on this one, and the tap, drag and noMovesAnimation paths follow that
 * chain. reveal and hide swap the faces and keep the Card's revealed flag in step, and flip calls
 * them halfway through its animation.
 */
package com.tallelia.tele7solitaire.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.tallelia.tele7solitaire.MainActivity;
import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.SolitaireApplication;
import com.tallelia.tele7solitaire.appearance.AppearanceDictionnary;
import com.tallelia.tele7solitaire.appearance.AppearanceProfile;
import com.tallelia.tele7solitaire.game.dragndrop.DragLayer;
import com.tallelia.tele7solitaire.options.Options;
import com.tallelia.tele7solitaire.utils.SoundManager;
import com.tallelia.tele7solitaire.utils.Tools;

public class CardView extends RelativeLayout
{

    /**
     * Touch-down position in this view's own coordinates, stored on ACTION_DOWN and compared
     * against each ACTION_MOVE.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Movement limit in pixels, set to 10dp in init; a gesture that stays within it on both axes
     * still counts as a tap.
     */
    private float SCROLL_THRESHOLD;
    /**
     * Set on ACTION_DOWN and cleared once the finger passes SCROLL_THRESHOLD; ACTION_UP only acts
     * as a tap while it is still true.
     */
    private boolean isOnClick;

    private LayoutInflater inflater;

    private RelativeLayout frontLayout;
    private RelativeLayout backLayout;

    /**
     * Model behind this view; reveal and hide keep its revealed flag matching the visible face.
     */
    private Card card;
    /**
     * Chooses which branch of touchEvent handles touches: the tap-and-drag branch, or the branch
     * that only reacts to a release.
     */
    private boolean isDraggable;
    /**
     * Board point the card is considered to sit at; it is passed to reactToClick and its x is used
     * to find the card's column.
     */
    private Point from;

    /**
     * Card lying on top of this one in the same column, or null when this card is the last one;
     * grouped moves, drags and noMovesAnimation walk this chain.
     */
    private CardView nextCard;
    
    /**
     * Each constructor creates the inflater before calling init, because init starts by inflating
     * the card layout into this view.
     */
    public CardView( Context context, Card card, boolean isDraggable, Point from )
    {
        super( context );
        inflater = LayoutInflater.from( context );
        init( card, isDraggable, from );
    }

    public CardView( Context context, AttributeSet attrs, Card card, boolean isDraggable, Point from )
    {
        super( context, attrs );
        inflater = LayoutInflater.from( context );
        init( card, isDraggable, from );
    }

    public CardView( Context context, AttributeSet attrs, int defStyleAttr, Card card, boolean isDraggable, Point from )
    {
        super( context, attrs, defStyleAttr );
        inflater = LayoutInflater.from( context );
        init( card, isDraggable, from );
    }

    /**
     * Inflates the two faces, builds the front drawable name from suit, value and appearance, sets
     * both backgrounds, shows the front if the card is already revealed, and installs the touch
     * listener.
     */
    private void init( Card card, boolean draggable, Point origin )
    {
        // init first layout so we can have access to children
        inflater.inflate( R.layout.card_view, this, true );

        // Example: on a screen where 1dp is 2px the threshold is 20px.
        SCROLL_THRESHOLD = Tools.convertDpToPixel( 10, getContext() );

        // then init logical attributes
        this.card = card;
        this.isDraggable = draggable;
        this.from = origin;
        // These lookups only succeed after the inflate call above has added the face layouts as
        // children.
        frontLayout = (RelativeLayout) findViewById( R.id.card_front_layout );
        backLayout = (RelativeLayout) findViewById( R.id.card_back_layout );

        // front first
        String frontName = "";

        // suit letter of the drawable name
        switch( card.getColor() )
        {
            case Card.HEART:
                frontName += "h";
                break;
            case Card.CLUBS:
                frontName += "c";
                break;
            case Card.DIAMOND:
                frontName += "d";
                break;
            case Card.SPADES:
                frontName += "s";
                break;
        }

        // The name is the suit letter, an underscore, then the value part; a color that matches no
        // case adds no letter, so the name starts with the underscore.
        frontName += "_";

        // Face cards and the ace use a letter and every other value uses its number, so the queen
        // of hearts gives "h_q" and the ten of spades gives "s_10", both before the appearance
        // suffix.
        switch( card.getValue() )
        {
            case Card.ACE:
                frontName += "a";
                break;
            case Card.JACK:
                frontName += "j";
                break;
            case Card.QUEEN:
                frontName += "q";
                break;
            case Card.KING:
                frontName += "k";
                break;
            default:
                frontName += String.valueOf( card.getValue() );
                break;
        }

        // The application context is cast to SolitaireApplication to read the appearance the
        // player chose.
        AppearanceProfile appearance = ( (SolitaireApplication) getContext().getApplicationContext() ).getChosenAppearance();
        frontName += AppearanceDictionnary.getResource( AppearanceDictionnary.DesignType.CARD_FRONT, appearance.getChoice( AppearanceDictionnary.DesignType.CARD_FRONT ) );

        // Tools.getResId turns the finished name into a drawable id, so the suffix must match an
        // existing drawable for the front to show.
        int imgId = Tools.getResId( getContext(), frontName, "drawable" );

        frontLayout.setBackgroundResource( imgId );

        // back second
        String backName = AppearanceDictionnary.getResource( AppearanceDictionnary.DesignType.CARD_BACK,
                appearance.getChoice( AppearanceDictionnary.DesignType.CARD_BACK ) );
        // The back name depends only on the chosen back design, so every card shares the same back
        // for a given appearance.
        backLayout.setBackgroundResource( Tools.getResId( getContext(), backName, "drawable" ) );

        // reveal card if needed
        if( card.isRevealed() )
        {
            // An already revealed card shows its front straight away.
            reveal();
        }

        // setup onClick & onDrag
        setOnTouchListener( new OnTouchListener()
        {

            // Every touch on the card goes to touchEvent, whose return value tells Android whether
            // the rest of the gesture should keep coming to this view.
            @Override
            @RequiresApi( api = Build.VERSION_CODES.HONEYCOMB )
            public boolean onTouch( View v, MotionEvent event )
            {
                return touchEvent( v, event );
            }

        } );
    }

    /**
     * Visibility only changes when the front is currently gone, so calling it twice does no extra
     * redraw; the Card flag is set either way.
     */
    public void reveal()
    {
        if( frontLayout.getVisibility() == View.GONE )
        {
            this.backLayout.setVisibility( View.GONE );
            this.frontLayout.setVisibility( View.VISIBLE );

            this.invalidate();
        }

        if( card != null )
        {
            card.setRevealed( true );
        }
    }

    /**
     * Mirror of reveal: faces swap only when the back is gone, and the Card flag is cleared either
     * way.
     */
    public void hide()
    {
        if( backLayout.getVisibility() == View.GONE )
        {
            backLayout.setVisibility( VISIBLE );
            frontLayout.setVisibility( GONE );

            this.invalidate();
        }

        if( card != null )
        {
            card.setRevealed( false );
        }
    }

    public RelativeLayout getFrontLayout()
    {
        return frontLayout;
    }

    public void setIsDraggable( boolean draggable )
    {
        this.isDraggable = draggable;
    }

    public boolean isDraggable()
    {
        return isDraggable;
    }

    public Card getCard()
    {
        return card;
    }

    public Point getFrom()
    {
        return from;
    }

    /**
     * Overloads fill in AccelerateDecelerateInterpolator and no follow-up Runnable.
     */
    public void goThere( Point pos, final boolean checkLost, final boolean lockedInterface )
    {
        goThere( pos, checkLost, lockedInterface, new AccelerateDecelerateInterpolator(), null );
    }

    public void goThere( Point pos, final boolean checkLost, final boolean lockedInterface, Runnable toRun )
    {
        goThere( pos, checkLost, lockedInterface, new AccelerateDecelerateInterpolator(), toRun );
    }

    public void goThere( Point pos, final boolean checkLost, final boolean lockedInterface, Interpolator easing )
    {
        goThere( pos, checkLost, lockedInterface, easing, null );
    }

    /**
     * Animates translationX and translationY separately with the same duration and easing, so pos
     * is an offset from the view's laid-out position. Only the Y animator has the end listener, so
     * the follow-up work runs once. On finish it first offers the lost popup when checkLost is set
     * and the heap count is zero, then unlocks the interface when lockedInterface is set, and only
     * then runs the Runnable.
     */
    public void goThere( Point pos, final boolean checkLost, final boolean lockedInterface, Interpolator easing, final Runnable runnable )
    {

        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat( this, "translationX", pos.x );
        objectAnimatorX.setDuration( MainActivity.ANIM_DURATION );
        objectAnimatorX.setInterpolator( easing );
        objectAnimatorX.start();

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat( this, "translationY", pos.y );
        objectAnimatorY.setDuration( MainActivity.ANIM_DURATION );
        objectAnimatorY.setInterpolator( easing );
        objectAnimatorY.addListener( new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                if( checkLost && ( (MainActivity) getContext() ).getGameManager().getHeapCount() == 0 )
                {
                    ( (MainActivity) getContext() ).tryLostPopup( false, false );
                }

                if( lockedInterface )
                {
                    ( (MainActivity) getContext() ).unlockInterface();
                }

                if( runnable != null )
                {
                    runnable.run();
                }
            }
        } );
        objectAnimatorY.start();

    }

    public void setFrom( Point from )
    {
        this.from = from;
    }

    /**
     * Converts a position index to a board point through the game manager's
     * getIgpo().getPointForInt.
     */
    public void setFrom( int from )
    {
        this.from = ( (MainActivity) getContext() ).getGameManager().getIgpo().getPointForInt( from );

    }

    /**
     * Answers from which face is showing, not from the Card's revealed flag.
     */
    public boolean isRevealed()
    {
        return backLayout.getVisibility() == View.GONE;
    }

    public CardView getNextCard()
    {
        return nextCard;
    }

    public void setNextCard( CardView v )
    {
        this.nextCard = v;
    }

    /**
     * Returning true on ACTION_DOWN keeps the later moves and the release of that gesture coming
     * to this view; returning false at the end lets the touch pass on.
     */
    private boolean touchEvent( View v, MotionEvent event )
    {
        // Draggable cards get tap and drag handling only while MainActivity has not locked the
        // interface.
        if( isDraggable && !( (MainActivity) getContext() ).isInterfaceLocked() )
        {
            switch( event.getAction() )
            {
                // Any touch-down on a draggable card starts the game chronometer, even when the
                // parent is not a DragLayer.
                case MotionEvent.ACTION_DOWN:

                    ( (MainActivity) getContext() ).startChrono();

                    // Only a card placed in a DragLayer records the down point and claims the
                    // gesture; otherwise the method returns false and gets no further events.
                    if( v.getParent() instanceof DragLayer )
                    {
                        mDownX = event.getX();
                        mDownY = event.getY();
                        isOnClick = true;

                        return true;
                    }
                    break;

                case MotionEvent.ACTION_UP:

                    // A release with isOnClick still true is a tap. With expert mode enabled it
                    // makes no move and falls through to return false.
                    if( v.getParent() instanceof DragLayer && isOnClick )
                    {
                        if( !Options.isExpertModeEnabled() && v.getContext() instanceof MainActivity )
                        {

                            // A card with cards on top of it moves as a group.
                            if( ( (CardView) v ).getNextCard() != null )
                            {
                                Point to;
                                Point from = card.getView().from;
                                boolean isGoingToFlip = false;
                                // Finds the column whose board point has the same x as from, then
                                // asks the board whether the card left below the moving cards is
                                // hidden, so the grouped move can flip it.
                                for( int i = 0; i < ( (MainActivity) getContext() ).getGameManager().getIgpo().getBoardPoints().length; i++ )
                                {
                                    if( ( (MainActivity) getContext() ).getGameManager().getIgpo().getBoardPoints()[i].x == from.x )
                                    {
                                        isGoingToFlip = ( (MainActivity) getContext() ).getGameManager().getBoard().oneBeforeMovingCardsIsHidden( i, ( (CardView) v ).getCard() );
                                        break;
                                    }
                                }

                                // Passing true asks the game manager to place the whole group; a
                                // null result means there is no legal move and only the finish and
                                // win checks below run.
                                to = ( (MainActivity) v.getContext() ).getGameManager().reactToClick( card, from, true );
                                if( to != null )
                                {

                                    ( (MainActivity) getContext() ).lockInterface();

                                    // MainActivity gathers this card and the ones above it into
                                    // one layout, which is then animated to the target.
                                    RelativeLayout relativeLayout = ( (MainActivity) v.getContext() ).createRelativeLayout( (CardView) v );
                                    // Once the move ends, auto-finish takes priority over the win
                                    // check, so handleWonGame only runs when the game cannot be
                                    // fast-finished.
                                    Runnable toRun = new Runnable()
                                    {

                                        @Override
                                        public void run()
                                        {
                                            // Check if game is finished
                                            if( ( (MainActivity) getContext() ).getGameManager().checkIfFinishable() )
                                            {
                                                ( (MainActivity) getContext() ).getGameManager().fastFinish();
                                            }
                                            else if( ( (MainActivity) getContext() ).getGameManager().checkIfWon() )
                                            {
                                                ( (MainActivity) getContext() ).getGameManager().handleWonGame();
                                            }
                                        }

                                    };

                                    ( (MainActivity) v.getContext() ).moveRelativeLayoutAfterClick( relativeLayout, to, from, isGoingToFlip, toRun );

                                    // Returns false here, unlike the single-card branch, after the
                                    // grouped animation has started.
                                    return false;

                                }

                            }
                            else
                            {
                                // Single card: passing false asks for a destination for this card
                                // alone.
                                Point p = ( (MainActivity) v.getContext() ).getGameManager().reactToClick( card, from, false );
                                if( p != null )
                                {

                                    ( (MainActivity) getContext() ).lockInterface();

                                    // Brought to the front so the moving card is drawn above every
                                    // other card on its way.
                                    v.getParent().bringChildToFront( v );
                                    v.getParent().requestLayout();

                                    Runnable toRun = new Runnable()
                                    {

                                        @Override
                                        public void run()
                                        {
                                            // Check if game is finished
                                            if( ( (MainActivity) getContext() ).getGameManager().checkIfFinishable() )
                                            {
                                                ( (MainActivity) getContext() ).getGameManager().fastFinish();
                                            }
                                            else if( ( (MainActivity) getContext() ).getGameManager().checkIfWon() )
                                            {
                                                ( (MainActivity) getContext() ).getGameManager().handleWonGame();
                                            }
                                        }

                                    };

                                    // Compared by reference with the heap's points: a move to the
                                    // visible heap or the deck position uses
                                    // DecelerateInterpolator, any other target uses the default
                                    // easing.
                                    if( p != ( (MainActivity) getContext() ).getGameManager().getHeap().getHeapVisible().getPosition()
                                            && p != ( (MainActivity) getContext() ).getGameManager().getHeap().getHeapDeckPosition() )
                                    {
                                        ( (CardView) v ).goThere( p, true, true, toRun );
                                    }
                                    else
                                    {
                                        ( (CardView) v ).goThere( p, true, true, new DecelerateInterpolator(), toRun );
                                    }

                                    // The move is started with checkLost and lockedInterface both
                                    // true, so the lost check and the unlock happen when it lands.
                                    return true;
                                }
                            }

                            // Check if game is finished
                            if( ( (MainActivity) getContext() ).getGameManager().checkIfFinishable() )
                            {
                                ( (MainActivity) getContext() ).getGameManager().fastFinish();
                                // Reached only when no move was made; the game can still be
                                // finishable or won, so both are checked here as well.
                                break;
                            }
                            else if( ( (MainActivity) getContext() ).getGameManager().checkIfWon() )
                            {
                                ( (MainActivity) getContext() ).getGameManager().handleWonGame();
                            }

                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:

                    // Example: with a 20px threshold, a 15px slide keeps the gesture a tap, while
                    // 25px on either axis starts a drag from the recorded down point.
                    if( Math.abs( mDownX - event.getX() ) > SCROLL_THRESHOLD ||
                            Math.abs( mDownY - event.getY() ) > SCROLL_THRESHOLD )
                    {
                        isOnClick = false;
                        // A card with cards on top is dragged through the grouping layout from
                        // MainActivity, whose parent is taken to be the DragLayer.
                        if( ( (CardView) v ).getNextCard() != null )
                        {
                            RelativeLayout relativeLayout = ( (MainActivity) v.getContext() ).createRelativeLayout( (CardView) v );
                            ( (DragLayer) relativeLayout.getParent() ).startDragging( relativeLayout, mDownX, mDownY );
                        }
                        else
                        {
                            ( (DragLayer) v.getParent() ).startDragging( v, mDownX, mDownY );
                        }

                        // The gesture is consumed once dragging starts; until then moves fall
                        // through to return false.
                        return true;
                    }

                    break;

            }
        }
        else if( !( (MainActivity) getContext() ).isInterfaceLocked() )
        {
            // A card that is not draggable reacts only to the release, and only while the
            // interface is unlocked.
            if( event.getAction() == MotionEvent.ACTION_UP ) 
            {	

                if( v.getContext() instanceof MainActivity )
                {
                    // When reactToClick returns a point, the card that moves is the heap's usable
                    // visible card, not the one that was touched.
                    Point p = ( (MainActivity) v.getContext() ).getGameManager().reactToClick( card, from, false );
                    if( p != null )
                    {
                        ( (MainActivity) v.getContext() ).lockInterface();

                        v.getParent().bringChildToFront( ( (MainActivity) v.getContext() ).getGameManager().getHeap().getUsableVisibleCard().getView() );
                        v.getParent().requestLayout();

                        ( (MainActivity) v.getContext() ).getGameManager().getHeap().getUsableVisibleCard().getView().goThere( p, true, true );

                        return true;
                    }
                }
            }

            // Every event in this branch is consumed, whether or not a move happened.
            return true;
        }

        // Reached while the interface is locked, or for draggable-card events that none of the
        // cases above consumed.
        return false;
    }

    /**
     * Makes a plain container with a red background.
     */
    private RelativeLayout createRelativeLayout()
    {
        RelativeLayout relativeLayout = new RelativeLayout( getContext() );
        relativeLayout.setBackgroundColor( Color.RED );

        return relativeLayout;
    }

    /**
     * Returns wrap-content parameters; addCardToRelativeLayout hands the same object to every card
     * of a chain.
     */
    private RelativeLayout.LayoutParams createLayoutParams()
    {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );

        return lp;
    }

    /**
     * Moves cardView and, through recursion on nextCard, every card above it into layout, each
     * 24dp lower than the one before. Example: a chain of three lands at y 0, 24dp and 48dp in
     * pixels, all at x 0. Each card must already have a ViewGroup parent, since it is detached
     * from it first.
     */
    private void addCardToRelativeLayout( RelativeLayout layout, RelativeLayout.LayoutParams lp, CardView cardView, int y )
    {

        ( (ViewGroup) cardView.getParent() ).removeView( cardView );
        layout.addView( cardView );
        cardView.setLayoutParams( lp );
        cardView.setX( 0 );
        cardView.setY( y );
        cardView.requestLayout();

        if( cardView.getNextCard() != null )
        {
            addCardToRelativeLayout( layout, lp, cardView.getNextCard(), y + (int) Tools.convertDpToDoublePixel( 24, getContext() ) );
        }
    }

    /**
     * Shrinks the card to 0.874 of its size over 100ms, then grows it back to 1 over 100ms, on
     * both axes at once. It then calls itself on nextCard so the whole stack pulses together.
     */
    public void noMovesAnimation()
    {

        final ObjectAnimator objectAnimatorX2 = ObjectAnimator.ofFloat( this, "scaleX", 1f );
        objectAnimatorX2.setDuration( 100 );

        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat( this, "scaleX", 0.874f );
        objectAnimatorX.setDuration( 100 );
        objectAnimatorX.addListener( new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                objectAnimatorX2.start();    		
            }
        });
        objectAnimatorX.start(); 

        final ObjectAnimator objectAnimatorY2 = ObjectAnimator.ofFloat( this, "scaleY", 1f );
        objectAnimatorY2.setDuration( 100 );

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat( this, "scaleY", 0.874f );
        objectAnimatorY.setDuration( 100 );
        objectAnimatorY.addListener( new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                objectAnimatorY2.start();    		
            }
        });
        objectAnimatorY.start(); 

        if( nextCard != null ) 
        {
            nextCard.noMovesAnimation();
        }
    }

    /**
     * Four chained 150ms steps per axis (1.10, 1, 1.10, 1) give two pulses over 600ms. The
     * animators are built last-first so each listener can point at the next final animator.
     */
    public void hintAnimation()
    {
        final ObjectAnimator objectAnimatorX4 = ObjectAnimator.ofFloat( this, "scaleX", 1f );
        objectAnimatorX4.setDuration( 150 );

        final ObjectAnimator objectAnimatorX3 = ObjectAnimator.ofFloat( this, "scaleX", 1.10f );
        objectAnimatorX3.setDuration( 150 );
        objectAnimatorX3.addListener( new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                objectAnimatorX4.start();    		
            }
        });

        final ObjectAnimator objectAnimatorX2 = ObjectAnimator.ofFloat( this, "scaleX", 1f );
        objectAnimatorX2.setDuration( 150 );
        objectAnimatorX2.addListener( new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                objectAnimatorX3.start();    		
            }
        });

        ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat( this, "scaleX", 1.10f );
        objectAnimatorX.setDuration( 150 );
        objectAnimatorX.addListener( new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                objectAnimatorX2.start();    		
            }
        });
        objectAnimatorX.start();


        final ObjectAnimator objectAnimatorY4 = ObjectAnimator.ofFloat( this, "scaleY", 1f );
        objectAnimatorY4.setDuration( 150 );

        final ObjectAnimator objectAnimatorY3 = ObjectAnimator.ofFloat( this, "scaleY", 1.10f );
        objectAnimatorY3.setDuration( 150 );
        objectAnimatorY3.addListener( new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                objectAnimatorY4.start();    		
            }
        });

        final ObjectAnimator objectAnimatorY2 = ObjectAnimator.ofFloat( this, "scaleY", 1f );
        objectAnimatorY2.setDuration( 150 );
        objectAnimatorY2.addListener( new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                objectAnimatorY3.start();    		
            }
        });

        ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat( this, "scaleY", 1.10f );
        objectAnimatorY.setDuration( 150 );
        objectAnimatorY.addListener( new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd( Animator animation )
            {
                objectAnimatorY2.start();    		
            }
        });
        objectAnimatorY.start(); 

    }


    /**
     * Shared with the flip update listener: set before the rotation starts and cleared on the
     * first frame at or past halfway, so the faces swap only once per flip.
     */
    boolean hasToReverse;

    /**
     * On KitKat and later the card turns half a turn on the Y axis while a "shadow" value goes up
     * and back down. On older versions oldFlip runs instead, and left has no effect there.
     */
    public void flip( boolean left, final boolean bringChildFront, final boolean heapMove )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            // initial setup

            float currentRotation = getRotationY();
            // The face about to appear is turned 180 degrees against the view's turn, so it shows
            // the right way round at the end. Example: at rotation 0 with left set, that face sits
            // at -180 while the view goes from 0 to 180, which adds up to 0.
            if( isRevealed() )
            {
                backLayout.setRotationY( left ? getRotationY() - 180 : getRotationY() + 180 );
            }
            else
            {
                frontLayout.setRotationY( left ? getRotationY() - 180 : getRotationY() + 180 );
            }

            // left adds 180 degrees to the current rotation and right subtracts 180, so repeated
            // flips keep adding to the rotation rather than going back to 0.
            PropertyValuesHolder pvhRotY = PropertyValuesHolder.ofFloat( View.ROTATION_Y, currentRotation, left ? 180 + currentRotation : currentRotation - 180 );
            ObjectAnimator cardAnimator = ObjectAnimator.ofPropertyValuesHolder( this, pvhRotY );

            hasToReverse = true;

            // Read before the animation starts, because the face swap halfway through changes what
            // isRevealed returns.
            final boolean initialIsRevealed = isRevealed();
            cardAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate( ValueAnimator animation )
                {
                    // At half the animation the card is edge-on at 90 degrees, so swapping faces
                    // there cannot be seen. The optional bringChildToFront also happens at that
                    // moment.
                    if( hasToReverse && animation.getAnimatedFraction() >= 0.5 )
                    {
                        hasToReverse = false;

                        if( initialIsRevealed )
                        {
                            hide();
                        }
                        else
                        {
                            reveal();
                        }

                        if( bringChildFront )
                        {
                            getParent().bringChildToFront( CardView.this );
                        }
                    }

                    CardView.this.invalidate();
                }
            } );

            // Keyframes give 0 at the start, a peak of 1 at the halfway point where the faces
            // swap, and 0 at the end.
            Keyframe shadowKeyFrameStart = Keyframe.ofFloat( 0f, 0 );
            Keyframe shadowKeyFrameMid = Keyframe.ofFloat( 0.5f, 1 );
            Keyframe shadowKeyFrameEnd = Keyframe.ofFloat( 1f, 0 );

            PropertyValuesHolder shadowPropertyValuesHolder = PropertyValuesHolder.ofKeyframe( "shadow", shadowKeyFrameStart, shadowKeyFrameMid, shadowKeyFrameEnd );

            ObjectAnimator colorizer = ObjectAnimator.ofPropertyValuesHolder( this, shadowPropertyValuesHolder );

            AnimatorSet set = new AnimatorSet();

            // Both animators share these 133ms and the easing because they are played together in
            // one set.
            int duration = 133;

            set.setDuration( duration );
            set.playTogether( cardAnimator, colorizer );

            set.setInterpolator( new AccelerateDecelerateInterpolator() );

            set.start();

            ( ( SolitaireApplication) getContext().getApplicationContext() ).getSoundManager().playSound( SoundManager.GameSound.FLIP );
        }
        else
        {
            /**
             * OLD METHOD
             */
            oldFlip( bringChildFront, heapMove );
        }
    }

    /**
     * A heap move swaps faces at once, with no animation and no sound. Otherwise scaleX goes from
     * 1 to 0 in 66ms, the faces swap while the card has no width, and it grows back in 66ms, about
     * the same 133ms as the rotating flip.
     */
    private void oldFlip( final boolean bringChildFront, final boolean heapMove )
    {
        if( heapMove )
        {
            if( isRevealed() )
            {
                hide();
            }
            else
            {
                reveal();
            }

            if( bringChildFront )
            {
                getParent().bringChildToFront( CardView.this );
            }
        }
        else
        {
            PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat( View.SCALE_X, 1f, 0f );
            PropertyValuesHolder pvhSX2 = PropertyValuesHolder.ofFloat( View.SCALE_X, 0f, 1f );
            ObjectAnimator shrink = ObjectAnimator.ofPropertyValuesHolder( this, pvhSX );
            final ObjectAnimator growAnimator = ObjectAnimator.ofPropertyValuesHolder( this, pvhSX2 );
            shrink.setDuration( 66 );
            growAnimator.setDuration( 66 );
            shrink.setInterpolator( new LinearInterpolator() );
            growAnimator.setInterpolator( new LinearInterpolator() );
            shrink.addListener( new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd( Animator animation )
                {
                    super.onAnimationEnd( animation );
                    // The face check runs when the shrink ends, so it toggles whatever face is
                    // showing at that moment.
                    if( isRevealed() )
                    {
                        hide();
                    }
                    else
                    {
                        reveal();
                    }

                    if( bringChildFront )
                    {
                        getParent().bringChildToFront( CardView.this );
                    }

                    growAnimator.start();
                }
            } );
            shrink.start();

            ( ( SolitaireApplication) getContext().getApplicationContext() ).getSoundManager().playSound( SoundManager.GameSound.FLIP );
        }
    }
}
