/*
 * Shows and edits the app's settings in an activity laid over the current screen, reading and
 * writing each option through Settings and committing after every change. On phones, the
 * overridden setContentView builds the option buttons in code as two pages of a 2×2 grid inside a
 * PageView; on tablets the layout supplies them. onCreate must let setContentView run first,
 * because initBooleanOption and setMaxResolution look up switcher and text views that exist only
 * after that. The max-resolution button opens an animated drop-down whose choices are based on
 * device RAM from readTotalRam. Clearing the edit history or turning it off is confirmed through
 * DialogYesNo and then runs on a background thread.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sydetro.handyphoto.enums.PEAction;
import com.sydetro.handyphoto.utils.Fonts;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DialogSettings extends FeedbackActivity
	implements OnClickListener, OnTouchListener {
	
    /**
     * Preference key for the retouch help dialog, exposed as a public constant.
     */
    public static final String PREF_SHOW_HELP_RETOUCH_DIALOG = "ShowHelpRetouchDialog";
    /**
     * Sentinel meaning "no stored resolution". It doubles as the switcher id of the max-resolution
     * row in the button table, which makes createViewSwitcherOnOff build the megapixel label
     * instead of a switcher.
     */
    private final static int MAX_UNDEFINED = 0;
    /**
     * Megapixel limits the user can choose as the maximum photo resolution.
     */
    private final static int MAX_1_MP = 1;
    private final static int MAX_3_MP = 3;
    private final static int MAX_5_MP = 5;
    private final static int MAX_8_MP = 8;
    private final static int MAX_12_MP = 12;
    private final static int MAX_16_MP = 16;
    private final static int MAX_24_MP = 24;
    private final static int MAX_36_MP = 36;
    private final static int MAX_54_MP = 54;
    /**
     * Ascending table of choices; resolution values are turned into positions here by
     * getIndexFromResolution, and the drop-down shows a window of it.
     */
    private final static int[] MAX_RESOLUTIONS = {MAX_1_MP, MAX_3_MP, MAX_5_MP, MAX_8_MP, MAX_12_MP, MAX_16_MP, MAX_24_MP, MAX_36_MP, MAX_54_MP};
    /**
     * Request codes that onActivityResult uses to tell the two confirmation dialogs apart.
     */
    private static final int KClearHistoryRequest = 100;
    private static final int KKeepHistoryRequest = 200;
    
    /**
     * Resource format string that is given a float megapixel value for each drop-down item.
     */
    private String m_format;
    
    /**
     * Resolution drop-down container. It is found in the layout and, on phones, replaced by the
     * copy that addResolutionList creates.
     */
    private View m_resolution_list;
	
    public static void InitSettings (Context context) //здесь проставляем значения по умолчанию
    {	    	
    	// Reading every option with its default and writing it straight back makes the defaults
    	// persist on first run, while values the user already stored are kept.
    	int val  = Settings.getMaxResolution(context, MAX_UNDEFINED);
		if (val == MAX_UNDEFINED) {
    		// With no stored limit, the device limit derived from RAM is saved, e.g. 1500 MB gives
    		// 16.
    		val = getMaxSupportedResolution();
		}
    	boolean sendStatistics = Settings.getSendStatistics(context, false);
    	boolean autoHideMenus =  Settings.getAutoHideMenus(context, true);
    	boolean showLoupe = Settings.getShowLoupe(context, true);
    	boolean allowPhotoUncropping = Settings.getAllowPhotoUncropping(context, true);
    	boolean askForUnappliedChanges =  Settings.getAskForChanges(context, false);
    	boolean keepHistory = Settings.getKeepHistory(context, true);
    	boolean showFileNameDialog = Settings.getShowFileNameDialog(context, false);
    	boolean showHelpRetouchDialog= Settings.getShowHelpRetouchDialog(context, true);
    	
    	Settings.setMaxResolution(context, val);
       	Settings.setSendStatistics(context, sendStatistics);
    	Settings.setAutoHideMenus(context, autoHideMenus);
    	Settings.setShowLoupe(context, showLoupe);
    	Settings.setAllowPhotoUncropping(context, allowPhotoUncropping);    	    	
    	Settings.setAskForChanges(context, askForUnappliedChanges);
    	Settings.setKeepHistory(context, keepHistory);
    	Settings.setShowFileNameDialog(context, showFileNameDialog);
    	Settings.setShowHelpRetouchDialog(context, showHelpRetouchDialog);
    	
    	Settings.commit();
	}
	
	/**
	 * Maps total RAM in MB to a megapixel limit by fixed thresholds, e.g. 499 gives 5, 800 gives
	 * 12, 1999 gives 24, and anything from 2500 up gives 54.
	 */
	private static int getMaxSupportedResolution () {
		int dev_max_resolution;
		int ram = readTotalRam();
		if (ram < 500) {
			dev_max_resolution = MAX_5_MP;
		} else if (ram < 750) {
			dev_max_resolution = MAX_8_MP;
		} else if (ram < 900) {
				dev_max_resolution = MAX_12_MP;
		} else if (ram < 1800) {
			dev_max_resolution = MAX_16_MP;
		} else if (ram < 2000) {
				dev_max_resolution = MAX_24_MP;
		} else if (ram < 2500) {
			dev_max_resolution = MAX_36_MP;
		} else {
			dev_max_resolution = MAX_54_MP;
		}
		return dev_max_resolution;
	}
	
    /**
     * Reads a boolean preference (false if absent), stores it as the view's tag and, for a
     * ViewSwitcher, rebuilds its two captions so the first shows the current state and the second
     * the opposite. A later showNext then displays the flipped value. Returns the value so callers
     * can react to it.
     */
    public boolean initBooleanOption (String key, int viewId) {
    	boolean val = Settings.getBooleanPreference(this, key, false);
		View view = findViewById(viewId);
		// The tag is the live state that settingsButtonClick flips; the switcher's visible child
		// only mirrors it.
		view.setTag(val);
		if (view instanceof ViewSwitcher) {
			ViewSwitcher switcher = (ViewSwitcher) view;
			switcher.removeAllViews();
			View captionOn = createOnOffCaption(val);
			View captionOff = createOnOffCaption(!val);
			
			switcher.addView(captionOn);
			switcher.addView(captionOff);
		}
		return val;
    }
    
    private View createOnOffCaption (boolean aOn) {
    	// Builds a centered ON or OFF label in the main button text size and the option text
    	// color.
    	TextView caption = new TextView(getApplicationContext());
    	caption.setGravity(Gravity.CENTER);
    	caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.settings_button_main_text_size));
    	caption.setTextColor(getResources().getColor(R.color.settings_option_text_color));
    	caption.setText(aOn ? "ON" : "OFF");
    	return caption;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_settings);
        // Kept for inflateResolutionList, which formats each drop-down item with it.
        m_format = getResources().getString(R.string.ios_d1f_mp_len7);        
	    
	    // Same fallback as InitSettings, so the label shows the device limit if nothing is stored;
	    // false only updates the display and does not write the value.
	    int val  = Settings.getMaxResolution(this, MAX_UNDEFINED);
		if (val == MAX_UNDEFINED) {
    		val = getMaxSupportedResolution();
		}
		setMaxResolution(val, false);
		
    	initBooleanOption("SendStatistics", R.id.switcherSendStatistics);
    	initBooleanOption("AutoHideMenus", R.id.switcherAutoHideMenus);
    	initBooleanOption("ShowLoupe", R.id.switcherShowLoupe);
    	initBooleanOption("AllowPhotoUncropping", R.id.switcherAllowPhotoUncropping);
    	initBooleanOption("AskForUnappliedChanges", R.id.switcherAskForChanges);
    	initBooleanOption("ShowFileNameDialog", R.id.switcherAllowFileNaming);

		// History on shows the clear-history panel, history off hides it; onKeepHistorySelected
		// later uses that visibility as the current history state.
		if (initBooleanOption("KeepHistory", R.id.switcherKeepHistory)) {
			findViewById(R.id.panelClearHistory).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.panelClearHistory).setVisibility(View.GONE);		
		}
				
		// Fills the size label in KB, MB or GB from the native history size.
		setHistorySize(getHistorySize());
		
    	// Both layers get the touch listener so onTouch can tell taps on the dialog from taps on
    	// the backdrop.
    	findViewById(R.id.dlgTransparentLayoutSettings).setOnTouchListener(this);
    	findViewById(R.id.dlgDialogLayoutSettings).setOnTouchListener(this);

		findViewById(R.id.btnMaxResolution).setOnClickListener(this);
		// Only on tablets is the hide button part of the layout; on phones addResolutionList
		// creates it with its listener already set.
		if (ViewCommon.isThisATablet(this)) {
			findViewById(R.id.btnHideResolutionList).setOnClickListener(this);
		}
		
		findViewById(R.id.btnSendStatistics).setOnClickListener(this);
		findViewById(R.id.btnAutoHideMenus).setOnClickListener(this);
		findViewById(R.id.btnShowLoupe).setOnClickListener(this);
		findViewById(R.id.btnAllowPhotoUncropping).setOnClickListener(this);
		findViewById(R.id.btnAskForChanges).setOnClickListener(this);
		findViewById(R.id.btnAllowFileNaming).setOnClickListener(this);
		findViewById(R.id.btnKeepHistory).setOnClickListener(this);
		findViewById(R.id.btnClearHistory).setOnClickListener(this);
		
		Typeface tf = Fonts.get(this, "fonts/Roboto-Light.ttf");
		// Applies the light font to every view, including the ones built in code, so it has to
		// come after all views are added.
		Fonts.applyFontToViewHierarchy((ViewGroup)findViewById(android.R.id.content), tf);
	}
    
	@Override
	public void setContentView(int layoutResID) {
		// After inflating, the phone layout is built here rather than in onCreate, so every
		// onCreate lookup finds the generated views.
		super.setContentView(layoutResID);
		
    	// On tablets this stays the layout's drop-down; on phones addResolutionList replaces it.
    	m_resolution_list = findViewById(R.id.resolutionList);
    	
    	if (ViewCommon.isThisATablet(this)) {
    		return;
    	}
		
		PageView pages = (PageView) findViewById(R.id.settingsButtons);
		pages.removeAllPages();
		// Lets touches reach the buttons inside page 1 of the pager.
		pages.makePageSubItemsTouchable(1);
		
		float widthF = getResources().getDimension(R.dimen.settings_button_width);
		float heightF = getResources().getDimension(R.dimen.settings_button_height);
		float leftRightMarginF = getResources().getDimension(R.dimen.settings_button_left_right_margin);
		float topBottomMarginF = getResources().getDimension(R.dimen.settings_button_top_bottom_margin);
		
		// Cell size is one button plus margins on both sides, and a page is two cells wide and two
		// high, giving a 2×2 grid.
		int width = (int)(widthF + (leftRightMarginF * 2));
		int height = (int)(heightF + (topBottomMarginF *2));
		
        LayoutParams params = pages.getLayoutParams();
		params.width = width * 2;
		params.height = height * 2;
		pages.setPageSize(params.width, params.height);
		
		ViewGroup page = null;

		// Each row holds button id, caption string, switcher id (MAX_UNDEFINED for the resolution
		// button), horizontal rule and vertical rule. Four rows with distinct corners fill each
		// page.
		int[][] description = new int[][] {
				{ R.id.btnSendStatistics, R.string.ios_send_statistics_len15, R.id.switcherSendStatistics, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM },
				{ R.id.btnAutoHideMenus, R.string.ios_autohide_menus_len15, R.id.switcherAutoHideMenus, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP },
				{ R.id.btnShowLoupe, R.string.ios_show_loupe_len10, R.id.switcherShowLoupe, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM },
				{ R.id.btnMaxResolution, R.string.ios_max_resolution_len14, MAX_UNDEFINED, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP },
				{ R.id.btnAllowPhotoUncropping, R.string.ios_allow_photo_uncropping_len22, R.id.switcherAllowPhotoUncropping, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP },
				{ R.id.btnAskForChanges, R.string.ios_prompt_to_save_changes_len22, R.id.switcherAskForChanges, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM },
				{ R.id.btnAllowFileNaming, R.string.ios_allow_file_naming_len17, R.id.switcherAllowFileNaming, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP },
				{ R.id.btnKeepHistory, R.string.ios_keep_history_len12, R.id.switcherKeepHistory, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM }};
		
		for (int i = 0; i < description.length; ++i) {
			int[] desc = description[i];
			View button = createSettingsButton(desc[0], desc[1], desc[2], desc[3], desc[4]);
			if (button == null) {
				continue;
			}
			if (page == null) {
				page = createPage(this, params.width, params.height);
			}
			// Trace of the page break: rows 0–2 add three children, row 3 adds the hide view, the
			// list and the button (six in all), row 4 sees more than three children with i above 3
			// and starts page 2. Rows 4–7 then fill it, because at row 7 page 2 holds only three
			// children.
			if (page.getChildCount() > 3 && i > 3) {
				pages.addView(page);
				page = createPage(this, params.width, params.height);
			}
			// The drop-down is added on the same page, before the resolution button, so it can be
			// positioned against that button.
			if (button.getId() == R.id.btnMaxResolution) {
				addResolutionList(page);
			}
			page.addView(button);
		}
		
		// Adds the last, unfinished page.
		if (page != null && page.getChildCount() > 0) {
			pages.addView(page);
		}
        
        pages.setOnPageScrollListener(new PageView.OnPageScrollListener() {

			@Override
			public void visiblePagesChanged(int[] pages, int pagesOverall) {
				LinearLayout indicatorsView =(LinearLayout) findViewById(R.id.settingsIndicatorsView);
				int num = indicatorsView.getChildCount();
				for (int i = 0; i < num; ++i) {
					View view = indicatorsView.getChildAt(i);
					view.setSelected(false);
					view.setVisibility(i < pagesOverall && pagesOverall > 1?  View.VISIBLE : View.GONE);
				}
				for (int i = 0; i < pages.length; ++i) {
					indicatorsView.getChildAt(pages[i]).setSelected(true);
				}
				indicatorsView.invalidate();
			}
        });
	}

	/**
	 * Adds to the page the invisible hide view, then the drop-down, and keeps a reference to the
	 * drop-down's inner list for onClick.
	 */
	private void addResolutionList(ViewGroup aParent) {
		View hideResolutionListButton = createHideResolutionButton();
		aParent.addView(hideResolutionListButton);
		View list = createResolutionList(aParent);
		m_resolution_list = list.findViewById(R.id.resolutionList);
		aParent.addView(list);
	}

	private View createResolutionList (ViewGroup aParent) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE);
		
    	// Inflating with the parent but without attaching gives the view layout params that can be
    	// copied into RelativeLayout params.
    	View view = inflater.inflate(R.layout.settings_dropdown_list, aParent, false);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getLayoutParams());
    	params.addRule(RelativeLayout.ALIGN_LEFT, R.id.btnMaxResolution);
    	params.addRule(RelativeLayout.ALIGN_TOP, R.id.btnMaxResolution);
    	// Places the list's top 5dp above the bottom of the resolution button, so it hangs just
    	// below and overlaps the button's lower edge slightly.
    	params.topMargin = (int) (getResources().getDimension(R.dimen.settings_button_height) - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, getResources().getDisplayMetrics()));
    	view.setLayoutParams(params);
    	return view;
	}
	
	private View createHideResolutionButton () {
		// A transparent view that starts hidden and carries the hide id, so onClick handles it
		// like the tablet layout's hide button.
		View view = new View(this);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setVisibility(View.GONE);
		view.setId(R.id.btnHideResolutionList);
		view.setOnClickListener(this);
		return view;
	}
	
	/**
	 * A transparent RelativeLayout page of the given size, with LinearLayout params to match the
	 * pager's parent.
	 */
	private ViewGroup createPage (Context aContext, int width, int height) {
		ViewGroup page = new RelativeLayout(aContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
		page.setLayoutParams(params);
		page.setBackgroundColor(Color.TRANSPARENT);
		return page;
	}
	
	/**
	 * RelativeLayout params with one horizontal and one vertical alignment rule, which pick the
	 * button's corner of the page.
	 */
	private RelativeLayout.LayoutParams createLayoutParams (int width, int height, int hGravity, int vGravity) {
		RelativeLayout.LayoutParams params= new RelativeLayout.LayoutParams(width, height);
		params.addRule(hGravity);
		params.addRule(vGravity);
		return params;
	}
	
	/**
	 * Builds a FrameLayout button with a caption on top and a switcher or megapixel label below,
	 * aligned to one corner of its page by the given rules.
	 */
	private View createSettingsButton (int buttonId, int captionId, int switcherId, int hGravity, int vGravity) {
		int width = (int) getResources().getDimension(R.dimen.settings_button_width);
		int height = (int) getResources().getDimension(R.dimen.settings_button_height);
		int leftRightMargin = (int) getResources().getDimension(R.dimen.settings_button_left_right_margin);
		int topBottomMargin = (int) getResources().getDimension(R.dimen.settings_button_top_bottom_margin);
		
		FrameLayout button = new FrameLayout(this);
		RelativeLayout.LayoutParams params= createLayoutParams(width, height, hGravity, vGravity);
		params.setMargins(leftRightMargin, topBottomMargin, leftRightMargin, topBottomMargin);
		button.setLayoutParams(params);
		button.setBackgroundResource(R.drawable.button_settings_item);
		
		button.addView(createTextViewCaption(captionId));
		button.addView(createViewSwitcherOnOff(switcherId));
		
		button.setId(buttonId);
		return button;
	}
	
	/**
	 * Wraps the caption in a fixed-height frame so that captions of different lengths keep the
	 * switchers at the same height.
	 */
	private View createTextViewCaption (int stringId) {
		Resources resources = getResources();
		int topMargin = (int) (resources.getDimension(R.dimen.settings_button_caption_top_margin));
		int leftRightMargin= (int) resources.getDimension(R.dimen.settings_button_caption_left_right_margin);
		float textSize = resources.getDimension(R.dimen.settings_button_caption_text_size);
		
		TextView view = new TextView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(leftRightMargin, topMargin, leftRightMargin, 0);
		params.gravity = Gravity.CENTER;
		view.setLayoutParams(params);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		view.setTextColor(resources.getColor(R.color.settings_option_text_color));
		view.setText(stringId);
		
		FrameLayout parent = new FrameLayout(this);
		// Room for three caption lines, each the text size plus 5dp; e.g. 14px text and 10px for
		// 5dp gives 72px, plus the top margin.
		int height = (int) ((resources.getDimension(R.dimen.settings_button_caption_text_size) 
			+ TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5f, resources.getDisplayMetrics())) * 3);
		height = topMargin + height;
		parent.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
		parent.addView(view);
		return parent;
	}
	
	private View createViewSwitcherOnOff (int aId) {
		Resources resources = getResources();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		params.setMargins(0, (int)resources.getDimension(R.dimen.settings_switcher_padding_top), 0, 0);

		ViewGroup view;
		// Ordinary rows get an empty ViewSwitcher carrying the given id, which initBooleanOption
		// later fills with ON/OFF captions.
		if (aId != MAX_UNDEFINED) {
			ViewSwitcher switcher = new ViewSwitcher(this);
			switcher.setLayoutParams(params);
			switcher.setId(aId);
			view = switcher;
		} else { // кнопка без переключателя показывает макс. разрешение в мегапикселях
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setLayoutParams(params);
		
			TextView numMP = new TextView(getApplicationContext());
			numMP.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.settings_button_main_text_size));
			numMP.setTextColor(getResources().getColor(R.color.settings_option_text_color));
			// setMaxResolution finds the number label by this id to show the chosen megapixels.
			numMP.setId(R.id.txtNumMp);
			TextView megaPixels = new TextView(getApplicationContext());
			LinearLayout.LayoutParams megaLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			megaLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			int topMarginM = (int)(resources.getDimension(R.dimen.settings_button_caption_top_margin));
			megaLayoutParams.setMargins(0, topMarginM, 0, 0);
			megaPixels.setLayoutParams(megaLayoutParams);
			megaPixels.setGravity(Gravity.CENTER);
			megaPixels.setPadding(0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.getDisplayMetrics()), 0, 0);
			megaPixels.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.settings_button_caption_text_size));
			megaPixels.setTextColor(getResources().getColor(R.color.settings_option_text_color));
			megaPixels.setText("MP");
				
			layout.addView(numMP);
			layout.addView(megaPixels);
		
			view = layout;
		}
		return view;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on a positive answer. Clearing from the clear button keeps history on, while
		// clearing after switching Keep History off also turns the option off.
		if (requestCode == KClearHistoryRequest) {
			if (resultCode == RESULT_OK) {
				cleanHistory(false);
			}
		} else if (requestCode == KKeepHistoryRequest) {
			if (resultCode == RESULT_OK) {
				cleanHistory(true);
			}
		}
	}
	
	/**
	 * Converts the native size, treated as bytes, to KB, then MB, then GB, stopping at the first
	 * unit under 1024. E.g. 3,670,016 gives 3584 KB, then 3.5 MB, which is rounded before
	 * formatting and shows "4.0" with the MB suffix. Past GB the GB suffix is kept.
	 */
	private String getHistorySize() {
		String[] history_postfixes = new String[3];
		history_postfixes[0] = getString(R.string.ios_kb_len2);
		history_postfixes[1] = getString(R.string.ios_mb_len2);
		history_postfixes[2] = getString(R.string.ios_gb_len2);
		double dSize = HandyPhotoLib.doAction(PEAction.KGetHistorySize);
		for (int i = 0; i < history_postfixes.length; ++i) {
			dSize /= 1024.0;
			if (dSize < 1024.0) {
				return String.format("%.1f " + history_postfixes[i], (float) Math.round(dSize));
			}
		}
		return String.format("%.1f " + history_postfixes[history_postfixes.length - 1], (float) Math.round(dSize));
	}
	
	private int getIndexFromResolution(int resolution) { // индекс разрешения в MAX_RESOLUTIONS, 0 если не найдено
		// The loop stops above index 0, so a 1 MP value and an unknown value both end up at index
		// 0.
		for (int i = MAX_RESOLUTIONS.length - 1; i > 0; --i)  {
			if (MAX_RESOLUTIONS[i] == resolution) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Suggests one step below the device limit but never below 5 MP. E.g. 16 is at index 5 and
	 * gives index 4, which is 12; 5 is at index 2 and still gives index 2, which is 5.
	 */
	private int getDefaultCurrentMaxRes (int maxSupported) {
		int index = getIndexFromResolution(maxSupported);
		index = Math.max(2, index - 1);
		return MAX_RESOLUTIONS[index];
	}
	
	/**
	 * Shows the resolution as a whole number with ".0" (12 gives "12.0"); a value not in the table
	 * shows the 1 MP entry. With aUpdateValue the value is also saved and committed.
	 */
	private void setMaxResolution(int resolution, boolean aUpdateValue) {
		if (resolution == MAX_UNDEFINED) {
			resolution = getDefaultCurrentMaxRes(getMaxSupportedResolution());
		}
		TextView res = (TextView) findViewById(R.id.txtNumMp);
		res.setText(String.format("%d.0", MAX_RESOLUTIONS[getIndexFromResolution(resolution)]));
		res.requestLayout();
		
		if (aUpdateValue) {
			Settings.setMaxResolution(this, resolution);
			Settings.commit();
		}
	}
	
	public static synchronized int readTotalRam () { //Мб
		// 1000 MB is returned if the file can't be read.
		int totalRam = 1000;
		
		RandomAccessFile ureader;
		try {
			ureader = new RandomAccessFile("/proc/meminfo", "r");
			String load = ureader.readLine();
			// The first meminfo line has the form "MemTotal: <n> kB"; the text before " kB" is
			// split on spaces and its last token taken. E.g. 2048000 kB becomes 2000 MB, since the
			// integer division runs before the round.
			String[] toks = load.split(" kB")[0].split(" ");
			totalRam = Integer.parseInt(toks[toks.length -1] );
			totalRam = Math.round(totalRam / 1024);
			ureader.close();
		} catch (IOException e) {
			SystemOperations.e("readTotalRam " + e);
			e.printStackTrace();
		}
		SystemOperations.d("ram = " + totalRam);
		return totalRam;
	}
	
	@Override
	public void onClick (View v) {
    	// Routes clicks by view id; each boolean button toggles the preference key that matches
    	// its switcher.
    	final int id = v.getId();

    	if (id == R.id.btnSendStatistics) {
    		settingsButtonClick(v, "SendStatistics");
    	} else if (id == R.id.btnAutoHideMenus) {
    		settingsButtonClick(v, "AutoHideMenus");
    	} else if (id == R.id.btnShowLoupe) {
    		settingsButtonClick(v, "ShowLoupe");
    	} else if (id == R.id.btnAllowPhotoUncropping) {
    		settingsButtonClick(v, "AllowPhotoUncropping");
    	} else if (id == R.id.btnAskForChanges) {
    		settingsButtonClick(v, "AskForUnappliedChanges");
    	} else if (id == R.id.btnAllowFileNaming) {
    	   	settingsButtonClick(v, "ShowFileNameDialog");
    	} else if (id == R.id.btnClearHistory) {
    		onClearHistorySelected();
    	} else if (id == R.id.btnKeepHistory) {
    		onKeepHistorySelected();
    	} else if (id == R.id.btnHideResolutionList) {
    		// Hides the drop-down and also the full-size hide view, which catches taps outside the
    		// list while the list is open.
    		hideWithAnimation(m_resolution_list);
    		v.setVisibility(View.GONE);
    	} else if (id == R.id.btnMaxResolution){
    		// A second tap on the button while the list is open closes it through the hide branch.
    		if (m_resolution_list.getVisibility() == View.VISIBLE) {
    			onClick(findViewById(R.id.btnHideResolutionList));
    			return;
    		}
    		int max_res_from_settings = Settings.getMaxResolution(this, MAX_UNDEFINED);
    		if (max_res_from_settings == MAX_UNDEFINED) {
    			max_res_from_settings = getMaxSupportedResolution();
    		}
    		
    		// Only a LinearLayout can be filled with items, so anything else leaves the button
    		// without effect.
    		if (!(m_resolution_list instanceof LinearLayout)) {
    			return;
    		}
    		
    		LinearLayout layout = (LinearLayout) m_resolution_list;
    		inflateResolutionList(layout, max_res_from_settings);
    		// Shows the hide view behind the list so that a tap elsewhere closes it.
    		findViewById(R.id.btnHideResolutionList).setVisibility(View.VISIBLE);
    		showWithAnimation(m_resolution_list);
    	}
    }
	
	/**
	 * Sets the selected state on a view and, recursively, on every descendant so the item's text
	 * and background selectors change together.
	 */
	private void changeViewState (View aView, boolean aState) {
		if (aView instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) aView;
			int num = parent.getChildCount();
			for (int i = 0; i < num; ++i) {
				View child = parent.getChildAt(i);
				child.setSelected(aState);
				changeViewState(child, aState);
			}
		} 
		aView.setSelected(aState);
	}
	
// заполнение листа выбора макс разрешения
	private void inflateResolutionList(final LinearLayout aList, int aMaxResolution) {
		// Clears the items of an earlier opening, since the list is rebuilt each time it is shown.
		aList.removeAllViews();
		OnClickListener onClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only items carry an Integer tag; a view without one is ignored.
				Object tag = v.getTag();
				if (!(tag instanceof Integer)) {
					return;
				}
				// Clears selection on every child, separators included, before selecting the
				// tapped item.
				int num = aList.getChildCount();
				for (int i = 0; i < num; ++i)  {
					changeViewState(aList.getChildAt(i), false);
				}
				changeViewState(v, true);
				
				int val = (Integer) tag;
	    		// Saves the choice, then closes the list through the hide view's own click
	    		// handling.
	    		setMaxResolution(val, true);
	    		findViewById(R.id.btnHideResolutionList).performClick();
			}
		};
		int max_supported_res = getMaxSupportedResolution();
		int max_res_from_settings = aMaxResolution;
		if (max_res_from_settings == MAX_UNDEFINED) {
			max_res_from_settings = getDefaultCurrentMaxRes(max_supported_res);
		}
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(
			    Context.LAYOUT_INFLATER_SERVICE);
		
		// The window starts one step above the device limit and reaches three steps down. E.g. a
		// 16 MP limit (index 5) lists 24, 16, 12 and 8; a 54 MP limit is capped at index 8 and
		// lists 54, 36, 24 and 16.
		int begin = max_supported_res;
		begin = getIndexFromResolution(begin);
		begin = Math.min(begin + 1, MAX_RESOLUTIONS.length - 1);
		begin = Math.max(0, begin);

		int end = begin - 3;
		end = Math.min(end, MAX_RESOLUTIONS.length - 1);
		end = Math.max(0, end);

		// Marks the current setting in the list, e.g. 12 selects the third row in the 16 MP
		// example.
		int selectedItem = getIndexFromResolution(max_res_from_settings);
		
		// Items are added from the highest value down, so the largest is at the top.
		for (int i = begin; i >= end; --i) {
			View view = inflater.inflate(R.layout.settings_dropdown_list_item, aList, false);
			if (view instanceof ViewGroup) {
				ViewGroup parent = (ViewGroup) view;
				int count = parent.getChildCount();
				for (int j = 0; j < count; ++j) {
					View child = parent.getChildAt(j);
					// Only the first TextView in the item gets the formatted value.
					if (child instanceof TextView) {
						((TextView)child).setText(String.format(m_format, (float)MAX_RESOLUTIONS[i]));
						break;
					}
				}
				view.setSelected(i == selectedItem);
				view.setTag(MAX_RESOLUTIONS[i]);
				view.setOnClickListener(onClick);
				aList.addView(view);
				// The bottom item gets its own background, and separators go only between items.
				if (i == end) {
					view.setBackgroundResource(R.drawable.settings_dropdown_list_last_item_bg_selector);
				}
				if (i != end) {
					aList.addView(createSeparator());
				}
			}
		}
    }
	
	private View createSeparator() {
		// A full-width line, 1dp high, with a fixed color.
		View view = new View(getApplicationContext());
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		int color = 0x88C0DEFF;
		view.setBackgroundColor(color);
		return view;
	}
	
//АНИМАЦИИ
	public Animation getAnimation (int animId, long duration) {
		// Loads an animation resource and overrides its duration with the given milliseconds.
		Animation animation = AnimationUtils.loadAnimation(this, animId);
		animation.setDuration(duration);
		return animation;
	}
	
    private void showWithAnimation(View aView) {
		// The view is made visible before animating so it is drawn while it slides down and fades
		// in.
		aView.setVisibility(View.VISIBLE);
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(getAnimation(R.anim.translate_down, 500));
		Animation fadein = getAnimation(R.anim.fade_in, 500);
		fadein.setInterpolator(new AlphaInInterpolator());
		set.addAnimation(fadein);
		aView.startAnimation(set);
	}
	
	private void hideWithAnimation(final View v) {
		AnimationSet set = new AnimationSet(false);
		set.addAnimation(getAnimation(R.anim.translate_up, 500));
		// The fade ends 50 ms before the slide, and the listener hides the view afterwards so it
		// doesn't keep space or catch touches.
		Animation fadeout = getAnimation(R.anim.fade_out, 450);
		fadeout.setInterpolator(new AlphaOutInterpolator());
		set.addAnimation(fadeout);
		set.setAnimationListener(new Animation.AnimationListener () {
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		v.startAnimation(set);
	}
	
	///////////////////////////
	
    private void settingsButtonClick(View btn, String key) {
    	// Flips the boolean kept in the switcher's tag (missing counts as true), shows the
    	// switcher's other caption and commits the new value under the key.
    	ViewGroup btnGroup = btn instanceof ViewGroup ? (ViewGroup)btn : null;
    	
    	for (int i = 0, count = btnGroup.getChildCount(); i < count; ++i) {
    		View child = btnGroup.getChildAt(i);
    		if (child instanceof ViewSwitcher) {
    			Object value = child.getTag();
    			if (value == null) {
    				value = Boolean.TRUE;
    			}
    			if (value instanceof Boolean) {
    				Boolean switchValue = (Boolean) value;
    				((ViewSwitcher)child).showNext();
    				child.setTag(!switchValue);
    				Settings.setBooleanPreference(this, key, !switchValue);
    				Settings.commit();
    			}
    		}
    	}
    }
    
	private void setHistorySize (final String history_size) {
		// Can be called from any thread; off the main thread the text update is posted to the UI
		// thread.
		final TextView tv_history_size = (TextView)findViewById(R.id.txtHistorySize);
		if (Thread.currentThread() == getMainLooper().getThread()) {
			tv_history_size.setText(history_size);
		} else { runOnUiThread(new Runnable () {
				public void run() {
					tv_history_size.setText(history_size);
				}
			});
		}
	}
	
	private void onClearHistorySelected() {
		// Opens a two-button confirmation; the answer comes back in onActivityResult with the
		// clear request code.
		Intent intent = (new Intent()).setClass(this, DialogYesNo.class);
		intent.putExtra("Title", "Warning");
		intent.putExtra("Text", getString(R.string.ios_do_you_really_want_to_clear_all_your_changes_history_len53));
		intent.putExtra("TwoButtons", true);
		startActivityForResult(intent, KClearHistoryRequest);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	private void onKeepHistorySelected() {
		// A visible panel means history is on, so turning it off needs confirmation; turning it on
		// happens at once and shows the panel and the history button.
		View hiddenPanel = findViewById(R.id.panelClearHistory);
		if (hiddenPanel.getVisibility() == View.VISIBLE) {
			Intent intent = (new Intent()).setClass(this, DialogYesNo.class);
			intent.putExtra("Title", "Warning");
			intent.putExtra("Text", getString(R.string.ios_all_your_changes_history_will_be_removedd_len41));
			intent.putExtra("TwoButtons", true);
			startActivityForResult(intent, KKeepHistoryRequest);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			settingsButtonClick(findViewById(R.id.btnKeepHistory), "KeepHistory");
			showWithAnimation(hiddenPanel);
			HandyPhotoLib.showHistoryButton();
		}
	}
	
	private void cleanHistory (final boolean hide_history_button) {
		// The native clean runs off the UI thread. The size label and wait cursor post themselves
		// to the UI thread, but the toggle and panel changes have to be posted explicitly.
		showWaitCursor();
		Thread thread = new Thread() {
			@Override
			public void run () {
				HandyPhotoLib.cleanHistory();
				setHistorySize(getString(R.string.ios_0d0_kb_len6));
				hideWaitCursor();
				if (hide_history_button) {
					runOnUiThread(new Runnable() {
						
						public void run() {
							settingsButtonClick(findViewById(R.id.btnKeepHistory), "KeepHistory");
							hideWithAnimation(findViewById(R.id.panelClearHistory));
							HandyPhotoLib.hideHistoryButton();
						}
					});
				}
			}
		};
		thread.start();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) { //если тачнули вне диалога - сбросить
		// Taps on the dialog panel are consumed with no effect; a tap on the transparent backdrop
		// cancels and closes. Returning true consumes every touch on both layers.
		if (v == findViewById(R.id.dlgDialogLayoutSettings));
		else if (v == findViewById(R.id.dlgTransparentLayoutSettings)) {
			setResult(RESULT_CANCELED);	
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
		return true;
	}
	
	//интерполяторы альфы для анимаций показа/скрытия
	private static class AlphaInInterpolator extends AccelerateInterpolator {
		/**
		 * Turns the fade into a step: its starting value is held until the accelerating curve
		 * reaches 0.2, then it jumps to the end value.
		 */
		@Override
		public float getInterpolation(float input) {
			float acc = super.getInterpolation(input);
			return acc < 0.2 ? 0.0f : 1.0f;
		}
	}
	
	/**
	 * Holds the fade's starting value until the decelerating curve reaches 0.9, then jumps to the
	 * end value, so the view disappears late in the slide.
	 */
	private static class AlphaOutInterpolator extends DecelerateInterpolator {
		@Override
		public float getInterpolation(float input) {
			float acc = super.getInterpolation(input);
			return acc < 0.9 ? 0.0f : 1.0f;
		}
	}
	
	private void showWaitCursor () {
		setWaitCursorVisibility(View.VISIBLE);
	}
	
	private void hideWaitCursor ( ) {
		setWaitCursorVisibility(View.GONE);
	}
	
	private void setWaitCursorVisibility (final int aVisibility) {
		// Does nothing if the layout has no wait cursor view; otherwise it can be called from any
		// thread, as cleanHistory's worker does.
		final View wait_cursor = findViewById(R.id.settingsWaitCursor);
		if (wait_cursor == null) {
			return;
		}
		
		if (Thread.currentThread() == getMainLooper().getThread()) {
			wait_cursor.setVisibility(aVisibility);
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					wait_cursor.setVisibility(aVisibility);
				}
			});
		}
	}
}
