package com.sydetro.handyphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Frame that keeps a main button in its bottom-left corner and lays the menu items on an arc
 * around it. Dragging an item turns the whole arc, and after release the arc eases back to its
 * base angles.
 */
public class PathMenu extends FrameLayout implements View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener {

	/**
	 * A touch released within this many milliseconds, after under 10 px of movement, counts as a
	 * tap.
	 */
	public final long KClickTimeDuration = 300;
	public final long KLongClickTimeDuration = 800; // millisecs

	// params to set by user to override default values
	private boolean m_menu_opened = false;

	private int m_menu_size_defined = -1; // -1 means not defined
	private int m_menu_item_size_defined = -1;
	private int m_menu_distance_defined = -1;

	private int m_margin_left = 20;
	private int m_margin_top = 0;
	private int m_margin_right = 0;
	private int m_margin_bottom = 20;

	// params and internal values calculated only once on first run
	// - visible_angle_range_deg - max angle range for
	private float m_visible_angle_range_deg = 90;
	// - the number of visible items when the menu is sproad along
	// visible_angle_range_deg angle
	private int m_visible_items_count = 0;
	// - the additional initial shift of item positions in degrees.
	// "-" clockwise, "+" counter- clockwise
	private double m_shift = 0;
	// - the menu item position angle (radians) which is used as reference
	// point for rotation of menu items
	private double m_first_item_position_rad = 0;

	// initialization flag
	private boolean m_inited = false;
	//flag is set from onLayout() while the item positions are auto corrected
	//prevents onTouch() from processing touch events during this animation
	private boolean m_correct_position_animation_started=false;
	// animation duration
	private int m_animation_duration = 300;

	// touch handling
	private View m_btn_menu;
	private Runnable m_on_menu_click;

	private float m_last_touch_pos_x = -1;
	private float m_last_touch_pos_y = -1;
	private float m_dx = 0;
	private float m_dy = 0;
	private double m_rotation_angle_rad = 0;
	private boolean m_move_animation_started = false;
	private long m_touch_down_time = 0;

	// calculated properties
	private int m_width;
	private int m_height;
	private int m_btn_menu_xc;
	private int m_btn_menu_yc;
	private int m_menu_radius; // from center of the button to the top
								// left
	private int m_item_size;
	private int m_menu_item_radius; // radius for the item located in the
									// menu
	private int m_menu_btn_radius; // radius of the menu button
	// cache for child padding
	private int m_padding_left;
	private int m_padding_right;
	private int m_padding_top;
	private int m_padding_bottom;

	private List<TMenuItem> m_menu_items = new ArrayList<TMenuItem>();

	private float m_bg_scale;

	public PathMenu(Context context) {
		super(context);
		setOnTouchListener(this);
		// onDraw draws the arc background, so it has to run even without a background drawable.
		setWillNotDraw(false);
		initMenuItems();
	}

	/**
	 * Sizes take effect at the next initMenuItems(). itemSizePx is the item's full side,
	 * and half of it becomes the item radius.
	 */
	public void setElementSizes(int buttonDimensionPx, int itemSizePx,
			int centerToItemDistPx) {
		m_menu_size_defined = buttonDimensionPx;
		m_menu_item_size_defined = itemSizePx;
		m_menu_distance_defined = centerToItemDistPx;
	}

	public void setMargins(int leftMargin, int topMargin, int rightMargin,
			int bottomMargin) {
		m_margin_left = leftMargin;
		m_margin_top = topMargin;
		m_margin_right = rightMargin;
		m_margin_bottom = bottomMargin;
	}

	public boolean isMenuOpened() {
		return m_menu_opened;
	}

	/**
	 * Set this before the first initMenuItems(), which does nothing while there is no button.
	 */
	public void setMainMenuButton(View btn, Runnable onMenuClick) {
		m_btn_menu = btn;
		m_on_menu_click = onMenuClick;
		m_btn_menu.setVisibility(View.VISIBLE);
		m_btn_menu.setOnClickListener(this);
		m_btn_menu.setSoundEffectsEnabled(false);
		addView(m_btn_menu);
	}

	/**
	 * Items stay invisible until openMenu().
	 */
	private TMenuItem createMenuItem(View view) {
		TMenuItem item = new TMenuItem(view);
		item.view.setVisibility(View.INVISIBLE);
		item.view.setOnLongClickListener(this);
		item.view.setOnTouchListener(this);
		addView(item.view);
		return item;
	}

	public TMenuItem getItemByView(View view) {
		for (TMenuItem item : m_menu_items) {
			if (item.view == view) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Uses the base angles from calculateLayoutCoordinates(), not the current drag rotation. The
	 * visible range starts at the item whose angle is nearest m_first_item_position_rad and spans
	 * m_visible_items_count entries.
	 */
	public boolean itemIsVisible(TMenuItem item) {
		boolean ret = false;

		int index = -1;
		int visible_range_start_index = -1;
		double min_angle_diff = 2 * Math.PI;
		int item_index = -1;
		for (TMenuItem arc_item : m_menu_items) {
			index++;
			if (Math.abs(arc_item.angle - m_first_item_position_rad) < min_angle_diff) {
				min_angle_diff = Math.abs(arc_item.angle
						- m_first_item_position_rad);
				visible_range_start_index = index;
			}
			if (arc_item == item) {
				item_index = index;
			}
		}

		if (item_index >= visible_range_start_index
				&& item_index < visible_range_start_index
						+ m_visible_items_count) {
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}

	public void addMenuItem(View view, Runnable onClickAction) {
		TMenuItem item = createMenuItem(view);
		item.click_action = onClickAction;
		m_menu_items.add(item);
	}

	public void deleteMenuItem(View view) {
		// A view that is not in the list yields null, and removing null leaves the list and the
		// frame unchanged.
		if (m_menu_items.remove(getItemByView(view))) removeView(view);
	}

	public void deleteMenuItem(int index) {
		// Throws IndexOutOfBoundsException for an index outside the list.
		removeView(m_menu_items.remove(index).view);
	}

	/**
	 * Re-initializes the menu items and makes the menu visible.
	 */

	public void show() {
		initMenuItems();
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void initMenu() {
		if (!m_inited) {
			initMenuItems();
			m_inited = true;
		}
	}

	private void initMenuItems() {
		// Needs both the button and at least one item, so the call from the constructor always
		// returns here.
		if (m_btn_menu == null || m_menu_items.size() == 0) {
			return;
		}

		// Keeps the button drawn above items added after it.
		m_btn_menu.bringToFront();

		// Without an explicit size, the side is half the padded frame, using m_width and m_height
		// from the last onMeasure (0 before the first measure).
		int menu_side = m_menu_size_defined > 0 ? m_menu_size_defined : Math
				.min((m_width - m_padding_left - m_padding_right) / 2,
						(m_height - m_padding_top - m_padding_bottom) / 2);

		LayoutParams params = new LayoutParams(menu_side, menu_side,
				Gravity.BOTTOM | Gravity.LEFT);
		params.setMargins(m_margin_left, m_margin_top, m_margin_right,
				m_margin_bottom);

		m_btn_menu.setLayoutParams(params);

		// calculate item sizes
		if (m_menu_item_size_defined > 0) {
			m_menu_item_radius = m_menu_item_size_defined / 2;
			m_item_size = m_menu_item_size_defined;
		} else {
			// m_menu_btn_radius is set only in calculateLayoutCoordinates() and stays 0 until the
			// first layout.
			m_menu_item_radius = m_menu_btn_radius / 2;
			m_item_size = m_menu_btn_radius;
		}

		// correct arc radius
		if (m_menu_distance_defined > 0) {
			m_menu_radius = m_menu_distance_defined;
		} else {
			m_menu_radius = menu_side;
		}
		// Items sit 30% beyond the base distance, e.g. 100 px becomes 130 px.
		m_menu_radius = (int) (m_menu_radius * 1.3f);
	}

	private void calculateLayoutCoordinates() {
		m_btn_menu_xc = m_btn_menu.getLeft() + m_btn_menu.getMeasuredWidth()
				/ 2;
		m_btn_menu_yc = m_btn_menu.getTop() + m_btn_menu.getMeasuredHeight()
				/ 2;

		m_menu_btn_radius = m_btn_menu.getMeasuredWidth() / 2;

		// find out angle between the vectors from the button center to the
		// points where the menu arc crosses the screen edges
		float xc = m_btn_menu_xc;
		// The y axis is flipped here so that it grows upward from the bottom edge.
		float yc = m_height - m_btn_menu_yc;
		float v0_x = 0 - xc;
		// This is where the arc meets the left edge (x = 0), and the +yc - yc cancels out. The
		// radius must be at least xc, or sqrt returns NaN.
		float v0_y = (float) Math.sqrt(Math.pow(m_menu_radius, 2)
				- Math.pow(xc, 2)) + yc - yc;
		// This is where the arc meets the bottom edge. The radius must be at least yc.
		float v1_x = (float) Math.sqrt(Math.pow(m_menu_radius, 2)
				- Math.pow(yc, 2)) + xc - xc;
		float v1_y = 0 - yc;
		float diag_angle_rad = (float) angleBetweenVectorsInRadians(v0_x, v0_y,
				v1_x, v1_y);

		// Visible count is arc length divided by the item diameter plus a 10 px gap, e.g. π/2 rad
		// × 200 px / 50 px gives 6.
		m_visible_items_count = (int) (diag_angle_rad * m_menu_radius / (((m_menu_item_radius + 5) * 2)));
		if (m_visible_items_count > m_menu_items.size()) {
			m_visible_items_count = m_menu_items.size();
		}
		m_visible_angle_range_deg = (float) Math.toDegrees(diag_angle_rad);

		// -1
		float angle = m_visible_angle_range_deg / (m_visible_items_count);
		// -2 calculate properties of the first visible item based on its
		// position in visible item array
		double angle_min = (m_visible_angle_range_deg - 90f) / 2; // calculate
																	// angle
																	// for the
																	// first
																	// visible
																	// item
		for (int i = 0; i < m_visible_items_count; i++) {
			// Visible items run down from the top of the range, each centred in its slot. With a
			// 90° range and 3 items they land at 75°, 45° and 15°.
			double angle_i = m_visible_angle_range_deg - (i * angle + angle / 2f);
			angle_i = angle_i - angle_min + m_shift;
			angle_i = Math.toRadians(angle_i);
			m_menu_items.get(i).angle = angle_i;
		}

		// recalcalculate properties of the rest of the array where not
		// visible properties repeat the same positions as if you move from
		// the position-angle of the first visible item and move in
		// negative direction
		for (int i = 0; i < (m_menu_items.size() - m_visible_items_count); i++) {
			// Hidden items continue past the lowest slot with the same step (-15°, -45°, …) and
			// get rotated into view by dragging.
			double angle_i = -i * angle - angle / 2f;
			// calculate in accordance with negative direction of
			// angle_counting: visible_items_count...items_count*offset
			angle_i = angle_i - angle_min;
			int item_indx = i + m_visible_items_count;
			m_menu_items.get(item_indx).angle = angle_i * (float) Math.PI / 180f;
		}

		m_first_item_position_rad = m_menu_items.isEmpty() ? 0 : m_menu_items.get(0).angle;
	}

	private void setAllMenuItemPositions(double angle_rad) {
		int items_count = m_menu_items.size();
		for (int item_i = 0; item_i < items_count; item_i++) {
			setMenuItemPosition(item_i, angle_rad);
		}
	}

	private void setMenuItemPosition(int item_i, double angle_rad) {
		TMenuItem item = m_menu_items.get(item_i);

		// 0 rad points right and π/2 points up. The offset adds the button radius and margins
		// because the button is anchored bottom-left.
		int dx = Math.round(m_menu_radius * (float) Math.cos(item.angle + angle_rad))
				+ m_menu_btn_radius + m_margin_left;
		int dy = Math.round(m_menu_radius * (float) Math.sin(item.angle + angle_rad))
				+ m_menu_btn_radius + m_margin_bottom;
		int ltrb = m_menu_item_radius;
		// Converts the upward y back to view coordinates.
		int yc = m_height - dy;
		item.view.layout(dx - ltrb, yc - ltrb, dx - ltrb + m_item_size, yc - ltrb + m_item_size);

		if (item_i == 0) {
			Log.d("", "setMenuItemPosition angle = " + angle_rad);
		}
	}

	@Override
	public void onClick(View v) {

		// Taps are ignored while a drag is rotating the arc.
		if (m_move_animation_started) {
			return;
		}

		if (v == m_btn_menu) {
			if (m_on_menu_click != null) {
				m_on_menu_click.run();
			}

			m_menu_animation_finished = false;
			if (!m_inited) {
				initMenuItems();
				m_inited = true;
			}

			if (m_menu_opened) {
				closeMenu();
			} else {
				openMenu();
			}

			// Flipped after open/close; onDraw uses it to grow or shrink the background.
			m_menu_opened = !m_menu_opened;
			return;
		}

		for (int i = 0; i < m_menu_items.size(); ++i) {
			if (v == m_menu_items.get(i).view) {
				Runnable actionClick = m_menu_items.get(i).click_action;
				if (actionClick != null) {
					actionClick.run();
				}
				return;
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {

		if (m_move_animation_started) {
			return false;
		}

		for (int i = 0; i < m_menu_items.size(); ++i) {
			if (v == m_menu_items.get(i).view) {
				Runnable action = m_menu_items.get(i).long_click_action;
				if (action != null) {
					action.run();
				}
				return true;
			}
		}

		return false;
	}

	public void performMainButtonClick() {
		onClick(m_btn_menu);
	}

	private boolean m_menu_animation_finished;

	public void openMenu() {
		m_bg_scale = 0;

		for (TMenuItem item : m_menu_items) {
			item.view.setVisibility(View.VISIBLE);
			setAnimationForMenuItem(item, new Point(m_btn_menu_xc,
					m_btn_menu_yc), false);
		}
	}

	public void closeMenu() {
		m_bg_scale = 1;

		for (TMenuItem item : m_menu_items) {
			item.view.setVisibility(View.INVISIBLE);

			setAnimationForMenuItem(item, new Point(m_btn_menu_xc,
					m_btn_menu_yc), true);
		}
		
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		m_width = getMeasuredWidth();
		m_height = getMeasuredHeight();
		m_padding_left = getPaddingLeft();
		m_padding_right = getPaddingRight();
		m_padding_top = getPaddingTop();
		m_padding_bottom = getPaddingBottom();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Coordinates are recomputed on every layout: the button's place and the radii set in
		// initMenuItems() change while the frame's bounds stay the same.
		calculateLayoutCoordinates();

		if (needToCorrectItemsLayout()) {
			// auto correction of rotated items position
			m_correct_position_animation_started = true;
			// Each pass removes a quarter of the remaining rotation and requests another layout.
			// Below 0.001 rad the angle snaps to 0 and touches are accepted again. Starting from
			// 0.4 rad this takes about 21 passes.
			if (Math.abs(m_rotation_angle_rad) < 0.001) {
				m_rotation_angle_rad = 0;
				m_correct_position_animation_started=false;
			} else {
				m_rotation_angle_rad = m_rotation_angle_rad - m_rotation_angle_rad
						/ 4;
			}
			requestLayout();
		}

		setAllMenuItemPositions(m_rotation_angle_rad);
	}
	
	private boolean needToCorrectItemsLayout() {
		return !m_move_animation_started && (m_rotation_angle_rad != 0);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (m_menu_opened) {
			// The background scale moves 0.1 per frame, so a full open or close takes about 10
			// frames.
			if (m_bg_scale < 1) {
				m_bg_scale += 0.1f;
				postInvalidate();
			}

			drawCircleOutline(canvas,
					(float) Math.toDegrees(m_rotation_angle_rad), m_bg_scale);
			// Keeps the ease-back running from the draw pass as well.
			if (needToCorrectItemsLayout()) {
				requestLayout();
			}

		} else {
			if (m_bg_scale > 0) {
				m_bg_scale -= 0.1f;
				postInvalidate();
			}
			drawCircleOutline(canvas,
					(float) Math.toDegrees(m_rotation_angle_rad), m_bg_scale);
			if (needToCorrectItemsLayout()) {
				requestLayout();
			}
		}

		super.onDraw(canvas);
	}

	Bitmap bg;

	private void drawCircleOutline(Canvas canvas, float rotate_angle_deg,
			float scale) {

		// The bitmap is built once from the radii and angles current at the first draw. Later
		// changes to them are not reflected.
		if (null == bg) {
			bg = createMenuBg();
		}

		float left = m_btn_menu_xc - bg.getWidth() / 2;
		float top = m_btn_menu_yc - bg.getHeight() / 2;
		canvas.translate(left, top);

		float px = bg.getWidth() / 2;
		float py = bg.getHeight() / 2;

		Matrix matrix = new Matrix();
		// Negated because the arc angles grow upward while canvas y grows downward.
		matrix.setRotate(-rotate_angle_deg, px, py);
		matrix.postScale(scale, scale, px, py);
		canvas.drawBitmap(bg, matrix, null);
		
		canvas.translate(-left, -top);
	}

	private Bitmap createMenuBg() {
		Bitmap separator = BitmapFactory.decodeResource(getResources(),
				R.drawable.submenu_separator);
		// This reduces to half the separator width plus the arc radius, e.g. 20 px and 130 px give
		// 140 px and a 280×280 bitmap.
		int radius = separator.getWidth() / 2 - m_menu_item_radius
				+ (m_menu_radius + m_menu_item_radius);
		Bitmap bg = Bitmap.createBitmap(radius * 2, radius * 2,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bg);

		// outer circle
		Paint paint = new Paint();
		paint.setARGB(200, 5, 45, 107);
		paint.setAntiAlias(true);
		canvas.drawCircle(radius, radius, radius, paint);

		// inner circle
		Paint paint2 = new Paint(paint);
		paint2.setARGB(255, 21, 32, 62);
		paint2.setAntiAlias(true);
		// What remains of the outer circle is a ring as wide as the separator.
		canvas.drawCircle(radius, radius, radius - separator.getWidth(),
				paint2);

		float angle_outer = 0;
		float angle_inner = 0;
		if (m_menu_items.size() > 1) {
			angle_inner = (float) Math.toDegrees(Math.abs(m_menu_items.get(1).angle
					- m_menu_items.get(0).angle));
			// The first separator sits half a step beyond the first item. size + 1 separators
			// close both ends of the row.
			angle_outer = (float) (Math.toDegrees(m_first_item_position_rad) + angle_inner / 2.0);
		}

		for (int i = 0; i < m_menu_items.size() + 1; i++) {
			float currentAngle = -angle_outer + i * angle_inner;
			Point start_pos = getSeparatorStartPoint(radius, currentAngle);
			drawSeparator(canvas, separator, start_pos.x, start_pos.y,
					-(180 - currentAngle));
		}

		// Freed once its pixels have been drawn into bg.
		separator.recycle();

		return bg;
	}

	/**
	 * Calculates the point of intersection of a straight line passing through
	 * the radius of the circle at the angle angle to the horizon, and the
	 * circle.
	 * 
	 * @param radius
	 *            - circle radius in pixels
	 * @param angle
	 *            - angle in degrees
	 * 
	 * @return coordinates start point
	 */
	private Point getSeparatorStartPoint(int radius, float angle) {
		// x = (r) * cos (a)
		// y = (r) * sin (a)
		Point ret = new Point();
		double angle_rad = (float) (angle * Math.PI / 180.0);
		ret.x = Math.round(radius
				* (float) Math.cos(angle_rad)) + radius;
		ret.y = Math
				.round(radius * (float) Math.sin(angle_rad))
				+ radius;
		return ret;
	}

	/**
	 * Rotate a bitmap by a certain angle and draw it on a Canvas at the given
	 * point.
	 * 
	 * @param canvas
	 *            - Canvas
	 * @param bitmap
	 *            - element to drawing
	 * @param x
	 *            - x coordinate
	 * @param y
	 *            - y coordinate
	 * 
	 * @param angle
	 *            float rotation angle
	 */
	private void drawSeparator(Canvas canvas, Bitmap bitmap, float x, float y,
			float angle) {
		canvas.translate(x, y);
		Matrix matrix = new Matrix();
		matrix.setRotate(angle);
		canvas.drawBitmap(bitmap, matrix, null);
		canvas.translate(-x, -y);
	}
	
	private void setAnimationForMenuItem(TMenuItem item, Point offset,
			boolean reverse) {

		float xFrom = 0.0f;
		float xTo = 0.0f;
		float yFrom = 0.0f;
		float yTo = 0.0f;

		float scaleX1 = 1.0f;
		float scaleX2 = 0.3f;

		float alpha1 = 1f;
		float alpha2 = 0f;

		// reverse animation (hide menu)
		if (reverse) {
			xFrom = 0.0f;
			yFrom = 0.0f;
			xTo = offset.x - m_menu_item_radius - item.view.getLeft();
			yTo = offset.y - item.view.getTop();

			alpha1 = 1f;
			alpha2 = 0f;

			scaleX1 = 1f;
			scaleX2 = 0.3f;
		} else { // forward animation (show menu)
			xFrom = offset.x - item.view.getLeft();
			yFrom = offset.y - item.view.getTop();
			xTo = 0.0f;
			yTo = 0.0f;

			scaleX1 = 0.3f;
			scaleX2 = 1f;

			alpha1 = 0f;
			alpha2 = 1f;
		}

		PointF pFrom = new PointF(xFrom, yFrom);
		PointF pTo = new PointF(xTo, yTo);

		ScaleAndTranslateAnimation anim = new ScaleAndTranslateAnimation(
				scaleX1, scaleX2, pFrom, pTo, alpha1, alpha2);
		anim.setFillAfter(false);
		anim.setFillEnabled(false);
		anim.setDuration(m_animation_duration);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				m_menu_animation_finished = true;
			}
		});

		item.view.startAnimation(anim);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		//ignores touches while onLayout() corrects item positions
		if(m_correct_position_animation_started){
			return false;
		}
		
		int act = event.getAction();
		float x = event.getX(0);
		float y = event.getY(0);

		for (TMenuItem item : m_menu_items) {
			if (item.view.equals(v)) {
				// correct relative click coordinates to absolute ones
				x = x + item.view.getLeft();
				y = y + item.view.getTop();

				switch (act) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					m_last_touch_pos_x = x;
					m_last_touch_pos_y = y;
					m_dx = 0;
					m_dy = 0;
					m_touch_down_time = System.currentTimeMillis();
					return false;
				case MotionEvent.ACTION_MOVE:
					m_dx = x - m_last_touch_pos_x;
					m_dy = y - m_last_touch_pos_y;
					// A drag starts after 10 px of movement. The angle is measured from the
					// touch-down point, so it is the total rotation rather than a per-move
					// increment.
					if (m_move_animation_started || Math.sqrt(m_dx * m_dx
									+ m_dy * m_dy) > 10) {
						m_move_animation_started = true;
						m_rotation_angle_rad = getRotationAngleInRadians(x, y);
						requestLayout();
					}
					// Continues the item loop; other actions fall through to the release handling.
					continue;
				}
			}
		}

		if (act == MotionEvent.ACTION_UP
				|| act == MotionEvent.ACTION_POINTER_UP) {

			// Ending the drag lets onLayout() ease the arc back to its base angles.
			m_move_animation_started = false;
			m_rotation_angle_rad = getRotationAngleInRadians(x, y);
			requestLayout();

			if (System.currentTimeMillis() - m_touch_down_time < KClickTimeDuration) {
				if (Math.sqrt(m_dx * m_dx + m_dy * m_dy) < 10) {
					onClick(v);
				}
			}

		}

		return false;
	}

	private double getRotationAngleInRadians(float x, float y) {
		double angle;
		angle = angleBetweenVectorsInRadians(m_last_touch_pos_x - m_btn_menu_xc,
				m_last_touch_pos_y - m_btn_menu_yc, x - m_btn_menu_xc, y - m_btn_menu_yc);
		// rotation direction
		double sign = (x - m_btn_menu_xc) * (m_last_touch_pos_y - m_btn_menu_yc) >= 
							(y - m_btn_menu_yc) * (m_last_touch_pos_x - m_btn_menu_xc) ? 1 : -1;	
		return angle * sign;
	}

	private double angleBetweenVectorsInRadians(float x0, float y0, float x1,
			float y1) {
		double v0_mod = Math.sqrt(x0 * x0 + y0 * y0);
		double v1_mod = Math.sqrt(x1 * x1 + y1 * y1);
		double v0_mod_norm = x0 / v0_mod * x1 / v1_mod + y0 / v0_mod * y1
				/ v1_mod;
		// Rounding can push the cosine just past ±1; in that case the method returns 0 instead of
		// the NaN that acos would give.
		if (Math.abs(v0_mod_norm) > 1) {
			return 0;
		}
		return Math.acos(v0_mod_norm);
	}

	private static class TMenuItem {
		public View view;
		public double angle;

		public Runnable click_action;
		public Runnable long_click_action;

		TMenuItem(View v) {
			view = v;
		}
	}
	
}
