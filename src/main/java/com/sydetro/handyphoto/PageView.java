/*
 * Shows child views as pages in a horizontal row and lets the user drag or fling between them,
 * moving a window of one or more pages. Every page added after the first child goes into an
 * internal horizontal LinearLayout, the stack, and all pages share one size and margin set. The
 * stack has a resting left edge plus a horizontal offset. A drag or a running TAnimation changes
 * only the offset, and onDraw lays the stack out at the sum, while savePagesState folds the offset
 * into the resting edge. Touches from the view, its pages and optionally their sub-views reach
 * onTouch, and a release decides whether the first visible index moves and animates the stack to
 * it. A listener is told the visible indexes after layout, page additions and finished animations.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The stack made in the constructor is the only direct child; every later addView call is
 * redirected into the stack as a page.
 */
public class PageView extends FrameLayout implements View.OnTouchListener {
    public PageView(Context context) {
        this(context, null, 0);
    }

    public PageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The stack is added through addView while there are no children yet, so it becomes the real
     * child and not a page.
     */
    public PageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ensurePagesParameters();
        m_pages_stack = new LinearLayout(context);
        m_pages_stack.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        m_pages_stack.setLayoutParams(params);
        addView(m_pages_stack);
        // Passing this takes the branch of the override that registers with the framework; any
        // other listener is only stored.
        setOnTouchListener(this);
        // onDraw places the stack, so it has to run even without a background.
        setWillNotDraw(false);
        m_pages_stack.setBackgroundColor(Color.TRANSPARENT);

        requestLayout();
        invalidate();

        // The drag dead zone in pixels: 10dp, so 20 px at density 2.
        KClickDeviation = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        m_partial_scroll_enabled = true;
        m_swiping_enabled = true;
        m_page_touchable_subitems = 0;
        m_scroll_animation = null;
        // Density scales the scroll animation duration in createTranslateAnimation.
        m_pixels_density = getResources().getDisplayMetrics().density;
    }

    /**
     * Also stops any scroll animation running on the stack whenever visibility is set.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        m_pages_stack.clearAnimation();
    }

    /**
     * Keeps this view as the framework listener, so page dragging keeps working; an outside
     * listener is stored and consulted first in onTouch.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener on_touch_listener) {
        if (on_touch_listener == this) {
            super.setOnTouchListener(on_touch_listener);
        } else {
            m_on_touch_listener = on_touch_listener;
        }
    }

    /**
     * Receives the indexes of the pages in the current window and the total page count.
     */
    public interface OnPageScrollListener {
        void visiblePagesChanged(int[] visible_pages_indexes, int pages_count);
    }

    public void setOnPageScrollListener(OnPageScrollListener on_page_scroll_listener) {
        m_on_page_scroll_listener = on_page_scroll_listener;
    }

    public void setEnableSwipingPages(boolean enable) {
        m_swiping_enabled = enable;
    }

    /**
     * Level 0 is the page itself; with 2, touches on the page's children and grandchildren also
     * drive swiping.
     */
    public void makePageSubItemsTouchable(int subitem_maximal_nesting_level) {
        m_page_touchable_subitems = subitem_maximal_nesting_level;
    }

    /**
     * Measures twice: once to learn this view's size, and again after savePagesState may have
     * resized the stack.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measured_width = getMeasuredWidth();
        int measured_height = getMeasuredHeight();
        // On a size change, page dimensions not fixed by setPageSize go back to MATCH_PARENT so
        // that the lines below set them to the new view size.
        if (measured_width - m_width != 0 || measured_height - m_height != 0) {
            if (!m_pages_exact_width) {
                m_pages_params.width = LayoutParams.MATCH_PARENT;
            }
            if (!m_pages_exact_height) {
                m_pages_params.height = LayoutParams.MATCH_PARENT;
            }
        }
        m_width = measured_width;
        m_height = measured_height;
        if (m_pages_params.width <= 0) m_pages_params.width = m_width;
        if (m_pages_params.height <= 0) m_pages_params.height = m_height;
        // A drag or a scroll animation sets m_dx from where it started, so a layout meanwhile
        // keeps it out of the resting position.
        int dx = m_dx;
        m_dx = 0;
        savePagesState();
        m_dx = dx;
        // The stack's layout params may have just changed, so the children are measured again.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Placing the stack here means each invalidate during a drag or animation moves it by m_dx
     * without a full layout pass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        m_pages_stack.layout(
                m_start_left + m_dx,
                m_start_top,
                m_start_right + m_dx,
                m_start_bottom);
    }

    private void ensurePagesParameters() {
        if (m_pages_params == null) {
            m_pages_params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * A width or height of zero or less means the page follows this view's size and is reset on
     * resize; a positive value is kept and its margins count in the stack size.
     */
    public void setPageSize(int width, int height) {
        ensurePagesParameters();
        m_pages_exact_width = width > 0;
        m_pages_exact_height = height > 0;
        m_pages_params.width = width > 0 ? width : m_width;
        m_pages_params.height = height > 0 ? height : m_height;
    }

    /**
     * The margins apply to every page; they are read by addView and savePagesState.
     */
    public void setPageSize(int width, int height, int left_margin, int top_margin, int right_margin, int bottom_margin) {
        setPageSize(width, height);
        m_pages_params.leftMargin = left_margin;
        m_pages_params.rightMargin = right_margin;
        m_pages_params.topMargin = top_margin;
        m_pages_params.bottomMargin = bottom_margin;
    }

    /**
     * Before the first measure this returns MATCH_PARENT, a negative value, and not a pixel size.
     */
    public int getPageWidth() {
        return m_pages_params.width;
    }

    public int getPageHeight() {
        return m_pages_params.height;
    }

    public int getPagesCount() {
        return m_pages_stack.getChildCount();
    }

    public View getPageAt(int index) {
        return m_pages_stack.getChildAt(index);
    }

    /**
     * Walks down to maximal_nesting_level: views at that level, and leaf views above it, get this
     * view as touch listener. With a maximum of 2, grandchildren are the deepest views wired.
     */
    private void makeSubViewsTouchable(View v, int nesting_level, int maximal_nesting_level) {
        if (v == null) return;
        if (nesting_level >= maximal_nesting_level) {
            v.setOnTouchListener(this);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            int count = parent.getChildCount();
            for (int i = 0; i < count; ++i) {
                makeSubViewsTouchable(parent.getChildAt(i), nesting_level + 1, maximal_nesting_level);
            }
        } else {
            v.setOnTouchListener(this);
        }
    }

    /**
     * Pages are appended to the end of the stack whatever index is passed.
     */
    @Override
    public void addView(View page_view, int index, ViewGroup.LayoutParams params) {
        // The first child ever added is the stack from the constructor and goes straight into the
        // FrameLayout.
        if (getChildCount() < 1) {
            super.addView(page_view, index, params);
            return;
        }
        if (page_view == null) return;

        // Registers the page so a drag that starts on it reaches onTouch.
        page_view.setOnTouchListener(this);
        if (page_view instanceof ViewGroup) {
            if (m_page_touchable_subitems > 0)
                makeSubViewsTouchable(page_view, 0, m_page_touchable_subitems);
        }
        m_pages_stack.addView(page_view);
        requestLayout();
        invalidate();
        m_pages_stack.requestLayout();
        m_pages_stack.invalidate();
        ensurePagesParameters();
        // Layout params from this FrameLayout, such as XML attributes, set the page size and
        // margins for all pages, so the last page added decides them.
        if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layout_params = (FrameLayout.LayoutParams) params;
            setPageSize(layout_params.width, layout_params.height, layout_params.leftMargin, layout_params.topMargin, layout_params.rightMargin, layout_params.bottomMargin);
        }

        // The page keeps any other fields of the passed params but takes the shared size and
        // margins.
        LinearLayout.LayoutParams parent_page_params = new LinearLayout.LayoutParams(params);
        parent_page_params.width = m_pages_params.width;
        parent_page_params.height = m_pages_params.height;
        parent_page_params.setMargins(m_pages_params.leftMargin, m_pages_params.topMargin, m_pages_params.rightMargin, m_pages_params.bottomMargin);
        page_view.setLayoutParams(parent_page_params);
        // Reports the window again now that the page count has grown.
        refreshIndicators();
    }

    /**
     * Resets position and index, and sets m_can_move so touches and smoothScrollToPage work again
     * even if an animation was cut off.
     */
    public void removeAllPages() {
        m_pages_stack.removeAllViews();
        // Back to MATCH_PARENT params, which a layout may read before the next addView.
        m_pages_params = null;
        ensurePagesParameters();
        m_first_visible_page_index = 0;
        m_dx = 0;
        m_start_left = 0;
        m_pages_stack.setAnimation(null);
        m_can_move = true;
    }

    public int getCurrentPageIndex() {
        return m_first_visible_page_index;
    }

    /**
     * Copies the shared page size to every page, using this view's size where the shared value is
     * not positive; margins are left as they were.
     */
    private void refreshPagesParams() {
        int count = m_pages_stack.getChildCount();
        for (int i = 0; i < count; ++i) {
            View page = m_pages_stack.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) page.getLayoutParams();
            params.width = m_pages_params.width > 0 ? m_pages_params.width : m_width;
            params.height = m_pages_params.height > 0 ? m_pages_params.height : m_height;
            page.setLayoutParams(params);
        }

        requestLayout();
        invalidate();
    }

    /**
     * Works out how many pages fit in the view's width. Example: width 1080, pages 300 wide with
     * margins of 10 each side give 1080 / 320 = 3 visible pages, which is also the long step.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        m_start_top = m_pages_stack.getTop();
        m_start_bottom = m_start_top + m_pages_height;
        if (changed && m_pages_params.width != 0) {
            m_visible_pages_count = (right - left) / (m_pages_params.width > 0 ? m_pages_params.width + m_pages_params.leftMargin + m_pages_params.rightMargin : m_width);
            if (m_visible_pages_count < 1) {
                m_visible_pages_count = 1;
            }
            m_long_step = m_visible_pages_count;
            refreshIndicators();
        }
    }

    /**
     * Clamps the first index as correctCurrentPageIndex does, then lists the window. Example: 5
     * pages, 3 visible and index 4 clamp to 2, giving [2, 3, 4].
     */
    private void refreshIndicators() {
        if (m_first_visible_page_index < 0) {
            m_first_visible_page_index = 0;
        }
        if (m_first_visible_page_index > m_pages_stack.getChildCount() - m_visible_pages_count) {
            m_first_visible_page_index = Math.max(0, m_pages_stack.getChildCount() - m_visible_pages_count);
        }
        int pages_count = m_pages_stack.getChildCount();
        // Holds the indexes of the visible window starting at m_first_visible_page_index, which
        // holds all pages when fewer than a screen of them exist.
        int[] visible_pages_indexes = new int[Math.min(m_visible_pages_count, pages_count)];
        int index = 0;
        for (int i = 0; i < pages_count; ++i) {
            if (i < m_first_visible_page_index || !(i < m_first_visible_page_index + m_visible_pages_count))
                continue;
            visible_pages_indexes[index++] = i;
        }
        if (m_on_page_scroll_listener != null) {
            m_on_page_scroll_listener.visiblePagesChanged(visible_pages_indexes, pages_count);
        }
    }

    /**
     * Sizes the stack to hold every page and makes the current offset the new resting position.
     * Example: exact width 300, margins 10 and 10, 4 pages give a stack width of 320 * 4 = 1280.
     */
    private void savePagesState() {
        m_pages_width = (m_pages_params.width + ((m_pages_exact_width) ? m_pages_params.leftMargin + m_pages_params.rightMargin : 0)) * (m_pages_stack.getChildCount());
        m_pages_height = m_pages_params.height + ((m_pages_exact_height) ? m_pages_params.topMargin + m_pages_params.bottomMargin : 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_pages_stack.getLayoutParams();
        if (params.width - m_pages_width != 0 || params.height - m_pages_height != 0) {
            params.width = m_pages_width;
            params.height = m_pages_height;
            m_pages_stack.setLayoutParams(params);
        }
        // After this the stack rests where it was drawn, and m_dx counts from here.
        m_start_left += m_dx;
        m_dx = 0;

        m_start_top = m_pages_stack.getTop();
        m_start_right = m_start_left + m_pages_width;
        m_start_bottom = m_start_top + m_pages_height;
        refreshPagesParams();
    }

    /**
     * Raw screen coordinates are used because events arrive from different views, and the dragged
     * page itself moves under the finger.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float event_x = event.getRawX();
        float event_y = event.getRawY();
        // While a scroll animation runs, touches are not handled here and return false.
        if (!m_can_move) return false;
        // An outside listener that consumes the event stops paging for that event.
        if (m_on_touch_listener != null && m_on_touch_listener.onTouch(view, event)) return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return onTouchDown(view, event_x, event_y);
            case MotionEvent.ACTION_UP:
                return onTouchUp(view, event_x, event_y);
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(view, event_x, event_y);
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture: no click, and the stack settles back on its page.
                view.setPressed(false);
                m_start_sliding = false;
                m_dy = 0;
                smoothScrollToPage(m_first_visible_page_index);
                return true;
            default:
                return false;
        }
    }

    /**
     * Records time and position, settles any leftover offset, and shows press feedback on a
     * clickable page. Returning true keeps the rest of the gesture coming here.
     */
    private boolean onTouchDown(View v, float x, float y) {
        m_time = SystemClock.uptimeMillis();
        m_start_sliding = m_swiping_enabled;
        m_start_x = x;
        m_start_y = y;

        savePagesState();

        if (v != m_pages_stack && v != this) {
            if ((v).isClickable()) {
                v.setPressed(true);
            }
        }
        return true;
    }

    /**
     * At the first window dragging right, or the last window dragging left, the drag moves at one
     * fifth speed, so 100 px of finger gives 20 px.
     */
    private boolean onTouchMove(View v, float x, float y) {
        if (m_start_sliding) {
            if (m_first_visible_page_index == 0 && x - m_start_x > 0)
                m_dx = Math.round((x - m_start_x) / 5.0f);
            else if (m_first_visible_page_index == m_pages_stack.getChildCount() - m_visible_pages_count && x - m_start_x < 0)
                m_dx = Math.round((x - m_start_x) / 5.0f);
            else
                m_dx = Math.round(x - m_start_x);
            // Below the dead zone the drag counts as no movement, which lets onTouchUp treat it as
            // a click.
            if (Math.max(Math.abs(m_dx), Math.abs(m_dy)) < KClickDeviation) {
                m_dx = 0;
                m_dy = 0;
            } else {
                // The dead zone is subtracted so the stack starts moving from 0 at the threshold.
                // With a 20 px zone, a -180 px drag gives -160.
                m_dx = (m_dx > 0 ? 1 : -1) * (Math.abs(m_dx) - KClickDeviation);
                m_dy = Math.round(y - m_start_y);
            }
        }
        // Redraws so onDraw applies the new m_dx.
        invalidate();
        return true;
    }

    /**
     * When off, even a slow drag past half a page moves by a full window.
     */
    public void setPartialScroll(boolean enable) {
        m_partial_scroll_enabled = enable;
    }

    private boolean onTouchUp(View v, float x, float y) {
        m_time = SystemClock.uptimeMillis() - m_time; //delta of time between actions down and up

        // Clears press feedback set in onTouchDown, whether or not this becomes a click.
        v.setPressed(false);

        // A movement inside the dead zone is a click; the stack animates back to the current page.
        if (Math.max(Math.abs(m_dx), Math.abs(m_dy)) < KClickDeviation) {
            v.performClick();
            correctCurrentPageIndex();
            m_pages_stack.startAnimation(createTranslateAnimation(m_dx));
            return true;
        }
        // A release within KSwipeTime moves a full window; a slower one moves one page, or a full
        // window when partial scroll is off.
        m_short_step = m_partial_scroll_enabled ? 1 : m_long_step;
        int step = m_time < KSwipeTime ? m_long_step : m_short_step;
        m_start_sliding = false;
        // Drag offset in page widths. Example: page width 300 and m_dx -180 give -0.6, whose
        // size 0.6 exceeds KNeedToTurnPage, so the index advances by step. A positive m_dx
        // (dragging right) goes to earlier pages.
        Float drag_in_pages = Float.valueOf(m_dx) / (m_pages_params.width > 0 ? m_pages_params.width : m_width);
        if ((Math.abs(drag_in_pages) > KNeedToTurnPage || m_time < KSwipeTime)  && drag_in_pages != 0) {
            m_first_visible_page_index += m_dx > 0 ? -step : step;
        }
        correctCurrentPageIndex();
        m_pages_stack.startAnimation(createTranslateAnimation(m_dx));
        m_dy = 0;
        return true;
    }

    /**
     * Called after a release, so an index moved past either end settles on the nearest full
     * window.
     */
    private void correctCurrentPageIndex() {
        if (m_first_visible_page_index < 0) {
            m_first_visible_page_index = 0;
            return;
        }
        int max_first_visible_page = m_pages_stack.getChildCount();
        // Keeps a full screen of pages in view: the first index stays between 0 and page count
        // minus visible count, and at 0 when fewer pages than that exist.
        if (m_first_visible_page_index > max_first_visible_page - m_visible_pages_count) {
            m_first_visible_page_index = Math.max(0, max_first_visible_page - m_visible_pages_count);
        }
    }

    /**
     * Jumps without animation. The work is posted to run later on the UI thread, and the index is
     * clamped there.
     */
    public void scrollToPage(final int page_number) {
        final PageView v = this;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                m_first_visible_page_index = page_number;
                if (m_first_visible_page_index < 0) {
                    m_first_visible_page_index = 0;
                }
                if (m_first_visible_page_index > m_pages_stack.getChildCount() - m_visible_pages_count) {
                    m_first_visible_page_index = Math.max(0, m_pages_stack.getChildCount() - m_visible_pages_count);
                }
                m_start_left = 0;
                // The offset places the stack at the page. Example: index 2 with a 300 px page and
                // 10 px margins gives -640.
                m_dx = -m_first_visible_page_index * ((m_pages_params.width <= 0 ? m_width : (m_pages_params.width + m_pages_params.leftMargin + m_pages_params.rightMargin)));
                v.requestLayout();
                v.invalidate();
                refreshIndicators();
            }
        };
        requestLayout();
        invalidate();
        post(run);
    }

    /**
     * Ignored while an animation runs; a zero drag gives the fixed 150 ms duration.
     */
    public void smoothScrollToPage(int page_number) {
        if(!m_can_move) return;
        m_first_visible_page_index = page_number;
        if (m_first_visible_page_index < 0) {
            m_first_visible_page_index = 0;
        }
        if (m_first_visible_page_index > m_pages_stack.getChildCount() - m_visible_pages_count) {
            m_first_visible_page_index = Math.max(0, m_pages_stack.getChildCount() - m_visible_pages_count);
        }
        m_pages_stack.startAnimation(createTranslateAnimation(0));
    }

    /**
     * Builds the animation from the drawn position to the resting position of the current first
     * index, and disables touch until it ends.
     */
    private TAnimation createTranslateAnimation(int dx) {
        final int start_position = m_start_left + m_dx;
        final int end_position = -m_first_visible_page_index * (m_pages_params.width + m_pages_params.leftMargin + m_pages_params.rightMargin);
        if (m_scroll_animation == null) {
            // One animation instance is reused for every scroll, and its listener is set only
            // once.
            m_scroll_animation = new TAnimation(start_position, end_position);
            m_scroll_animation.setInterpolator(new LinearInterpolator());
            m_scroll_animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Reports the final window, then lets touches and smoothScrollToPage work
                    // again.
                    refreshIndicators();
                    m_can_move = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        m_scroll_animation.setTranslationParams(start_position, end_position);

        // Duration scales the release speed to the remaining distance, at least 150 and at most
        // 500 ms. Example: 600 px left, a 100 ms drag of 200 px and density 2 give 600 * 100 / 200
        // = 300, times 1.0, so 300 ms.
        int scroll_time = dx != 0 ? Math.min((int) (Math.max(Math.abs((end_position - start_position) * m_time / dx),150) * (2.0f / m_pixels_density)), 500) : 150;

        m_scroll_animation.setDuration(scroll_time);

        m_can_move = false;
        return m_scroll_animation;
    }

    /**
     * The framework sees a zero translation; the motion comes from writing m_dx each frame, which
     * onDraw applies.
     */
    private class TAnimation extends TranslateAnimation {
        private float m_distance = 0;

        public TAnimation(int from, int to) {
            super(0, 0, 0, 0);
            setTranslationParams(from, to);
        }

        public void setTranslationParams(int from, int to) {
            // Folds the current offset into the resting edge first, so m_dx restarts at 0.
            // Example: from -400 to -640 gives a distance of -240, and at half time m_dx is -120,
            // drawing the stack at -520.
            savePagesState();
            m_distance = to - from;
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // A distance under 0.001 px counts as none, so the stack stays at rest.
            m_dx = (int) (Math.abs(m_distance) < 0.001 ? 0 : interpolatedTime * m_distance);
        }
    }

    private int m_width;
    private int m_height;
    /**
     * Resting bounds of the stack; onDraw adds m_dx to the left and right edges.
     */
    private int m_start_left;
    private int m_start_top;
    private int m_start_right;
    private int m_start_bottom;
    private int m_pages_width;
    private int m_pages_height;
    private float m_start_x;
    private float m_start_y;
    /**
     * Horizontal offset from the resting edge, set by a drag or the animation and folded in by
     * savePagesState.
     */
    private int m_dx;
    /**
     * Vertical drag size, used only to tell a click from a drag.
     */
    private int m_dy;
    /**
     * Holds the touch-down time during a gesture, then the down-to-up duration after release.
     */
    private long m_time;
    private int m_long_step;
    private int m_short_step;
    private int m_first_visible_page_index;
    /**
     * Starts at 1 so the window and clamps work before the first layout.
     */
    private int m_visible_pages_count = 1;
    private boolean m_partial_scroll_enabled;
    private boolean m_swiping_enabled;
    private int m_page_touchable_subitems;
    private OnPageScrollListener m_on_page_scroll_listener;
    private TAnimation m_scroll_animation;
    private LinearLayout m_pages_stack;
    /**
     * Size and margins shared by every page.
     */
    LinearLayout.LayoutParams m_pages_params;
    /**
     * Set when setPageSize got a positive value; such sizes survive a resize and count their
     * margins in the stack size.
     */
    boolean m_pages_exact_width;
    boolean m_pages_exact_height;
    private View.OnTouchListener m_on_touch_listener;
    /**
     * Dead zone in pixels, worked out from 10dp in the constructor.
     */
    private final int KClickDeviation;
    /**
     * A release sooner than this many milliseconds after touch-down is a fling.
     */
    private final int KSwipeTime = 200;
    /**
     * Fraction of a page a slow drag must exceed to turn the page.
     */
    private final float KNeedToTurnPage = 0.5f;
    private boolean m_start_sliding = false;
    /**
     * False from the start of a scroll animation until it ends.
     */
    private volatile boolean m_can_move = true;
    private float m_pixels_density;
}
