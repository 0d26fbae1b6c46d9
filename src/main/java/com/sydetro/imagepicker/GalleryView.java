/*
 * Lays out adapter views in rows that wrap across the view's width, and scrolls them vertically by
 * touch. A drag changes m_list_top and requests layout. onMeasure then rebuilds the rows from
 * m_first_visible_view_index: it fills any gap above with earlier rows and adds rows below until
 * the height is covered. createRow reuses views already in m_items or gets new ones from the
 * adapter. Rows that leave the top or bottom are hidden and pushed on removed_views, which
 * createRow hands back to the adapter as convert views. Children are positioned in setItemPosition
 * and painted by onDraw, and setAdapter has to run before the first measure.
 */
package com.sydetro.imagepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Can hold only one type of views
 */
@SuppressLint("NewApi")
public class GalleryView extends FrameLayout implements View.OnTouchListener {


	/**
	 * Animates the scroll offset: a distance of 300 runs for 300 ms and moves m_list_top from 0 to
	 * 100, a third of the distance, requesting layout on each frame so the rows are rebuilt.
	 */
	private class TAnimation extends TranslateAnimation {
		private int distance; 
		
		public TAnimation(int distance) {
			super (0, 0, 0, 0);
			this.distance = distance/3;
			this.setDuration(Math.abs(distance));
		}
		
		@Override
		public void applyTransformation(float interpolatedTime,
				Transformation t) {
			m_list_top = (int) (distance * interpolatedTime);
			
			requestLayout();
				
		}
	}	
	
	@Override
	public void addView(View v) {
		
		// Recycled views are hidden but stay attached, so a view the adapter hands back may
		// already be a child; ViewGroup throws when adding a view that has a parent, and this
		// return avoids that.
		if(v.getParent() == this) return;
		
		super.addView(v);
	}
	
	@Override
	public void removeView(View v) {
		
		super.removeView(v);
	}

	/**
	 * Height and item count shared by every item of one row through its ItemInfo;
	 * removeInvisibleRows reads the count to know how many consecutive positions to recycle.
	 */
	private static class GalleryRow
	{
		public int height;
		public int items_count;
	}

	protected static final int KAlignRowAbove = -1;

	protected static final int KAlignRowBelow = 1;

	protected static final int KRemoveRowAtEnd = 1;

	protected static final int KRemoveRowAtStart = 0;
	
	protected Adapter m_adapter;

	protected int m_visible_items_count;
	
	/**
	 * Adapter position of the first item in the top row; onMeasure starts laying out from here.
	 */
	protected int m_first_visible_view_index;

	/**
	 * One past the last position laid out on the previous measure, used to find rows that dropped
	 * off the bottom.
	 */
	protected int m_last_visible_view_index;

	protected float m_touch_y;

	/**
	 * Vertical offset of the top row from the view's top: positive means a gap above the first
	 * row, negative means that row is partly scrolled out.
	 */
	protected int m_list_top;

	protected float m_touch_x;

	protected int m_width_measure_spec;

	protected int m_height_measure_spec;
	
	protected int m_item_width;
	
	protected int m_item_height;

	/**
	 * Views currently in use, keyed by adapter position.
	 */
	private SparseArray<View> m_items;
	
	/**
	 * Stack of hidden views waiting for reuse; removed_views_pos is both its size and the next
	 * free slot, with room for 100.
	 */
	private int removed_views_pos = 0;
	private View [] removed_views = new View[100];

	/**
	 * Offset added to the stored item coordinates when laying out and drawing; onMeasure sets it
	 * together with m_list_top.
	 */
	protected int m_list_top_UI_thread;

	private int m_width;

	private int m_height;

	private long m_time;

	public GalleryView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		m_items = new SparseArray<View>();
		
		//All init code here
		setBackgroundColor(Color.GREEN);
		
		this.setOnTouchListener(this);
		
		m_list_top = 0;
		m_list_top_UI_thread = 0;
		
	}
	
	public void setAdapter(Adapter adapter)
	{
		m_adapter = adapter;
	}
	
	
	/**
	 * Creates a row with the view at "position"
	 * Puts views into SparseArray
	 */
	private GalleryRow createRow( int position, int items_count, int row_width, int align_updown, int left, int top)
	{
		// Walks positions by align_updown (+1 forward, -1 backward) and places items from left
		// until left reaches row_width or the position leaves the adapter range. An item is placed
		// while left is still below row_width, so with 120 px per item (100 wide plus two 10 px
		// margins) and row_width 500, five items go in, the last starting at 480. The row height
		// ends as the outer height of the last item placed.
		int row_bottom = 0;
		
		//Create the row
		GalleryRow row = null;
		int item_count = 0;
		View row_item = null;
		
		//Loop until row is full or no views left
		while (left < row_width && position > -1 && position < items_count) 
		{
			row_item = m_items.get(position);
			//if view already laid out
			if(row_item != null) //Reuse view
			{
				// A view still in m_items keeps the row record it was created with and is only
				// moved to the new left and top.
				position = position + align_updown;
				item_count++; // +1 visible item

				//Measure / layout next left & top
				
				int item_width = row_item.getMeasuredWidth();
				int item_height = row_item.getMeasuredHeight();
				
				//get row_item row
				row = ((ItemInfo)row_item.getTag()).row;
				
				setItemPosition(row_item, align_updown, left, top, item_width, item_height, row);
				
				
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) row_item.getLayoutParams();
				left += item_width + lp.leftMargin + lp.rightMargin;
				int h = item_height + lp.topMargin + lp.bottomMargin;
				row_bottom = (h > 0? h : row_bottom);
			}
			else
			{
				// Only the first new item creates the row record; later new items in the same loop
				// share it.
				if(row == null) row = new GalleryRow(); 	// first item is row
				
				View oldview = null;
				
				// The most recently hidden view, if any, becomes the adapter's convert view.
				if(removed_views_pos > 0) {
				
					oldview = removed_views[--removed_views_pos];
					
				}
				
				Log.d("", "!#1");
				//Create view
				row_item = m_adapter.getView(position, oldview, this);
				Log.d("", "!#2");
				// A null view from the adapter skips that position without counting it.
				if(row_item == null) { position = position + align_updown; continue; }
				
				//measure new item width/height & adjust row height/top
				measureChild(row_item, m_width_measure_spec, m_height_measure_spec);
				int item_width = row_item.getMeasuredWidth();
				int item_height = row_item.getMeasuredHeight();
				
				setItemPosition(row_item, align_updown, left, top, item_width, item_height, row);
				
				
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) row_item.getLayoutParams();
				left += item_width + lp.leftMargin + lp.rightMargin;
				int h = item_height + lp.topMargin + lp.bottomMargin;
				row_bottom = (h > 0? h : row_bottom);
				
				addView(row_item);
				// Keyed before the position is advanced, so each key is the item's own adapter
				// position.
				m_items.put(position, row_item);
				// Items get the same touch handler as the gallery, so a drag that starts on an
				// item also scrolls.
				row_item.setOnTouchListener(this);
				
				item_count++;
				position = position + align_updown;
			}
		}

		if(row == null) row = new GalleryRow();
		row.height = row_bottom;
		row.items_count = item_count;
		
		Log.d("", "###Removed_views count = " + removed_views_pos);
		return row;
	}
	
	/**
	 * Sets 10 px margins, stores the item's box in its ItemInfo tag without the scroll offset, and
	 * lays it out with the offset added. Rows built downward use top as the upper edge and rows
	 * built upward use it as the lower edge. For example, left 120, width 100 and height 80 placed
	 * below top 0 give left 130, right 230, top 10, bottom 90.
	 */
	private void setItemPosition(View item, int align_updown, int left, int top,
			int item_width, int item_height, GalleryRow row) {
		
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) item.getLayoutParams();
		lp.bottomMargin = 10;
		lp.topMargin = 10;
		lp.rightMargin = 10;
		lp.leftMargin = 10;
		
		ItemInfo ii = (ItemInfo) item.getTag();
		if(ii == null) ii = new ItemInfo();
		
		ii.left = left + lp.leftMargin;
		ii.right = ii.left + item_width;
		if(align_updown == KAlignRowBelow) {
			ii.top = top + lp.topMargin;
			ii.bottom = ii.top + item_height;
		}
		else
		{
			ii.bottom = top - lp.bottomMargin;
			ii.top = ii.bottom - item_height; 
		}
			
		ii.row = row;
		item.setTag(ii);
		
		item.setVisibility(View.VISIBLE);

		item.layout(ii.left, m_list_top_UI_thread + ii.top, ii.right, m_list_top_UI_thread + ii.bottom);
	}

	
	/**
	 * Nothing to do here, because each child was already laid out while measuring.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	  //children are laid out in setItemPosition
	}
	
	
	
	
	/**
	 * Rebuilds the visible rows on every measure pass and saves the specs for measureChild;
	 * m_adapter must already be set, since getCount is read here.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		
		m_width_measure_spec = widthMeasureSpec;
		m_height_measure_spec = heightMeasureSpec;
		
		m_width = getMeasuredWidth();
		m_height = getMeasuredHeight();
		int list_top =  m_list_top;
		
		int position = m_first_visible_view_index;  // next visible view
		int items_count = m_adapter.getCount();
		int first_position = 0;
		// Rows fill from x 0 up to the width minus the vertical scrollbar.
		int row_width =  m_width - getVerticalScrollbarWidth();
		
		int row_top = 0;
		
		//Create top rows
		
		if(list_top > 0 && position > 0)
		{
			// A positive offset with earlier items left means empty space above. Rows are built
			// backward from the item before the first one until their heights cover the gap or
			// position 0 is passed.
			int above_position = position - 1;
			
			while((list_top - row_top) > 0 && above_position > -1)
			{
				GalleryRow row = createRow(above_position, items_count, row_width, KAlignRowAbove,
											first_position, row_top);
				
				above_position -= row.items_count; // next item to process
				row_top += row.height;
			}
			
			// E.g. a 50 px gap filled by a 120 px row leaves list_top at -70, and the first index
			// moves back by that row's count. A gap left above the first item stays. The rows
			// below are then laid out from the new first index, the rows above included.
			list_top = list_top - row_top;
			m_first_visible_view_index = above_position + 1;
			position = m_first_visible_view_index;
			row_top = 0;
		}
		
		
		//Create bottom rows
		while(((list_top + row_top) < m_height) && (position < items_count))
		{
			// Builds rows downward until their bottom reaches m_height or the adapter runs out.
			GalleryRow row = createRow(position, items_count, row_width, KAlignRowBelow,
																	first_position, row_top);
			
			position += row.items_count;
			
			row_top += row.height;

			// Example: with list_top -150 and a 120 px row, the row ends at -30, so it is
			// recycled, the first index moves to the next row and list_top becomes -30. A
			// following 120 px row ends at 90 and stays.
			if(list_top + row_top <= 0)
			{
				//row scrolled out above the top: recycle it
				removeInvisibleRows(KRemoveRowAtStart);
				
				// Updated only after removeInvisibleRows, which finds the row to recycle through
				// the old first index.
				m_first_visible_view_index = position;
				list_top = list_top + row_top;
				row_top = 0;
			}

			
		}
		
		
		// Both offsets take the adjusted value so the next drag continues from the rebuilt layout.
		m_list_top_UI_thread = list_top;
		m_list_top = list_top;
		
		// Rows laid out before past the last one laid out now have left the viewport below.
		if(m_last_visible_view_index > position)
		{
			Log.d("", "m_last_visible_view_index = " + m_last_visible_view_index +
						" position = " + position);
			while(m_last_visible_view_index > position && removeInvisibleRows(KRemoveRowAtEnd));
		}
		else
		{
			// Otherwise the end simply moves to one past the last position laid out.
			m_last_visible_view_index = position;
		}
		
		
	}

	/**
	 * Children are not drawn here; onDraw paints them, and drawChild returns false.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
	};


	
	@Override
	protected void onDraw(Canvas canvas) {
		startTimer();
		int count = m_items.size();
		for(int i = 0; i < count; i++)
		{
			// keyAt walks the position keys in ascending order.
			View item = m_items.get(m_items.keyAt(i));
			if(item != null)
			{
					ItemInfo ii = (ItemInfo) item.getTag();
					
					// Moves the canvas to the item's stored box plus the current offset, draws,
					// and moves back so the next item starts from the same origin.
					canvas.translate(ii.left, m_list_top_UI_thread + ii.top);
					item.draw(canvas);
					canvas.translate(-ii.left, -(m_list_top_UI_thread + ii.top));
			}
		}
		
		stopTimer();
	}
	
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		
		return false;
	}
	
	
	/**
	 * Hides every item of the first or last row, drops it from m_items and pushes it onto
	 * removed_views; the views stay attached as children. The row's item count says how many to
	 * take, since a row holds consecutive positions. Returns false when no view sits at the
	 * expected index, which ends the removal loop in onMeasure.
	 */
	private boolean removeInvisibleRows(int position) {
		
		boolean rows_removed = false;
		
		
		if(position == KRemoveRowAtStart)
		{
			//Find first registered item
			View item = m_items.get(m_first_visible_view_index);
			if(item == null)
			{
				Log.e("", "#Wrong first index = " + m_first_visible_view_index);
				return false;
			}
			
			//Recycle all items of the first row
			
			ItemInfo info = (ItemInfo) item.getTag();
			int item_count = info.row.items_count;
			
			for(int i = m_first_visible_view_index; i < m_first_visible_view_index + item_count; i++)
			{
				item = m_items.get(i);
				
				m_items.remove(i);
				removed_views[removed_views_pos++] = item;
				
				item.setVisibility(View.GONE);
				
				rows_removed = true;
			}
			
		}
		else
		{
			//recycle all items of the last row
			View item = m_items.get(m_last_visible_view_index - 1);
			if(item == null)
			{
				Log.e("", "#Wrong last index = " + (m_last_visible_view_index - 1));
				return false;
			}
			
			
			ItemInfo info = (ItemInfo) item.getTag();
			int item_count = info.row.items_count;
			
			for(int i = m_last_visible_view_index - 1; i > m_last_visible_view_index - 1 - item_count; i--)
			{
				item = m_items.get(i);
				
				m_items.remove(i);

				removed_views[removed_views_pos++] = item;
				
				item.setVisibility(View.GONE);
				
				rows_removed = true;
				
			}
			
			
			
			// The end moves back by the row's size, so a repeated call takes the row above.
			m_last_visible_view_index -= item_count;
		}
		
		return rows_removed;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		
		// Raw screen coordinates stay consistent whether the event reached the gallery or an item,
		// whose local coordinates differ.
		float x = event.getRawX();
		float y = event.getRawY();
		
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// -1 marks that there is no previous point, so the first move only records its
				// position.
				m_touch_y = -1;
				m_touch_x = -1;
				// Returning true for the down event keeps the later move events coming to this
				// listener.
				return true;
			}

			case MotionEvent.ACTION_UP:
			{
				return true;
			}
			
			case MotionEvent.ACTION_MOVE:
			{
				float off_y = y - m_touch_y;
				
				// For example, y going from 400 to 430 adds 30 and shifts the rows down;
				// requestLayout reruns onMeasure and postInvalidate redraws.
				if(m_touch_y >= 0) m_list_top = (int)(m_list_top + off_y);
				
				Log.d("", "#list top = " + m_list_top + " m_touch_y = " + m_touch_y);
				
				m_touch_x = x;
				m_touch_y = y;
				
				requestLayout();
				postInvalidate();
				
				return true;
			}
			
			default:
			{
				return false;
			}
		}
	}


	/**
	 * Item box relative to the list top, without the scroll offset, plus the row the item belongs
	 * to.
	 */
	private static class ItemInfo
	{
		public int left;
		public int top;
		public int right;
		public int bottom;
		public GalleryRow row;
	}
	

	private void startTimer()
	{
		m_time = System.currentTimeMillis();
	}
	
	private void stopTimer()
	{
		// m_time first holds the start time and then the elapsed milliseconds, which are logged
		// with a method name taken from the stack.
		m_time = System.currentTimeMillis() - m_time;
		Log.d("Execution time", "#GC_ " + Thread.currentThread().getStackTrace()[3].getMethodName()  + " time = " +
														m_time);
	}
	
}
