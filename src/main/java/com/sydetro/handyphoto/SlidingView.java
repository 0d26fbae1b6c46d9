/*
 * Shows a list of item views that the user can drag and fling, vertically or horizontally, and can
 * slide into or out of view with an animation. Items live in an inner LinearLayout that is
 * positioned by hand on every draw from a committed offset (m_top or m_left) plus the live drag
 * offset (m_dy or m_dx). onTouch records drags, onTouchMove damps them at the edges, and onTouchUp
 * commits the drag and starts either a fling or a snap-back TAnimation. Each TAnimation moves the
 * offset fields frame by frame instead of transforming the container. The show and hide calls set
 * flags that the next onMeasure turns into an animation, once sizes are known; setItemSize must be
 * called first, because list length is item count times item size.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Receives touches both for itself and for every item added through addView, so a drag that starts
 * on an item still scrolls the list.
 */
public class SlidingView extends FrameLayout implements android.view.View.OnTouchListener
{
    public SlidingView(Context context) {
        super(context);
        init(context);
    }

    public SlidingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Copies the requested size into m_width and m_height, which may be the negative MATCH_PARENT
     * or WRAP_CONTENT constants until the next onMeasure replaces them with measured pixels.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        
        m_width = params.width;
        m_height = params.height;        
    }
    
    /**
     * Selects which pair of fields (m_top/m_dy or m_left/m_dx) scrolling, drawing and animations
     * read.
     */
    private int m_orientation = VERTICAL;
    private LinearLayout m_container = null;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    /**
     * Only one click listener is kept. Each call to addOnClickListener replaces it.
     */
    OnClickListener m_on_click_listener = null;
    /**
     * Committed offset of the container's top edge, in pixels, relative to this view; 0 puts the
     * first item at the top, and negative values scroll the list up.
     */
    private  int m_top;
    private  int m_left;
    /**
     * List length along the scroll axis, set in onMeasure from item count times item size, not
     * from the container's own measurement.
     */
    private  int m_list_width;
    private  int m_list_height;
    private  int m_item_width;
    private  int m_item_height;  
    /**
     * Size of this view, which is the window the list scrolls inside.
     */
    private  int m_width;
    private  int m_height;
    /**
     * Raw screen coordinates of the last ACTION_DOWN; drag offsets and tap distance are measured
     * from this point.
     */
    private  float m_x;
    private  float m_y;
    /**
     * Live drag offset not yet added to m_top or m_left; onTouchUp adds it, and animations reset
     * it to 0.
     */
    private  float m_dx;
    private  float m_dy;
    /**
     * When false, onDraw and scrollToSelectedItem ignore m_dx and m_dy; it is cleared once a
     * release commits the drag, and set again on the next press.
     */
    private boolean m_add_shift = true;
    private View m_pressed_view;
    private View m_highlighted_view;
    public interface OnStateChangedListener {
        void onExpand(View view);
        void onCollapse(View view);
    }
    private OnStateChangedListener m_state_listener;
    /**
     * True between press and release; a running TAnimation checks it and freezes as soon as a new
     * press begins.
     */
    private boolean m_finger_pressed = false;
    private long m_finger_pressed_time = 0;
    /**
     * Share of an overscroll that onTouchMove removes; with 0.6, only 40% of a pull past an edge
     * is shown.
     */
    private float KResistance = 0.6f;
    /**
     * Snap-back animation length in milliseconds, also the default for showing and hiding.
     */
    private long m_default_duration = 300;
    /**
     * Set when a fling target was clamped just past an edge, so that a snap-back runs after the
     * fling ends.
     */
    private boolean m_correct_after_scroll = false;
    
    /**
     * Builds the inner container that holds all items and resets every offset and size to 0, so
     * drawing lays the container out at the origin until the first measure pass.
     */
    private void init(Context context) 
    {
        setOnTouchListener(this);
        
        m_orientation = VERTICAL;
        m_container = new LinearLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        m_container.setLayoutParams(params);
        m_container.setOrientation( m_orientation );
        
        // addView is overridden below; passing the container itself routes this call to
        // FrameLayout, so the container becomes this view's only direct child.
        addView(m_container);
        
        // Gives the view a background when it has none.
        if(getBackground() == null)
            setBackgroundColor(Color.TRANSPARENT);
        
        m_x = 0;
        m_y = 0;
        m_dx = 0;
        m_dy = 0;        
        m_top = 0;
        m_left = 0;        
        m_list_width = 0;
        m_list_height = 0;
        m_item_width = 0;
        m_item_height = 0;
        m_width = 0;
        m_height = 0;  
        
        m_pressed_view = null;
        m_highlighted_view = null;
    }
    
    /**
     * Changes the scroll axis of the view and the item layout together; any offsets already stored
     * for the other axis are kept.
     */
    public void setOrientation( int orientation )
    {
        m_orientation = orientation;
        m_container.setOrientation( m_orientation );
    }
    
    public void setStateListener( OnStateChangedListener listener )
    {
        m_state_listener = listener;
    }
    
    /**
     * Moves m_top or m_left so the highlighted item fits within the view's size. Example:
     * item 50, index 4, height 200, top 0: 250 exceeds 200, so m_top becomes -50.
     */
    public void scrollToSelectedItem()
    {
        if(m_highlighted_view == null)
            return;
        
        int index = m_container.indexOfChild(m_highlighted_view);
        
        if( m_orientation == VERTICAL )
        {
            // Current on-screen top of the list, including a drag in progress unless that drag has
            // already been committed.
            int	pos =	(int)(	m_top + (m_add_shift?m_dy:0));
                           
            if( pos  + m_item_height * (index+1) > m_height )
            {		
                pos =	m_height - m_item_height * (index+1);
                m_top = pos;
                m_dy = 0;
            }
            else if(pos + m_item_height * index < 0)
            {
                pos =	- m_item_height * index;
                m_top = pos;
                m_dy = 0;
            }    
        }
        else
        {
            // Same check along the horizontal axis, using m_left, m_dx and item width.
            int	pos =	(int)(	m_left + (m_add_shift?m_dx:0));
                           
            if( pos  + m_item_width * (index+1) > m_width)
            {		
                pos =	m_width - (index+1)*m_item_width;
                m_left = pos;
                m_dx = 0;
            }
            else if(pos + m_item_width * index < 0)
            {
                pos =	- (index)*m_item_width;
                m_left = pos;
                m_dx = 0;
            }          
        }
        if(m_finger_pressed) //finish the current touch as if the finger was released
        {
            m_finger_pressed = false;
            // Turns the stored press time into the elapsed time, matching what onTouch does on
            // release, before the forced fling at speed 100.
            m_finger_pressed_time = SystemClock.uptimeMillis() - m_finger_pressed_time;        
            onTouchUp(100.f, m_finger_pressed_time);
        }
        else
            //apply scrolling with animation
            correctPosition();

        invalidate();                
    }
    
    public int getOrientation() {
        return m_orientation;
    }
    
    /**
     * Puts every item into the inner container and makes this view its touch listener, so items
     * scroll the list and can be tapped.
     */
    public void addView( View view )
    {   
        if(view == m_container)
            super.addView(m_container);
        else
        {
            m_container.addView(view);        
            view.setOnTouchListener(this);
        }
    }
    
    /**
     * Removes only the items; the inner container stays attached as this view's child.
     */
    public void removeAllViews()
    {
        m_container.removeAllViews();                 
    }
    
    public int getChildViewCount()
    {
        if(m_container != null)
            return m_container.getChildCount();
        return 0;
    }
    
    public View getChildView(int index)
    {
        if(m_container != null)
        {
            return m_container.getChildAt(index);
        }
        return null;
    }
    
    public int indexOfChild(View view)
    {
        if(m_container != null)
        {
            return m_container.indexOfChild(view);
        }
        return -1;
    }
    
    public void addOnClickListener( OnClickListener listener )
    {
        m_on_click_listener = listener;
    }
    
    /**
     * Sets the item size used for list length, edge limits and scrolling to an item; it must match
     * the real item size, or those computations are off.
     */
    public void setItemSize( int width, int height )
    {
        m_item_width = width;
        m_item_height = height;
    }
    
        @Override
        protected void onDraw(Canvas canvas)
        {                
            // Sets the highlighted item's pressed state again on every draw, so the highlight
            // stays visible for as long as m_highlighted_view is set.
            if(m_highlighted_view != null)
            {
                m_highlighted_view.setPressed(true);
            }
            
            super.onDraw(canvas);

            if(m_container == null)
                return;
            
            // Lays out the container by hand from the offset fields on each draw; this is how
            // drags and animations actually move the list. Example: m_top -100 with a live m_dy of
            // 30 puts the container's top at y = -70.
            if( m_orientation == VERTICAL )
            {
                int	X =	0;
                int	Y =	(int)(	m_top + (m_add_shift?m_dy:0));
               
                int	R =	m_width;
                int B =	(int)(	m_top +  m_list_height + (m_add_shift?m_dy:0));
                
                m_container.layout(X, Y, R, B);
            }
            else
            {
                int	X =	(int)(	m_left + (m_add_shift?m_dx:0));
                int	Y =	0;
               
                int	R =	(int)(	m_left + m_list_width + (m_add_shift?m_dx:0));
                int B =	m_list_height;
                
                m_container.layout(X, Y, R, B);
            }
        }
        
        /**
         * After the normal measure pass, records the view and list sizes, then starts any show or
         * hide animation requested since the last pass, because both need those sizes.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            
            m_width = getMeasuredWidth();
            m_height = getMeasuredHeight();
            
            m_list_width = m_container.getMeasuredWidth();
            m_list_height = m_container.getMeasuredHeight();
            
            if(m_orientation == VERTICAL)
            {
                // Along the scroll axis, list length comes from item count, so an item of a
                // different size throws off the edge limits.
                m_list_height = m_container.getChildCount() * m_item_height;
            }
            else
            {
                m_list_width = m_container.getChildCount() * m_item_width;            
            }
            
            // Starts the list fully above the view (one pixel of it at the top edge) with m_dy of
            // -m_height; the TAnimation built in correctPosition turns that into a downward slide
            // of m_height. m_scroll_to_selected_item is cleared only after the animation is
            // constructed, so only the show animation brings the highlighted item into view.
            if(m_show_with_animation)
            {
                m_top = -m_list_height + 1;
                m_dy = -m_height;
                m_visibility_to_apply = View.VISIBLE;
                setVisibility(m_visibility_to_apply);                                                    
                correctPosition(m_duration);
                m_scroll_to_selected_item = false;
                m_show_with_animation = false;
            }
            
            // Sets m_dy so the snap animation's distance, -m_dy, moves the list's bottom edge to y
            // = 0, sliding it up out of view; INVISIBLE is applied when the animation ends.
            if(m_hide_with_animation)
            {
                m_dy = m_top + m_list_height;                                
                m_visibility_to_apply = View.INVISIBLE;
                correctPosition(m_duration);
                m_hide_with_animation = false;
            }            
        }

        /**
         * Sets the pressed state on a view and all its descendants, skipping this view and the
         * container, so that a whole item, children included, looks highlighted or plain.
         */
        private void changeViewState( View _view, boolean state )
        {            
            if( _view != this && _view != m_container )
            {
                if( (_view instanceof ViewGroup) )
                {
                    ViewGroup parent = (ViewGroup)_view;
                    for(int i = 0; i < parent.getChildCount(); ++i)
                    {
                        View view = parent.getChildAt(i);
                        view.setPressed(state);
                        changeViewState(view, state);
                    }
                }                
                _view.setPressed(state);
            }
        }
        
        public View getHighlightedItem()
        {
            return m_highlighted_view;
        }

        /**
         * Ignores an index outside 0 to child count minus 1.
         */
        public void deselectAllExceptOne( int index )
        {
            if( index < 0 || index > this.m_container.getChildCount() - 1 )
                return;
            
            deselectAllExceptOne(m_container.getChildAt(index));
        }
        
        /**
         * Clears the pressed state of every sibling of the given view, then presses that view and
         * records it as the highlighted item; a null view changes nothing.
         */
        public void deselectAllExceptOne(View view)
        {
            if(view == null)
                return;
            
            ViewParent parent = view.getParent();
            if( parent instanceof ViewGroup )
            {
                ViewGroup group = (ViewGroup)parent;
                for(int i = 0; i < group.getChildCount(); ++i)
                {
                    View _view = group.getChildAt(i);
                    changeViewState(_view, false);                                                             
                }
            }
            
            changeViewState(view, true);

            m_highlighted_view = view;            
        }
        
        //Animation Area*********************************************
        private class TAnimation extends TranslateAnimation
        {
            /**
             * m_start_top and m_start_left hold the offset at construction; each frame sets the
             * offset to that start plus a share of m_distance, so the animation never moves the
             * container's matrix.
             */
            private int m_start_top = 0;
            private int m_start_left = 0;
            private float m_distance = 0;
            private boolean m_fading = false;
            private boolean m_stop_animation = false;
            
            /**
             * Builds a snap-back move. By default it undoes the pending drag (distance -m_dy).
             * When the list is longer than the view, it instead removes a gap at the top (top > 0
             * gives distance -m_top) or at the bottom (the list's bottom edge is pulled down to
             * the view's bottom edge).
             */
            public TAnimation()
            {
                super(0, 0, 0, 0);        
                
                if( m_orientation == VERTICAL )
                {
                    m_start_top = m_top;
                    m_distance = -m_dy;
                    m_dy = 0;
                    
                    if(m_list_height > m_height)
                    {
                        if(m_top > 0)
                            m_distance = - m_top;

                        if(m_top + m_list_height < m_height)
                            m_distance = m_height - (m_top + m_list_height);

                        // Only the show animation gets here; the distance is widened so the
                        // highlighted item ends inside the view. Example: height 300, item 50,
                        // index 7, top 0, distance 0: pos 350, R 400, so distance becomes -100.
                        if(m_scroll_to_selected_item)
                        {
                            int index = m_container.indexOfChild(m_highlighted_view);
                            int	pos =	(int)(	m_top + m_distance + m_item_height * index);
                           
                            int	R =	pos + m_item_height;
                               
                            if( pos < 0)
                            {		
                                m_distance += -pos;
                            }
                            else if( R > m_height)
                            {
                                m_distance += -(R - m_height);
                            }    
                        }
                    }
                }
                else
                {
                    // The horizontal branch does not reset m_dx here; applyTransformation resets
                    // it on the first frame.
                    m_start_left = m_left;
                    m_distance = -m_dx;

                    if(m_list_width > m_width)
                    {
                        if(m_left > 0)
                            m_distance = - m_left;

                        if(m_left + m_list_width < m_width)
                            m_distance = m_width - (m_left + m_list_width);
                    }
                }            
                
                m_stop_animation = false;
            }

            /**
             * Builds a fling that moves the offset by the given number of pixels; m_fading makes
             * it the only kind that can stop early at its target and hand over to a snap-back.
             */
            public TAnimation(int distance, float speed)
            {
                super(0, 0, 0, 0);        
                
                if( m_orientation == VERTICAL )
                {
                    m_start_top = m_top;               
                }
                else
                {
                    m_start_left = m_left;
                }            
                m_distance = distance;
                m_fading = true;
                m_stop_animation = false;
            }
            
            /**
             * Writes the new offset into the outer view's fields each frame and leaves the
             * Transformation unchanged; the container moves on the next onDraw layout.
             */
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                // A new press freezes the animation where it is and suppresses any later
                // snap-back, so the finger takes over from the current position.
                if(m_finger_pressed)
                    m_stop_animation = true;
                
                if(m_stop_animation)
                {
                    return;
                }
                
                float distance;
                
                if(m_fading)
                {
                    distance = m_distance * interpolatedTime;                
                    // On reaching the clamped target of a fling, stops at exactly that distance
                    // and clears m_correct_after_scroll, so the end listener in runScrollAnimation
                    // does not start a second snap-back on top of the one below.
                    if(Math.abs(distance) >= Math.abs(m_distance) && m_correct_after_scroll)
                    {
                        m_stop_animation = true;                                    
                        if(distance < 0)
                            distance = -Math.abs(m_distance);
                        else
                            distance = Math.abs(m_distance);
                        m_correct_after_scroll = false;
                    }
                }
                else
                {
                    // Treats a near-zero move as none, so a snap with nothing to correct leaves
                    // the offset at its start.
                    if(Math.abs(m_distance) < 0.001)
                        distance = 0;
                    else
                        distance = m_distance * interpolatedTime;
                }    
                
                if( m_orientation == VERTICAL )
                {
                    m_top = (int)(m_start_top + distance);
                    m_dy = 0;
                }
                else
                {
                
                    m_left = (int)(m_start_left + distance);
                    m_dx = 0;
                }
                
                // Reached only when a fling hit its clamped target; this snap-back carries the
                // list from the quarter-item overshoot back to the edge.
                if(m_stop_animation)
                {
                    correctPosition(300);
                }                
            }             
        }
        
        /**
         * Raw screen coordinates are used so press and release compare correctly even when they
         * arrive through different item views.
         */
        @Override
        public boolean onTouch(View v, MotionEvent me) 
        { 
            final int action = me.getAction(); 
            final float current_value_x = me.getRawX();
            final float current_value_y = me.getRawY();
            
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    
                    m_finger_pressed = true;
                    m_add_shift = true;
                    // The release reads the same clock, so the difference is the time the finger
                    // was down.
                    m_finger_pressed_time = SystemClock.uptimeMillis();
                    m_pressed_view = v;                                
                    m_x = current_value_x;
                    m_y = current_value_y;                
                    break; 
                    
                case MotionEvent.ACTION_UP:
                    
                    m_finger_pressed = false;
                    // Uses the same clock as the press, so this is the hold time in milliseconds,
                    // and speed below is in pixels per millisecond along the scroll axis.
                    m_finger_pressed_time = SystemClock.uptimeMillis() - m_finger_pressed_time;
                    
                    float speed;
                    if(m_orientation == VERTICAL)
                        speed = (current_value_y - m_y)/(float)m_finger_pressed_time;
                    else
                        speed = (current_value_x - m_x)/(float)m_finger_pressed_time;
                    
                    double distance = Math.sqrt((m_x - current_value_x)*(m_x - current_value_x) + (m_y - current_value_y)*(m_y - current_value_y));
                    // A release within 20 pixels of the press point, on the same view that was
                    // pressed, counts as a tap; the highlight changes only when a click listener
                    // is set and the view is an item.
                    if(distance < 20)
                    {
                        if(m_pressed_view == v)
                        {
                            if(m_on_click_listener != null)
                            {
                                if(v != this && v != m_container)
                                {
                                    m_on_click_listener.onClick(v);                                                                                                    
                                    deselectAllExceptOne(v);
                                    m_highlighted_view = v;
                                }
                            }
                        }
                    }
                    
                    // Runs even after a tap, so a small drag in the tap is still committed and
                    // snapped.
                    onTouchUp(speed, m_finger_pressed_time);                    
                    
                    break;
                    
                case MotionEvent.ACTION_MOVE:
                    
                    // Offsets are always measured from the press point, not the previous move, so
                    // they are total drag distances.
                    m_dx = current_value_x - m_x;
                    m_dy = current_value_y - m_y; 
                    
                    onTouchMove(m_dx, m_dy);
                    
                    invalidate();
                    break;

                // Any other action, including cancel, is not consumed and changes no state.
                default:
                    return false;
            } 
            
            return true; 
        }   
        
        /**
         * Damps the drag offset at the edges. Example at the top: m_top 0, dy 100 gives pos 100,
         * so dy becomes 100 - 60 = 40.
         */
        private void onTouchMove( float dx, float dy )
        {
            m_dx = dx;
            m_dy = dy;
                    
            if( m_orientation == VERTICAL )
            {
                int	pos =	(int)(	m_top + m_dy );
                               
                // Farthest the list's top may be pulled down: one item's size, plus one pixel,
                // short of the view's far edge.
                int	R =	m_height - m_item_height - 1;
                               
                if( pos > 0 )
                {    
                	m_dy = m_dy - pos * KResistance;
                	pos =	(int)(	m_top + m_dy );
                }
                    
                // Caps the pull so the top lands exactly at R when m_top is negative; when m_top
                // is 0 or more, the top lands at m_top + R.
                if( pos > R )
                {		
                	m_dy = R;
                        
                	if(m_top < 0)
                		m_dy = m_dy - m_top;
                }
                        
                // List end inside the view: adds back 60% of the gap. Example: height 400, list
                // 600, top -200, dy -100 gives a gap of 100, so dy becomes -40.
                if( pos + m_list_height < m_height )
                {
                	m_dy = m_dy + (m_height - pos - m_list_height) * KResistance;
                	pos =	(int)(	m_top + m_dy );
                }
                
                // Keeps at least one item, plus one pixel, visible: the list's bottom is set to
                // m_item_height + 1.
                if( pos + m_list_height < m_item_height )
                {
                	m_dy = - m_list_height - m_top + m_item_height + 1;
                }
            }
            else
            {
                int	pos =	(int)(	m_left + m_dx );
                               
                int	R =	m_width - m_item_width - 1;
                               
                if( pos > 0 )
                {    
                    m_dx = m_dx - pos * KResistance;
                    pos =	(int)(	m_left + m_dx );
                }
                    
                if( pos > R )
                {		
                    m_dx = R;
                        
                    if(m_left < 0)
                        m_dx = m_dx - m_left;
                }
                        
                if( pos + m_list_width < m_width )
                {
                    m_dx = m_dx + (m_width - pos - m_list_width) * KResistance;
                    pos =	(int)(	m_left + m_dx );
                }
                
                if( pos + m_list_width < m_item_width )
                {
                    m_dx = - m_list_width - m_left + m_item_width + 1;
                }                
            }
        }
            
        /**
         * Adds the drag offset into the committed offset and chooses what follows: a fling only
         * when the list is longer than the view and overflows both edges, otherwise a snap-back.
         */
        private void onTouchUp(float speed, long finger_pressed_time)
        {           
            if(m_orientation == VERTICAL)
            {
                // m_dy stays nonzero here on purpose: for a list shorter than the view, the snap's
                // distance -m_dy slides the list back to where the drag began.
                m_top = (int)(m_top + m_dy);
                m_add_shift = false;
               
                if(m_list_height < m_height)
                {
                    correctPosition();
                }
                else
                {
                    // Both edges are outside the view, so there is no gap to correct; m_dy is
                    // cleared so that the fling starts from m_top alone.
                    if(m_top < 0 && (m_top + m_list_height) > m_height)
                    {
                        m_dy = 0;
                        runScrollAnimation(speed, finger_pressed_time);                    
                    }
                    else
                        correctPosition();
                }
            }
            else
            {
                m_left = (int)(m_left + m_dx);                
                m_add_shift = false;
                
                if(m_list_width < m_width)
                {
                    correctPosition();
                }
                else
                {
                    if(m_left < 0 && (m_left + m_list_width) > m_width)    
                    {   
                        m_dx = 0;
                        runScrollAnimation(speed, finger_pressed_time);
                    }
                    else
                        correctPosition();
                }
            }
       }        

        private void correctPosition()
        {
            correctPosition(m_default_duration);
        }
        
        /**
         * Starts a snap-back TAnimation on the container; on end it applies the pending visibility
         * and reports onExpand or onCollapse. This happens after every snap-back, not just show or
         * hide.
         */
        private void correctPosition(long duration)
        {
            TAnimation animation = new TAnimation();
            animation.setFillAfter(false);       
            animation.setDuration(duration);                
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {                    
                    if(getVisibility() != m_visibility_to_apply)
                        setVisibility(m_visibility_to_apply);
                    
                    if(m_state_listener != null)
                    {
                        if(m_visibility_to_apply == VISIBLE)
                            m_state_listener.onExpand(SlidingView.this);
                        else                            
                            m_state_listener.onCollapse(SlidingView.this);
                    }
                }
            }); 
            
            m_container.startAnimation(animation);
        }
    
        /**
         * Speeds under one pixel per millisecond do nothing further, leaving the committed offset
         * where the finger left it.
         */
        private void runScrollAnimation(float speed, long finger_pressed_time)
        {                    
            if(Math.abs(speed) < 1)
                return;
                
            int start = 0;
            if(m_orientation == VERTICAL )
            {
                start = (int)(m_top + m_dy);
            }
            else
            {            
                start = (int)(m_left + m_dx);
            }
                
            m_correct_after_scroll = false;
            
            // Fling length is (int)(time × speed) × (int)(|speed| / 2). Example: 200 ms at 3 px/ms
            // gives 600 × 1 = 600. Any |speed| under 2 makes the second factor 0, so the distance
            // is 0.
            int distance = (int)(finger_pressed_time * speed)*((int)(Math.abs(speed)/2));
            
            if(speed > 0)
            {
                // A forward fling past the start edge is cut so it ends m_item_height/4 past that
                // edge, with a snap-back queued afterwards.
                if(start + distance > 0)
                {
                    distance = distance + (-(start + distance) + m_item_height/4);                                
                    m_correct_after_scroll = true;
                }
            }
            else if(speed < 0)
            {
                int list_size;
                int list_to_drive_size;
                if( m_orientation == VERTICAL )
                {
                    list_size = m_list_height;
                    list_to_drive_size = m_height;
                }
                else
                {
                    list_size = m_list_width;
                    list_to_drive_size = m_width;
                }
       
                // A backward fling that would leave a gap at the far end is cut so the list's end
                // stops m_item_height/4 short of the view's end, with a snap-back queued.
                if(start + distance + list_size < list_to_drive_size)
                {
                    distance = distance + (list_to_drive_size - (start + distance + list_size) - m_item_height/4);                                          
                    m_correct_after_scroll = true;
                }
            }
                
            TAnimation animation = new TAnimation(distance, speed*6);
            animation.setFillAfter(false);  
            // Duration is distance over speed times 5; both have the same sign, so the value is
            // positive. Example: 600 px at 3 px/ms gives 1000 ms.
            animation.setDuration((long)(distance / speed * 5));                                                          
            animation.setInterpolator(new DecelerateInterpolator());

            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                // Snaps back only if the fling ended without already starting its own snap-back;
                // reaching the target inside applyTransformation clears the flag first.
                public void onAnimationEnd(Animation animation) {
                    if(m_correct_after_scroll)
                        correctPosition(m_duration);
                    
                    if(getVisibility() != m_visibility_to_apply)
                        setVisibility(m_visibility_to_apply);
                }
            }); 
        
            m_container.startAnimation(animation);
        }
        
        //Show and Hide
        private int m_visibility_to_apply = View.VISIBLE;        
        /**
         * Follows the last show or hide call, not the end of its animation.
         */
        private boolean m_is_opened = false;
        private boolean m_show_with_animation = false;
        private boolean m_scroll_to_selected_item = false;
        private boolean m_hide_with_animation = false;
        private long m_duration = 0;
        
        public void showItemsWithAnimation()
        {            
            showItemsWithAnimation(m_default_duration);
        }
        
        /**
         * Only sets flags and requests layout; the animation starts in the next onMeasure, once
         * sizes are known, and also brings the highlighted item into view.
         */
        public void showItemsWithAnimation(long duration)
        {            
            m_show_with_animation = true;
            m_scroll_to_selected_item = true;            
            m_duration = duration;
            invalidate();                    
            requestLayout();
            m_is_opened = true;
        }
        
        
        public void hideWithAnimation()
        {            
            hideWithAnimation(m_default_duration);
        }
        
        /**
         * Like the show call, this defers to the next onMeasure; the view becomes INVISIBLE only
         * when the snap animation ends.
         */
        public void hideWithAnimation(long duration)
        {            
            m_hide_with_animation = true;
            m_duration = duration;
            invalidate();                    
            requestLayout();
            m_is_opened = false;
        }
        
        public boolean isOpened()
        {
            return m_is_opened;
        }
}
