/*
 * Builds and runs the content of one appearance tab at a time: card fronts, card backs, background
 * colours and patterns, or music. `load` clears the title and content layouts, inflates a layout
 * for the chosen type and fills it with thumbnail rows padded by weighted spacer views. Each
 * thumbnail click goes through a select method, which deselects the previous thumbnail of that
 * kind and passes the ID to the hosting `AppearanceActivity` to update the profile and the
 * preview. The card-back tab also keeps a category `TabLayout` and its `ScrollView` in sync in
 * both directions, using the `scrollTops`, `destination` and `ignore` fields. The context must be
 * an `AppearanceActivity`, because it is cast to that class and to `Activity`.
 */
package com.tallelia.tele7solitaire.appearance;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tallelia.tele7solitaire.AppearanceActivity;
import com.tallelia.tele7solitaire.R;
import com.tallelia.tele7solitaire.appearance.thumbnails.ThumbnailBackCard;
import com.tallelia.tele7solitaire.appearance.thumbnails.ThumbnailColor;
import com.tallelia.tele7solitaire.appearance.thumbnails.ThumbnailFrontCard;
import com.tallelia.tele7solitaire.appearance.thumbnails.ThumbnailPattern;
import com.tallelia.tele7solitaire.appearance.thumbnails.ThumbnailSound;
import com.tallelia.tele7solitaire.utils.CustomFontsLoader;
import com.tallelia.tele7solitaire.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the view state for whichever tab is loaded, and the last selected thumbnail of each kind.
 */
public class TabAdapter
{
	/**
	 * Used to inflate views and build widgets, and cast to the hosting activity; `unload` sets it
	 * to null.
	 */
	private Context context;
	/**
	 * The tab now on screen; `load` does nothing when asked for this same type again.
	 */
	private AppearanceDictionnary.DesignType currentType;
	/**
	 * The highlighted sound thumbnail; it is reset on every tab change, while the other
	 * current-selection fields are kept.
	 */
	private ThumbnailSound currentSound;
	/**
	 * Player for the sound preview; at most one is held, and it is stopped and released before it
	 * is replaced or dropped.
	 */
	private MediaPlayer sound;
	private ThumbnailFrontCard currentFront;
	private ThumbnailBackCard currentBack;
	private ThumbnailColor currentColor;
	private ThumbnailPattern currentPattern;
	/**
	 * Category tabs for the card-back tab; it is created in `prepareCardBackTab` and placed in the
	 * title area.
	 */
	private TabLayout tabLayout;
	/**
	 * Scroll view of the card-back tab; the global-layout and scroll listeners are registered
	 * through its tree observer.
	 */
	private ScrollView backCardScroll;
	/**
	 * Kept so the same listener instance can be removed when the tab changes or the adapter is
	 * unloaded.
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollListener;
	/**
	 * Scroll offset at which each category starts, plus one closing entry; entry i+1 marks the end
	 * of category i.
	 */
	private int[] scrollTops;
	/**
	 * Category header views, in enum order; their positions are read after layout to build
	 * `scrollTops`.
	 */
	private List<TextView> categoryTitles;
	/**
	 * Index of the tab the user tapped while its smooth scroll runs, or -1 when no tab-driven
	 * scroll is in progress.
	 */
	private int destination = -1;
	/**
	 * Set just before the scroll listener selects a tab, so that the tab listener skips that one
	 * programmatic selection.
	 */
	private boolean ignore = false;

	//-------------------------------------------------------------------------
	public TabAdapter(Context ctx)
	{
		context = ctx;
	}

	//-------------------------------------------------------------------------
	public void load(final AppearanceDictionnary.DesignType type, RelativeLayout titleLayout, RelativeLayout contentLayout)
	{
		// Tapping the tab that is already shown leaves the built views and the playing sound as
		// they are.
		if (type != currentType)
		{
			currentType = type;
			currentSound = null;
			// The preview sound belongs to the music tab, so it is stopped as soon as another tab
			// is loaded.
			if (sound != null)
			{
				sound.stop();
				sound.release();
				sound = null;
			}
			// Detached before the views are removed, so the old card-back listener does not keep
			// updating the old tab layout.
			if (backCardScroll != null)
				backCardScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
			contentLayout.removeAllViews();
			titleLayout.removeAllViews();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Manage the tab title
			if (currentType != AppearanceDictionnary.DesignType.CARD_BACK)
			{
				// Every type except card backs gets a simple text title; the card-back tab puts
				// its category tabs in the title area instead.
				final View titleView = inflater.inflate(R.layout.appearance_content_title_simple, null);
				titleLayout.addView(titleView);
				// The label text, font and size are set once the title view has been laid out, and
				// the listener removes itself first so that this runs only once.
				titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout()
					{
						// Relevant code: we disable the listener so that it doesn't fire again
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							titleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						else
							titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						Typeface medium = CustomFontsLoader.getTypeFace(context, CustomFontsLoader.CustomFont.DIN_MEDIUM);

						// Only the three types that get a simple title have a label string; any
						// other type leaves the label text unchanged.
						switch (currentType)
						{
							case CARD_FRONT:
								((TextView) titleView.findViewById(R.id.appearance_tab_title_label)).setText(context.getString(R.string.cardFrontTitle));
								break;
							case BACKGROUND_PATTERN:
								((TextView) titleView.findViewById(R.id.appearance_tab_title_label)).setText(context.getString(R.string.colorsTitle));
								break;
							case MUSIC:
								((TextView) titleView.findViewById(R.id.appearance_tab_title_label)).setText(context.getString(R.string.soundTitle));
								break;
							default:
								break;
						}

						((TextView) titleView.findViewById(R.id.appearance_tab_title_label)).setTypeface(medium);
						((TextView) titleView.findViewById(R.id.appearance_tab_title_label)).setTextSize(Tools.convertSpToSp(14, context));
					}
				});
			}

			// Manage the tab content
			View contentView;
			// The pattern tab uses a layout with separate colour and pattern containers; every
			// other type uses the simple scroll layout.
			switch (currentType)
			{
				case BACKGROUND_PATTERN:
					contentView = inflater.inflate(R.layout.appearance_content_pattern, null);
					break;
				case CARD_BACK:
				default:
					contentView = inflater.inflate(R.layout.appearance_content_simple, null);
					break;
			}
			contentLayout.addView(contentView);

			// Dynamically fill the tab content
			switch (currentType)
			{
				// Each case casts the inflated root to the type its layout uses: a `LinearLayout`
				// for patterns and a `ScrollView` for the others.
				case CARD_FRONT:
					fillFrontCardScrollview((ScrollView) contentView);
					break;
				case BACKGROUND_PATTERN:
					fillBackgroundScrolls((LinearLayout) contentView);
					break;
				case MUSIC:
					fillMusicScrollview((ScrollView) contentView);
					break;
				case CARD_BACK:
					prepareCardBackTab(titleLayout, (ScrollView) contentView);
					break;
			}
		}
	}

	//-------------------------------------------------------------------------
	private void prepareCardBackTab(RelativeLayout titleLayout, ScrollView contentView)
	{
		// Builds the card-back tab: for each category, one tab, a header text, rows of five
		// thumbnails and a separator between categories.
		LinearLayout scrollInner = (LinearLayout) contentView.findViewById(R.id.appearance_content_scrollview_inner);
		// Stored so the tab listener, the layout measurement and the scroll listener can reach it.
		backCardScroll = contentView;

		// Create the tabLayout
		tabLayout = new TabLayout(context);
		tabLayout.setId(R.id.back_cards_categories_tabs);
		tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Outside the 411dp layout, a -8dp bottom margin pulls the tab bar down.
		if (!Tools.is411dp((Activity) context))
			lp.bottomMargin = (int) Tools.convertDpToPixel(-8, context);
		tabLayout.setLayoutParams(lp);
		tabLayout.setBackgroundResource(R.drawable.nav_bar);
		tabLayout.setSelectedTabIndicatorColor(context.getResources().getColor(R.color.darkLabel));

		// Add tab and layouts
		destination = -1;
		// The listener is attached before any tab is added.
		setTabSelectionBehaviour();
		categoryTitles = new ArrayList<TextView>();
		// Placeholder of one zero per category until the layout pass in `measureTabLimits`
		// replaces it.
		scrollTops = new int[AppearanceDictionnary.CardBackCategory.values().length];
		Typeface regular = CustomFontsLoader.getTypeFace(context, CustomFontsLoader.CustomFont.DIN_REGULAR);
		for (AppearanceDictionnary.CardBackCategory category : AppearanceDictionnary.CardBackCategory.values())
		{
			// Fill our Ids list
			final String[] backIDs = AppearanceDictionnary.getAvailableElementsForType(AppearanceDictionnary.DesignType.CARD_BACK, category);
			TabLayout.Tab tab = tabLayout.newTab();
			tab.setText(AppearanceDictionnary.getCategoryName(context, category)); // Set the text for the Tab
			tabLayout.addTab(tab);

			// Add title
			TextView categoryTitle = new TextView(context);
			LinearLayout.LayoutParams titleP =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			categoryTitle.setLayoutParams(titleP);
			categoryTitle.setAllCaps(false);
			categoryTitle.setGravity(Gravity.CENTER);
			categoryTitle.setTextColor(Color.parseColor("#888888"));
			categoryTitle.setText(AppearanceDictionnary.getCategoryName(context, category));
			categoryTitle.setTextSize(Tools.convertSpToSp(10, context));
			categoryTitle.setTypeface(regular);
			scrollInner.addView(categoryTitle);
			categoryTitles.add(categoryTitle);

			// Create the thumbnails
			ThumbnailBackCard buttons[] = new ThumbnailBackCard[backIDs.length + (4 - ((backIDs.length - 1) % 5))];
			// The array has one slot per ID, rounded up to a multiple of five. For 7 IDs: (7-1)%5
			// = 1 and 4-1 = 3, so there are 10 slots and two rows. For 5 IDs the padding is 0, and
			// for 0 IDs Java's -1 remainder gives five slots.
			for (int i = 0; i < buttons.length; i++)
			{
				if (i < backIDs.length)
				{
					final String backID = backIDs[i];
					ThumbnailBackCard button = new ThumbnailBackCard(context, backIDs[i], AppearanceDictionnary.isLocked
							(AppearanceDictionnary.DesignType.CARD_BACK, backIDs[i]));
					button.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							selectBackCard(backID, (ThumbnailBackCard) v);
						}
					});
					buttons[i] = button;
				}
				else
				{
					// Padding slots are invisible, so they still take space and the last row keeps
					// the same column positions as full rows.
					ThumbnailBackCard fake = new ThumbnailBackCard(context, null, null);
					fake.setVisibility(View.INVISIBLE);
					buttons[i] = fake;
				}
			}

			//Prepare to add the rows
			LinearLayout[] categoryLines = new LinearLayout[buttons.length / 5];
			LinearLayout.LayoutParams lineP =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Each row starts with a weight-1 spacer, then takes button plus weight-1 spacer five
			// times, so six spacers fill the weight sum of 6.
			for (int i = 0; i < buttons.length; i++)
			{
				// Every fifth button opens a new row, which goes into the scroll content right
				// after the category header or the previous row.
				if (i % 5 == 0)
				{
					LinearLayout newLine = new LinearLayout(context);
					newLine.setLayoutParams(lineP);
					newLine.setWeightSum(6);
					newLine.setMinimumHeight((int) Tools.convertDpToPixel(80, context));
					newLine.setGravity(Gravity.CENTER);
					View space = new View(context);
					LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
					space.setLayoutParams(spaceParams);
					newLine.addView(space);
					categoryLines[i / 5] = newLine;
					scrollInner.addView(newLine);
				}
				categoryLines[i / 5].addView(buttons[i]);
				View space = new View(context);
				LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				space.setLayoutParams(spaceParams);
				categoryLines[i / 5].addView(space);

				// A separator follows the last row of every category except the final enum value.
				if (i == buttons.length - 1)
					if (category != AppearanceDictionnary.CardBackCategory.values()[AppearanceDictionnary.CardBackCategory.values().length - 1])
					{
						ImageView separator = new ImageView(context);
						separator.setImageResource(R.drawable.separator_cards);
						LinearLayout.LayoutParams separatorParams =
								new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						separatorParams.topMargin = (int) Tools.convertDpToPixel(4, context);
						separatorParams.bottomMargin = (int) Tools.convertDpToPixel(4, context);
						separatorParams.leftMargin = (int) Tools.convertDpToPixel(16, context);
						separatorParams.rightMargin = (int) Tools.convertDpToPixel(16, context);
						separator.setScaleType(ImageView.ScaleType.FIT_XY);
						separator.setLayoutParams(separatorParams);
						scrollInner.addView(separator);
					}
			}
		}

		// These three are deferred through listeners or callbacks, so calling them before the tab
		// bar is attached to the title layout is fine.
		measureTabLimits();
		setTabsFont();
		setScrollBehaviour();

		titleLayout.addView(tabLayout);
	}

	//-------------------------------------------------------------------------
	private void setTabSelectionBehaviour()
	{
		// A tab tap scrolls the content to that category's start; `destination` lets the scroll
		// listener ignore the categories passed on the way.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				// A selection made by the scroll listener comes back here; clearing the flag and
				// returning keeps it from starting another scroll.
				if (ignore)
				{
					ignore = false;
					return;
				}
				// `scrollTops` must already be the measured array, so the offsets here are real
				// only after the first layout pass.
				int chosen = tab.getPosition();
				destination = chosen;
				backCardScroll.smoothScrollTo(0, scrollTops[chosen]);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
			}
		});
	}

	//-------------------------------------------------------------------------
	private void measureTabLimits()
	{
		// Header positions are known only after layout, so they are measured in a one-shot
		// global-layout callback.
		backCardScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					backCardScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					backCardScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				// Measure the scroll tops
				scrollTops = new int[categoryTitles.size() + 1];
				// Each category starts 12dp above its header, so the header is not flush with the
				// top edge.
				for (int i = 0; i < categoryTitles.size(); i++)
					scrollTops[i] = (int) (categoryTitles.get(i).getY() - Tools.convertDpToPixel(12, context));

				// Add some space underneath for future navigation
				ScrollView wholeTab = (ScrollView) categoryTitles.get(0).getParent().getParent();
				// Height left in the viewport after one header and one thumbnail row. For a 600px
				// view, a 30px header and a 120px thumbnail, 450px are added below the content so
				// the last category can still scroll to its start.
				int missingInScroll = (wholeTab.getMeasuredHeight() - categoryTitles.get(0).getMeasuredHeight()) - wholeTab
						.findViewById(R.id.thumbnail_back_classique).getMeasuredHeight();
				// The closing entry marks the end of the last category for the scroll listener's
				// lookup.
				scrollTops[scrollTops.length - 1] = scrollTops[scrollTops.length - 2] + missingInScroll;
				View bottomSpace = new View(context);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, missingInScroll);
				bottomSpace.setLayoutParams(lp);
				((LinearLayout) categoryTitles.get(0).getParent()).addView(bottomSpace);
			}
		});
	}

	//-------------------------------------------------------------------------
	private void setTabsFont()
	{
		// Tab text views exist only after the tab bar is laid out, so styling waits for one
		// global-layout callback.
		tabLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				// Looked up by the ID set in `prepareCardBackTab`, which requires the tab bar to
				// be in the activity's view tree.
				TabLayout tabsScroll = (TabLayout) ((Activity)context).findViewById(R.id.back_cards_categories_tabs);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					tabsScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				else
					tabsScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int style;
				if (Tools.isTablet())
					style = R.style.TabletTabTextAppearance;
				else
					style = R.style.TabTextAppearance;
				// The first child of the tab bar holds one view per tab, and child 1 of each tab
				// view is used as its label.
				ViewGroup slidingTabStrip = (ViewGroup) tabsScroll.getChildAt(0);
				for (int i = 0; i < slidingTabStrip.getChildCount(); i++)
				{
					// Tablets get their own text appearance, and the custom medium font is applied
					// after it.
					TextView textView = (TextView) ((ViewGroup) slidingTabStrip.getChildAt(i)).getChildAt(1);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						textView.setTextAppearance(style);
					else
						textView.setTextAppearance(context, style);
					textView.setTypeface(CustomFontsLoader.getTypeFace(context, CustomFontsLoader.CustomFont.DIN_MEDIUM));
				}
			}
		});
	}

	//-------------------------------------------------------------------------
	private void setScrollBehaviour()
	{
		// Registered on the window's observer, so it is removed when the tab is left or unloaded.
		scrollListener = new ViewTreeObserver.OnScrollChangedListener()
		{
			// Puts the tab of the category in view in sync with the scroll position, unless a
			// tab-driven scroll has not yet reached its target.
			@Override
			public void onScrollChanged()
			{
				// Before measurement all entries are zero, so `scrollY` is never below an end mark
				// and no tab changes.
				int scrollY = backCardScroll.getScrollY();
				// Looks for the first category whose end mark is beyond `scrollY`. With tops {0,
				// 400, 900, 1350} and `scrollY` 500, i=0 is skipped and i=1 is chosen.
				for (int i = 0; i < scrollTops.length-1; i++)
				{
					if (scrollY >= scrollTops[i+1])
						continue;
					else
					{
						// While the smooth scroll started by a tab tap passes other categories,
						// nothing changes; once it reaches the target, tracking resumes.
						if (destination != -1)
						{
							if (destination == i)
								destination = -1;
							else
								break;
						}
						if (tabLayout.getSelectedTabPosition() != i)
						{
							// Set before `select()` because the tab listener is called at once and
							// must know that this selection came from scrolling.
							ignore = true;
							tabLayout.getTabAt(i).select();
						}
						break;
					}
				}
			}
		};
		// Added once per card-back build; `load` and `unload` remove it through the stored
		// reference.
		backCardScroll.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
	}

	//-------------------------------------------------------------------------
	public void selectBackCard(String elementID, ThumbnailBackCard newSelection)
	{
		// Only one back thumbnail is highlighted at a time; the previous one is cleared before the
		// new one is saved and applied.
		if (currentBack != null)
			currentBack.select(false);
		newSelection.select(true);
		currentBack = newSelection;
		selectElement(elementID, AppearanceDictionnary.DesignType.CARD_BACK);
	}

	//-------------------------------------------------------------------------
	private void fillFrontCardScrollview(ScrollView scrollview)
	{
		// Lays out card-front thumbnails two per row.
		LinearLayout container = (LinearLayout) scrollview.findViewById(R.id.appearance_content_scrollview_inner);

		// Fill our Ids list
		final String frontIDs[] = AppearanceDictionnary.getAvailableElementsForType(AppearanceDictionnary.DesignType.CARD_FRONT);

		List<ThumbnailFrontCard> buttons = new ArrayList<ThumbnailFrontCard>();
		List<LinearLayout> lines = new ArrayList<LinearLayout>();
		// For 5 IDs, ceil(5/2.0) = 3 rows.
		int lineCount = (int) Math.ceil(frontIDs.length / 2.0f);

		// Create buttons
		for (int i = 0; i < frontIDs.length; i++)
		{
			// The index modulo 4 cycles through four letter codes passed to the thumbnail.
			buttons.add(createFrontButton(frontIDs[i], i % 4));
		}

		// Prepare to add the rows
		int yPadding = (int) Tools.convertDpToPixel(8, context);
		LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;

		// Create rows, eventually empty ones
		for (int i = 0; i < lineCount; i++)
		{
			LinearLayout line = new LinearLayout(context);
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setPadding(0, yPadding, 0, yPadding);
			line.setGravity(Gravity.CENTER);
			line.setWeightSum(3);
			line.setLayoutParams(lp);
			lines.add(line);
		}

		// Add buttons in rows
		for (int i = 0; i < buttons.size(); i++)
		{
			// An even index starts a row with a leading spacer; every button is followed by a
			// spacer.
			if (i % 2 == 0)
			{
				View space = new View(context);
				LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				space.setLayoutParams(spaceParams);
				lines.get(i / 2).addView(space);
			}
			lines.get(i / 2).addView(buttons.get(i));

			View space = new View(context);
			LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			space.setLayoutParams(spaceParams);
			lines.get(i / 2).addView(space);
		}

		// Add an invible buttong if we have an empty space
		Log.d("erreur", "I'm here");
		// With an odd count the last row holds one button, so an invisible copy of the last ID is
		// added to keep its width like full rows.
		if (buttons.size() % 2 != 0)
		{
			Log.d("erreur", "Nombre de boutons = " + buttons.size());
			View space = new View(context);
			LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			space.setLayoutParams(spaceParams);
			lines.get(buttons.size() / 2).addView(space);

			// The index given is the last position; for 5 IDs that is 4, which falls to the
			// default code.
			ThumbnailFrontCard fakeButton = createFrontButton(frontIDs[frontIDs.length - 1], frontIDs.length - 1);
			fakeButton.setVisibility(View.INVISIBLE);
			lines.get(buttons.size() / 2).addView(fakeButton);

			View space2 = new View(context);
			space2.setLayoutParams(spaceParams);
			lines.get(buttons.size() / 2).addView(space2);
		}

		// Add rows to the layout
		for (int i = 0; i < lines.size(); i++)
		{
			container.addView(lines.get(i));
		}
	}

	//-------------------------------------------------------------------------
	private ThumbnailFrontCard createFrontButton(final String frontID, int index)
	{
		// Index 0 and any value outside 1 to 3 map to the default code.
		String color = "c";
		switch (index)
		{
			case 0:
			default:
				color = "c";
				break;
			case 1:
				color = "d";
				break;
			case 2:
				color = "h";
				break;
			case 3:
				color = "s";
				break;
		}
		// Each click sends this button's own ID and view to `selectFrontCard`.
		ThumbnailFrontCard button = new ThumbnailFrontCard(context, frontID, color);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectFrontCard(frontID, (ThumbnailFrontCard) v);
			}
		});
		return button;
	}

	//-------------------------------------------------------------------------
	public void selectFrontCard(String elementID, ThumbnailFrontCard newSelection)
	{
		if (currentFront != null)
			currentFront.select(false);
		newSelection.select(true);
		currentFront = newSelection;
		selectElement(elementID, AppearanceDictionnary.DesignType.CARD_FRONT);
	}

	//-------------------------------------------------------------------------
	private void fillBackgroundScrolls(LinearLayout wholetab)
	{
		// Both containers come from the pattern layout and are filled separately; then the
		// subtitle's first child gets the medium font.
		LinearLayout containerColor = (LinearLayout) wholetab.findViewById(R.id.appearance_content_scrollview_color_inner);
		LinearLayout containerPattern = (LinearLayout) wholetab.findViewById(R.id.appearance_content_scrollview_pattern_inner);

		// Fill background color scroll
		fillBackgroundColorScroll(containerColor);

		// Fill background pattern scroll
		fillBackgroundPatternScroll(containerPattern);

		Typeface medium = CustomFontsLoader.getTypeFace(context, CustomFontsLoader.CustomFont.DIN_MEDIUM);
		((TextView) ((RelativeLayout)wholetab.findViewById(R.id.appearance_tab_subtitle)).getChildAt(0)).setTypeface(medium);
	}

	//-------------------------------------------------------------------------
	private void fillBackgroundColorScroll(LinearLayout container)
	{
		// Colours go in one container with no rows.
		String colorIDs[] = AppearanceDictionnary.getAvailableElementsForType(AppearanceDictionnary.DesignType.BACKGROUND_COLOR);
		for (int i = 0; i < colorIDs.length; i++)
		{
			container.addView(createColorButton(colorIDs[i]));
		}
	}

	//-------------------------------------------------------------------------
	public void selectColor(String elementID, ThumbnailColor newSelection)
	{
		if (currentColor != null)
			currentColor.select(false);
		newSelection.select(true);
		currentColor = newSelection;
		selectElement(elementID, AppearanceDictionnary.DesignType.BACKGROUND_COLOR);
	}

	//-------------------------------------------------------------------------
	private ThumbnailColor createColorButton(final String colorID)
	{
		// The locked state comes from the dictionary when the button is built and is not checked
		// again.
		ThumbnailColor button = new ThumbnailColor(context, colorID, AppearanceDictionnary.isLocked
				(AppearanceDictionnary.DesignType.BACKGROUND_COLOR, colorID));
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectColor(colorID, (ThumbnailColor) v);
			}
		});
		// Left margin uses `convertDpToPixel` and right margin uses `convertDpToDoublePixel`, with
		// the same 2dp input.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = (int) Tools.convertDpToPixel(2, context);
		lp.rightMargin = (int) Tools.convertDpToDoublePixel(2, context);
		button.setLayoutParams(lp);
		return button;
	}

	//-------------------------------------------------------------------------
	private void fillBackgroundPatternScroll(LinearLayout container)
	{
		// Lays out patterns five per row, with a "none" button first.
		String[] patternIDs = AppearanceDictionnary.getAvailableElementsForType(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN);

		List<ThumbnailPattern> buttons = new ArrayList<ThumbnailPattern>();
		List<LinearLayout> lines = new ArrayList<LinearLayout>();
		// One extra slot counts the "none" button: 6 IDs give 7 buttons and ceil(7/5.0) = 2 rows.
		int lineCount = (int) Math.ceil((patternIDs.length + 1) / 5.0f);

		// Create buttons
		for (int i = -1; i < patternIDs.length; i++)
			if (i < 0)
				buttons.add(createPatternButton("none"));
			else
				buttons.add(createPatternButton(patternIDs[i]));

		// Add an invisible button at the end if needed
		int missing = 5 - (buttons.size() % 5);
		// For 7 buttons, 5 - 2 = 3 invisible ones bring the count to 10. When the count is already
		// a multiple of 5 this adds five, but the rows read only the first lineCount×5 entries.
		for (int i = 0; i < missing; i++)
		{
			ThumbnailPattern fakeInvisibleButton = createPatternButton("none", true);
			fakeInvisibleButton.setVisibility(View.INVISIBLE);
			buttons.add(fakeInvisibleButton);
		}

		// Create rows and spaces
		int yPadding = (int) Tools.convertDpToPixel(8, context);
		LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		// Left side and five buttons + (progressive)spaces
		for (int i = 0; i < lineCount; i++)
		{
			LinearLayout line = new LinearLayout(context);
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setPadding(0, yPadding, 0, yPadding);
			line.setGravity(Gravity.CENTER);
			line.setWeightSum(14);
			line.setLayoutParams(lp);
			lines.add(line);
		}

		// Add buttons in rows
		LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		// Each row is a left spacer, then space, button, space five times, then a right spacer;
		// all spacers share weight 1.
		for (int i = 0; i < lines.size(); i++)
		{
			View spaceL = new View(context);
			spaceL.setLayoutParams(spaceParams);
			lines.get(i).addView(spaceL);
			// Index i*5+j reads buttons in order, so the "none" button sits first in the first
			// row.
			for (int j = 0; j < 5; j++)
			{
				View space1 = new View(context);
				space1.setLayoutParams(spaceParams);
				lines.get(i).addView(space1);
				lines.get(i).addView(buttons.get((i * 5) + j));
				View space2 = new View(context);
				space2.setLayoutParams(spaceParams);
				lines.get(i).addView(space2);
			}
			View spaceR = new View(context);
			spaceR.setLayoutParams(spaceParams);
			lines.get(i).addView(spaceR);
		}

		// Add rows to the layout
		for (int i = 0; i < lines.size(); i++)
		{
			container.addView(lines.get(i));
		}
	}

	//-------------------------------------------------------------------------
	public void selectPattern(String elementID, ThumbnailPattern newSelection)
	{
		if (currentPattern != null)
			currentPattern.select(false);
		newSelection.select(true);
		currentPattern = newSelection;
		selectElement(elementID, AppearanceDictionnary.DesignType.BACKGROUND_PATTERN);
	}

	//-------------------------------------------------------------------------
	private ThumbnailPattern createPatternButton(final String patternID)
	{
		return createPatternButton(patternID, false);
	}

	//-------------------------------------------------------------------------
	private ThumbnailPattern createPatternButton(final String patternID, boolean fake)
	{
		ThumbnailPattern button = new ThumbnailPattern(context, patternID, AppearanceDictionnary.isLocked
				(AppearanceDictionnary.DesignType.BACKGROUND_PATTERN, patternID));
		if (!fake)
			button.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					selectPattern(patternID, (ThumbnailPattern) v);
				}
			});
		return button;
	}

	//-------------------------------------------------------------------------
	private void fillMusicScrollview(ScrollView scrollview)
	{
		LinearLayout container = (LinearLayout) scrollview.findViewById(R.id.appearance_content_scrollview_inner);

		// Fill our Ids list
		final String soundIDs[] = AppearanceDictionnary.getAvailableElementsForType(AppearanceDictionnary.DesignType.MUSIC);

		// Create buttons
		List<ThumbnailSound> buttons = new ArrayList<ThumbnailSound>();
		List<LinearLayout> lines = new ArrayList<LinearLayout>();
		// The "none" entry adds one: 4 IDs give 5 buttons and ceil(5/3.0) = 2 rows of three.
		int lineCount = (int) Math.ceil((soundIDs.length + 1) / 3.0f);

		// Create the none and the other buttons
		for (int i = -1; i < soundIDs.length; i++)
			if (i < 0)
				buttons.add(createSoundButton("none"));
			else
				buttons.add(createSoundButton(soundIDs[i]));

		// Create lines and spaces
		int yPadding = (int) Tools.convertDpToPixel(8, context);
		LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		// Left side and three buttons + (progressive)spaces
		for (int i = 0; i < lineCount; i++)
		{
			LinearLayout line = new LinearLayout(context);
			line.setOrientation(LinearLayout.HORIZONTAL);
			line.setPadding(0, yPadding, 0, yPadding);
			line.setGravity(Gravity.CENTER_HORIZONTAL);
			line.setWeightSum(15);
			line.setLayoutParams(lp);
			lines.add(line);
		}

		// Add elements in the rows
		LinearLayout.LayoutParams soundParam = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
		// Spacer weights 1, 2, 2, 1 around three buttons of weight 3 add up to the row's weight
		// sum of 15. A short last row leaves weight unused, so its buttons keep the same width as
		// full rows.
		for (int i = 0; i < buttons.size(); i++)
		{
			if (i % 3 == 0)
			{
				View space = new View(context);
				LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				space.setLayoutParams(spaceParams);
				lines.get(i / 3).addView(space);
			}
			else if (i % 3 == 1)
			{
				View space = new View(context);
				LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2);
				space.setLayoutParams(spaceParams);
				lines.get(i / 3).addView(space);
			}
			// One parameter object is shared by all sound buttons, so each takes weight 3 and
			// wraps its height.
			buttons.get(i).setLayoutParams(soundParam);
			lines.get(i / 3).addView(buttons.get(i));

			if (i % 3 == 1)
			{
				View space = new View(context);
				LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2);
				space.setLayoutParams(spaceParams);
				lines.get(i / 3).addView(space);
			}
			else if (i % 3 == 2)
			{
				View space = new View(context);
				LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
				space.setLayoutParams(spaceParams);
				lines.get(i / 3).addView(space);
			}
		}

		// Add lines to the scrollview inner layout
		for (int i = 0; i < lines.size(); i++)
		{
			container.addView(lines.get(i));
		}
	}

	//-------------------------------------------------------------------------
	private ThumbnailSound createSoundButton(final String soundID)
	{
		// The icon drawable is found by the name the dictionary returns as the thumbnail.
		int iconRsc = Tools.getResId(context, AppearanceDictionnary.getThumbnail(AppearanceDictionnary.DesignType.MUSIC, soundID),
									 "drawable");
		String soundName = AppearanceDictionnary.getSoundName(context, soundID);
		ThumbnailSound button = new ThumbnailSound(context, soundID, iconRsc, soundName);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectSound(soundID, (ThumbnailSound) v);
			}
		});
		return button;
	}

	//---------------------------------------------------------------------
	public void selectSound(String elementID, ThumbnailSound newSelection)
	{
		// Highlights the new sound, replaces any preview player, then saves the choice.
		if (currentSound != null)
			currentSound.select(false);
		newSelection.select(true);
		currentSound = newSelection;

		// Releasing first means that switching quickly between sounds never leaves two players
		// running.
		if (sound != null)
		{
			sound.stop();
			sound.release();
			sound = null;
		}
		String mp3name = AppearanceDictionnary.getResource(AppearanceDictionnary.DesignType.MUSIC, elementID);
		// When the dictionary gives no resource name, nothing plays but the selection is still
		// saved.
		if (mp3name != null)
		{
			int res = Tools.getResId(context, mp3name, "raw");
			// The raw resource is found by name, and the new player starts at once.
			sound = MediaPlayer.create(context, res);
			sound.start();
		}
		// The current type is passed, which is the music type whenever the music tab made this
		// button.
		selectElement(elementID, currentType);
	}

	//---------------------------------------------------------------------
	public void unload()
	{
		// After this the adapter has no context, and the select methods cast the context to the
		// activity.
		context = null;
		currentSound = null;
		if (sound != null)
		{
			sound.stop();
			sound.release();
			sound = null;
		}
		// The scroll listener is attached to the view's observer, so it is removed here so it
		// stops firing.
		if (backCardScroll != null)
			backCardScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
		scrollTops = null;
	}

	//---------------------------------------------------------------------
	private void selectElement(String elementID, AppearanceDictionnary.DesignType type)
	{
		((AppearanceActivity) context).updateProfile(type, elementID);
		((AppearanceActivity) context).updatePreview(type, elementID);
	}
}
