/*
 * Horizontal scroll view whose touch scrolling can be switched off, either from the scrollable XML
 * attribute or at runtime through setScrollable.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HScrollView extends HorizontalScrollView {

  /**
   * This constructor skips init, so m_scrollable keeps its default of true.
   */
  public HScrollView(Context ctx){
    super(ctx);
  }

  public HScrollView(Context ctx,AttributeSet attrs){
    super(ctx,attrs);
    init(attrs);
  }

  public HScrollView(Context ctx,AttributeSet attrs,int defStyle){
    super(ctx,attrs,defStyle);
    init(attrs);

  }

  private boolean m_scrollable = true;

  public void init(AttributeSet attrs){
    TypedArray a = getContext().obtainStyledAttributes(attrs,R.styleable.HScrollView);
    // first attribute of the HScrollView styleable
    m_scrollable = a.getBoolean(R.styleable.HScrollView_scrollable, true);
    a.recycle();
  }

  public void setScrollable(boolean enabled){
    this.m_scrollable = enabled;
  }

  public boolean getScrollable(){
    return m_scrollable;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev){
    switch (ev.getAction()){
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_UP:
        // When scrolling is off, down, move and up events return false without reaching
        // HorizontalScrollView, so the view does not scroll and the touch is left unconsumed.
        // Other actions, such as cancel, still reach the parent class.
        return (m_scrollable) ? super.onTouchEvent(ev) : m_scrollable;
    }
    return super.onTouchEvent(ev);
  }
}
