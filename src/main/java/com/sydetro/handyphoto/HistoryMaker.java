/*
 * Builds the history panel. For every history entry held by HandyPhotoLib, it loads the entry and
 * turns its pixel array into a bitmap. It then inflates a numbered row with the thumbnail and
 * translated command name, and adds the row to a SlidingView. The panel is sized to show up to
 * three rows in the space below the undo/redo panel. Tapping a row records its index, which
 * callers read through getHistoryItemToRevert.
 */
package com.sydetro.handyphoto;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydetro.handyphoto.utils.Fonts;

public class HistoryMaker {

	private Activity m_activity;
	/**
	 * -1 until a row is tapped, then the tapped view's child index in the slider. fillHistory does
	 * not reset it.
	 */
	private int m_history_item_to_revert = -1;
	
	public HistoryMaker(Activity activity) {
		m_activity = activity;
	}
	
	public int getHistoryItemToRevert() {
		return m_history_item_to_revert;
	}
	public void setHistoryItemToRevert(int history_item_to_revert) {
		m_history_item_to_revert = history_item_to_revert;
	}
	
	public void fillHistory(final SlidingView slider) {
		
		DisplayMetrics metrics = m_activity.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		
		// The slider is hidden here, and nothing in this class makes it visible again.
		slider.setVisibility(View.INVISIBLE);
		
		final int historyItemsCount = HandyPhotoLib.getHistoryItemsCount();
		
		// With no entries the method returns before sizing or filling the panel, so HistoryPanel
		// keeps whatever it held.
		if (historyItemsCount < 1 ) {
			SystemOperations.d("There are no history items...");
			return;
		}
		
		int historyItemWidth, historyItemHeight;
		String historyItemText;

		int index;
		View v = null;
		
		int itemHeightInPixels = (int)m_activity.getResources().getDimension(R.dimen.history_item_height);

		slider.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		slider.setBackgroundColor(Color.TRANSPARENT);
		
		int currentHistoryIndex = HandyPhotoLib.getCurrentHistoryItemIndex();
		// A negative current index is treated as the first entry, so the first row is the one
		// marked selected.
		if( currentHistoryIndex < 0 && historyItemsCount > 0 ) currentHistoryIndex = 0;
		
		for (index = 0; index < historyItemsCount; index++) {
			
			// loadHistoryItem selects the entry that the width, height, text and image getters
			// below read, so it has to come first on each pass.
			HandyPhotoLib.loadHistoryItem(index);
				
			historyItemWidth = HandyPhotoLib.getHistoryItemWidth();
			historyItemHeight = HandyPhotoLib.getHistoryItemHeight();
			historyItemText = HandyPhotoLib.getHistoryItemText();
			
			String sText = ViewCommon.getStringFromResources(m_activity, historyItemText); // getting translation for the history item command name.

			int[] imageParam = HandyPhotoLib.getHistoryItemImage();

			// Red and blue are swapped in place before createBitmap, which reads each int as ARGB.
			// The array must hold width*height values.
			convertPixelsToARGB(imageParam);

			Bitmap thumbnail = Bitmap.createBitmap(imageParam, historyItemWidth, historyItemHeight, Bitmap.Config.ARGB_8888);
			
			// Row labels are 1-based, while the loop and the click index are 0-based.
			v = createHistoryItem(thumbnail, sText, index+1);
			slider.addView(v);
			
			if( index == currentHistoryIndex ) {
				slider.deselectAllExceptOne(v);
			}
		}

		slider.addOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	            // The child index is taken at tap time. It matches the history index when the
	            // slider held no other children before filling.
	            m_history_item_to_revert = slider.indexOfChild(v);
	            slider.deselectAllExceptOne(v);
	        }
		});
		
		 
		// v is the last row created, and the count check above ensures it is set. Every row gets
		// the same margins from createHistoryItem.
		int margins = ((ViewGroup.MarginLayoutParams)v.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams)v.getLayoutParams()).bottomMargin;
		int heightOfHistoryItem = itemHeightInPixels + margins;
		
		int min_len = Math.min(screenWidth, screenHeight);

		View undo_redo_panel = m_activity.findViewById(R.id.UndoRedoPanel);
		// Space between the bottom of the undo/redo panel and the shorter screen side, used as the
		// height limit in either orientation.
		int free_space = min_len - undo_redo_panel.getBottom();
		
		// at most 3 items fit into the panel
		int max_hist_items = free_space/heightOfHistoryItem;
		if( max_hist_items > 3 ) max_hist_items = 3;

		// Example: a 720 px short side, panel bottom at 300, and 120 px rows with 8 px top and
		// bottom margins give 136 px per row. That makes 420/136 = 3 rows and a 408 px panel; with
		// 2 entries the next line cuts it to 272. Free space under one row makes the height 0.
		int heightOfHistoryPanel = max_hist_items*heightOfHistoryItem;
		if (historyItemsCount < max_hist_items) heightOfHistoryPanel = historyItemsCount*heightOfHistoryItem; // in range condition
		slider.setItemSize(ViewGroup.LayoutParams.MATCH_PARENT, heightOfHistoryItem);
		
		FrameLayout historyPanel = (FrameLayout) m_activity.findViewById(R.id.HistoryPanel);
		// LinearLayout params, so HistoryPanel's parent is expected to be a LinearLayout.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightOfHistoryPanel);

		historyPanel.setLayoutParams(lp);

		// Old contents are cleared before the slider is attached.
		historyPanel.removeAllViews();
		historyPanel.addView(slider);
	}
	
    /**
     * Inflates one row, using ll only to generate layout params without attaching. Sets the row's
     * size from the history item dimens with a left margin and keeps the XML top and bottom
     * margins. Fills the name (upper-cased), number and thumbnail views, found by content
     * description.
     */
    private View createHistoryItem(Bitmap thumbnail, String sText, int index) {
    	ViewGroup convertView;

		LinearLayout ll = new LinearLayout(m_activity);
		LayoutInflater inflater = (LayoutInflater) m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    convertView = (ViewGroup) inflater.inflate(R.layout.view_history_item, ll, false);
	    
	    Fonts.applyFontToViewHierarchy( convertView, Fonts.get( m_activity, "fonts/Roboto-Light.ttf") );

	    int wpx = (int)m_activity.getResources().getDimension(R.dimen.history_item_width);
	    int hpx = (int)m_activity.getResources().getDimension(R.dimen.history_item_height);

	    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(wpx, hpx);
	    layoutParams.leftMargin = (int)m_activity.getResources().getDimension(R.dimen.menu_icon_offset_horizontal);
	    layoutParams.topMargin = ((ViewGroup.MarginLayoutParams)convertView.getLayoutParams()).topMargin;
	    layoutParams.bottomMargin = ((ViewGroup.MarginLayoutParams)convertView.getLayoutParams()).bottomMargin;
	    convertView.setLayoutParams(layoutParams);

	    View tv = findViewByDescription(convertView, m_activity.getResources().getString(R.string.history_item_name_description));
	    // instanceof is false for null, so a row layout missing a described view is skipped
	    // instead of failing.
	    if( tv instanceof TextView ) ((TextView)tv).setText(sText.toUpperCase());

	    tv = findViewByDescription(convertView,  m_activity.getResources().getString(R.string.history_number_description));
	    if( tv instanceof TextView ) ((TextView)tv).setText(String.valueOf(index));

	    tv = findViewByDescription(convertView, m_activity.getResources().getString(R.string.history_thumbnail_description));
	    if( tv instanceof ImageView ) ((ImageView)tv).setImageBitmap(thumbnail);

	    Fonts.applyFontToViewHierarchy(convertView, Fonts.get(m_activity, "fonts/RobotoCondensed-Bold.ttf") );
	    
	    return convertView;
        
	}	    

    /**
     * Depth-first search over descendants, not the parent itself. Returns the first child whose
     * content description equals the text, or null if none match.
     */
    private View findViewByDescription(ViewGroup parent, String description) {
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            
            CharSequence text = child.getContentDescription();
            if (text != null && text.equals(description)) {
                return child;
            }
            if( child instanceof ViewGroup ) {
                View found = findViewByDescription((ViewGroup) child, description);
                if( found != null ) {
                	return found;
                }
            }
        }
        return null;	
    }    
    
	/**
	 * Rewrites the array in place, so the caller's array is altered.
	 */
	private void convertPixelsToARGB(int[] pixels) {
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = convertToARGB(pixels[i]);
		}
	}

	// swaps the red and blue channels
	private int convertToARGB(int pixel) {
		// Example: 0xFF112233 becomes 0xFF332211; alpha and green stay in place.
		int A = (pixel >> 24) & 0xff;
		int R = (pixel >> 16) & 0xff;
		int G = (pixel >> 8) & 0xff;
		int B = (pixel) & 0xff;
		return (A << 24) | (B << 16) | (G << 8) | R;
	}
	
}
