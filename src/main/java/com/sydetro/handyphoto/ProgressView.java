/*
 * Draws a circular progress ring with a whole-number percentage, a smaller percent sign and up to
 * two centred caption lines, animating the shown value toward a target instead of jumping to it.
 * setProgress sets the target and a speed. Each onDraw calls getProgress, which steps the shown
 * value by speed times elapsed time, adjusts the speed toward the target and calls postInvalidate,
 * so the view keeps redrawing. Target, speed and shown value are read and written by synchronized
 * methods.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

public class ProgressView extends RelativeLayout {

	/**
	 * Callbacks for one animation run: onStart comes from setProgress with the minimum value, and
	 * onFinish comes at most once per run, after the shown value exceeds the maximum.
	 */
	public interface OnProgressListener {
		public void onStart();
		public void onFinish();
	}
	
	/**
	 * Holds a string, its paint, a baseline position and cached bounds; getWidth and getHeight
	 * return the last measurement, which the public setters refresh.
	 */
	public static class DrawableText {
		private String m_text;
		private Paint m_paint;
		private Rect m_text_bounds;
		private int m_position_x;
		private int m_position_y;
		private boolean m_monospaced;
		
		public DrawableText(String text, Paint paint, boolean monospaced) {
			// Text and paint are stored unmeasured and then measured once, because calcTextBounds
			// reads both.
			setText(text, false);
			setPaint(paint, false);
			calcTextBounds(monospaced);
			m_position_x = 0;
			m_position_y = 0;
			m_monospaced = monospaced;
		}
		
		public String getText() { return m_text; }
		
		/**
		 * Monospaced items are measured again only when the length changes, since their measured
		 * size depends only on length; other items on every change. Null becomes "".
		 */
		private void setText(String text, boolean recalculate_bounds) {
			if(text == null) text = "";
			int old_length = (m_text == null) ? 0 : m_text.length();
			m_text = text;
			if(m_monospaced && m_text.length() - old_length == 0) {
				return;
			}
			if(recalculate_bounds) {
				calcTextBounds(m_monospaced);
			}
		}

		private void setPaint(Paint paint, boolean recalculate_bounds) {
			if(paint == null) {
				// A null paint becomes a default Paint, so measuring and drawing always have one.
				paint = new Paint();
			}
			m_paint = paint;
			if(recalculate_bounds) {
				calcTextBounds(m_monospaced);
			}
		}
		
		public void setText(String text) {
			setText(text, true);
		}

		public void setPaint(Paint paint) {
			setPaint(paint, true);
		}

		public Paint getPaint() { return m_paint; }
		
		private void calcTextBounds(boolean monospaced) {
			if(m_text_bounds == null) {
				m_text_bounds = new Rect();
			}
			// A monospaced item measures the first length characters of a run of '0' digits
			// instead of its own text, so "7" and "9" report the same width; other items measure
			// their own text.
			m_paint.getTextBounds(monospaced ? "0000000000000000000000000000000000000" : m_text, 0, m_text.length(), m_text_bounds);
		}

		public void setPositionX(int x) { m_position_x = x; }
		public void setPositionY(int y) { m_position_y = y; }
		public int getPositionX() { return m_position_x; }
		public int getPositionY() { return m_position_y; }
		public int getWidth() { return m_text_bounds.width(); }
		public int getHeight() { return m_text_bounds.height(); }
		
		public void draw(Canvas c) {
			// The position is the left end of the baseline, as Canvas.drawText uses it.
			c.drawText(m_text, m_position_x, m_position_y, m_paint);
		}
	}
	
	private int m_width;
	private int m_height;
	private Paint m_progress_fg_paint;
	private Paint m_progress_bg_paint;
	private DrawableText m_progress_caption;
	private DrawableText m_percent_sign_caption;
	private DrawableText m_resolution_caption_1;
	private DrawableText m_resolution_caption_2;
	
	/**
	 * Raw pixels above each resolution line; unlike m_percent_sign_left_margin, it is not
	 * converted from dp.
	 */
	private int m_resolution_text_top_margin;
	private int m_percent_sign_left_margin;
	
	private OnProgressListener m_progress_listener;
	/**
	 * Set once onFinish has been sent, so it fires once per run; onProgressAnimationStart clears
	 * it.
	 */
	private boolean m_progress_animation_finished;
	// An arc drawing parameters start
	private RectF m_oval;
	private int m_progress_circle_diameter;
	private int m_progress_circle_shift;
	private int m_progress_line_width;
	/**
	 * drawArc measures angles clockwise from 3 o'clock, so -90 makes the ring fill from 12
	 * o'clock.
	 */
	private float m_start_angle;
	// An arc drawing parameters end
	
	private float m_real_progress;
	/**
	 * The animated value that is drawn; it chases m_real_progress, the clamped target, and may run
	 * past the bounds.
	 */
	private float m_current_progress;
	private float m_progress_min_value;
	private float m_progress_max_value;
	
	/**
	 * Set only by setProgress with the minimum value, and getProgress times each step from
	 * m_last_call, so a run should begin with that call.
	 */
	private long m_anim_start;
	private long m_last_call;
	/**
	 * Progress units per second.
	 */
	private float m_animation_speed;
	private boolean m_accelerate_to_max_progress;
	/**
	 * Speed is multiplied by 1.001 to 1.01 per frame when accelerating and divided by 1.001 to 1.5
	 * when decelerating, scaled by distance from the target.
	 */
	private float min_acceleration_coefficient = 1.001f;
	private float max_acceleration_coefficient = 1.01f;
	private float min_deceleration_coefficient = 1.001f;
	private float max_deceleration_coefficient = 1.5f;
	
	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	public void init(AttributeSet attrs) {
		Context context = getContext();
		Resources res = context.getResources();

		m_progress_circle_diameter = Math.round(res.getDimension(R.dimen.progress_circle_diameter));
		m_progress_line_width = Math.round(res.getDimension(R.dimen.progress_line_width));
		m_resolution_text_top_margin = 5;
		// 5 dp in pixels, for example 10 px at density 2.
		m_percent_sign_left_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		
		int progress_text_size = Math.round(res.getDimension(R.dimen.progress_text_size));
		int resolution_text_size = Math.round(res.getDimension(R.dimen.progress_resolution_text_size));
		int progress_color_bg = res.getColor(R.color.progress_color_background);
		int progress_color_fg = res.getColor(R.color.progress_color_foreground);
		
		m_oval = new RectF();
		// The oval sits at the origin; onDraw shifts the canvas to place it.
		m_oval.set(0, 0, m_progress_circle_diameter, m_progress_circle_diameter);
		
		m_progress_fg_paint = new Paint();
		m_progress_fg_paint.setAntiAlias(true);
		m_progress_fg_paint.setColor(progress_color_fg);
		m_progress_fg_paint.setStyle(Paint.Style.STROKE);
		m_progress_fg_paint.setStrokeWidth(m_progress_line_width);
		
		m_progress_bg_paint = new Paint();
		m_progress_bg_paint.setAntiAlias(true);
		m_progress_bg_paint.setColor(progress_color_bg);
		m_progress_bg_paint.setStyle(Paint.Style.STROKE);
		m_progress_bg_paint.setStrokeWidth(m_progress_line_width);
		
		// Progress textual captions
		Paint caption_paint = new Paint();
		caption_paint.setAntiAlias(true);
		caption_paint.setColor(Color.WHITE);
		caption_paint.setStyle(Paint.Style.FILL);
		caption_paint.setTextSize(progress_text_size);

		Paint caption_paint_percent = new Paint();
		// Paint.set copies the attributes, so the percent and resolution paints start equal to
		// caption_paint but change independently of it.
		caption_paint_percent.set(caption_paint);
		caption_paint_percent.setTextSize(progress_text_size / 2);

		Paint caption_paint_resolution = new Paint();
		caption_paint_resolution.set(caption_paint);
		caption_paint_resolution.setTextSize(resolution_text_size);
		
		m_progress_caption = new DrawableText(String.valueOf(0), caption_paint, true);
		m_percent_sign_caption = new DrawableText("%", caption_paint_percent, true);
		m_resolution_caption_1 = new DrawableText("", caption_paint_resolution, false);
		m_resolution_caption_2 = new DrawableText("", caption_paint_resolution, false);
		
		m_start_angle = -90.0f;

		m_real_progress = 0.0f;
		m_progress_min_value = 0;
		m_progress_max_value = 100.0f;
		
		m_progress_listener = null;
		m_progress_animation_finished = false;
		m_accelerate_to_max_progress = false;
	}
	
	public synchronized void setPercentCaptionTypeFace(Typeface tf) {
		setTypeFace(m_progress_caption, tf);
		setTypeFace(m_percent_sign_caption, tf);
	}
	
	public synchronized void setTypeFace(Typeface tf) {
		// Both resolution lines hold the same Paint object, so the second call remeasures with the
		// typeface the first call already set.
		setTypeFace(m_resolution_caption_1, tf);
		setTypeFace(m_resolution_caption_2, tf);
	}

	/**
	 * Changes the typeface on the item's own Paint in place, then passes the Paint back through
	 * setPaint so the bounds are remeasured.
	 */
	private void setTypeFace(DrawableText text, Typeface tf) {
		Paint paint = text.getPaint();
		paint.setTypeface(tf);
		text.setPaint(paint);
	}
	
	public synchronized void setOnProgressListener(OnProgressListener progress_listener) {
		m_progress_listener = progress_listener;
	}
	
	public synchronized OnProgressListener getOnProgressListener() {
		return m_progress_listener;
	}
	
	private void onProgressAnimationStart() {
		m_progress_animation_finished = false;
		m_accelerate_to_max_progress = false;
		if(m_progress_listener != null) 
			m_progress_listener.onStart();
	}
	
	private void onProgressAnimationFinish() {
		if(m_progress_listener != null) {
			if(!m_progress_animation_finished) {
				m_progress_listener.onFinish();
			}
			m_progress_animation_finished = true;
		}
	}
	
	/**
	 * Uses >=, while getProgress sends onFinish only once the value is strictly above the maximum.
	 */
	public synchronized boolean isProgressAnimationFinished() {
		return m_current_progress >= m_progress_max_value;
	}
	
	/**
	 * Treats 100 as a full turn: 25 gives 90 degrees.
	 */
	private synchronized float getSweep(float progress) {
		return progress / 100 * 360;
	}
	
	public synchronized void setProgress(float progress) {
		long current_time = System.currentTimeMillis();
		// Clamps the target, so 130 becomes 100 and -5 becomes 0; the comparisons below use the
		// unclamped value.
		m_real_progress = Math.max(Math.min(progress, m_progress_max_value), m_progress_min_value);
		if(progress == m_progress_min_value) {
			// Redraw starting from beginning
			m_anim_start = current_time;
			m_last_call = current_time;
			m_current_progress = m_progress_min_value;
			onProgressAnimationStart();
		} else if(progress == m_progress_max_value) {
			m_animation_speed = 0.0f;
		}
		
		float dt = (current_time - m_anim_start) / 1000.0f;
		// Average rate since the run started: a target of 40 set 2 s after the restart gives 20
		// units per second; within the first 10 ms the speed is 0.01.
		m_animation_speed = (dt > 0.01f) ? m_real_progress / dt : 0.01f;
		SystemOperations.d("#set progress = " + progress + " dt = " + dt + " speed = " + m_animation_speed);
    	// invalidate and requestLayout run through post, on the view's UI thread.
    	post(new Runnable() {
    	    public void run() {
    	    	ProgressView.this.invalidate();
    	    	ProgressView.this.requestLayout();
    	    }
    	});
	}
	
	/**
	 * getProgress doubles the speed on every frame while this flag stays set, until setProgress
	 * restarts at the minimum.
	 */
	public synchronized void accelerateToMaxProgressValue() {
		m_accelerate_to_max_progress = true;				
		m_animation_speed = Math.max(m_animation_speed, 1.0f);
		m_real_progress = m_progress_max_value;
	}

	public float getProgress() {
		return getProgress(System.currentTimeMillis());
	}
	
	private synchronized float getProgress(long current_time) {
		// At least 1 ms, so two calls in the same millisecond still advance the value.
		float dt = Math.max((current_time - m_last_call) / 1000.0f, 0.001f);
		m_last_call = current_time;
		postInvalidate();
		
		if(m_current_progress > m_progress_max_value) {
			onProgressAnimationFinish();
			return m_progress_max_value;
		}
		// Slows when the next step would reach one unit past the target and speeds up when it
		// would fall short; between those two cases the speed is kept.
		if(m_current_progress + m_animation_speed * dt >= m_real_progress + 1.0f) {
			m_animation_speed /= getDecelerationCoefficient(m_current_progress, m_real_progress);
		} else if(m_current_progress + m_animation_speed * dt < m_real_progress) {
			m_animation_speed *= getAccelerationCoefficient(m_current_progress, m_real_progress);
		}
		
		if(m_accelerate_to_max_progress) {
			m_animation_speed *= 2.0f;
		}
		m_current_progress += m_animation_speed * dt;
		// Only the returned value is clamped.
		return Math.max(Math.min(m_current_progress, m_progress_max_value), m_progress_min_value);
	}
	
	private float getAccelerationCoefficient(float current_progress, float real_progress) {
		// Larger when farther from the target: target 50 and value 0 give 1.01, and value 25 gives
		// 1.0055.
		return min_acceleration_coefficient + (max_acceleration_coefficient - min_acceleration_coefficient)/(real_progress) * (real_progress - current_progress);
	}

	private float getDecelerationCoefficient(float current_progress, float real_progress) {
		// With the maximum as target, the smallest divisor is used; otherwise target 50 and value
		// 51 give 1.001 + 1.499/50 ≈ 1.031.
		if(real_progress == m_progress_max_value) {
			return min_deceleration_coefficient;
		} else {
			return min_deceleration_coefficient + (max_deceleration_coefficient - min_deceleration_coefficient)/(m_progress_max_value - real_progress) * (current_progress - real_progress);		
		}
	}
	
	public void setResolution(int width, int height, String format) {
		// The format receives width and then height, so "%d x %d" gives "640 x 480".
		m_resolution_caption_1.setText(String.format(format, width, height));
		m_resolution_caption_2.setText("");
	}
	
	public boolean setResolution(int text_formatted_resId) {
		try {
			String resolution_text = getContext().getResources().getString(text_formatted_resId);
			// Only the first newline splits the text: "A\nB\nC" gives "A" and "B\nC".
			int first_delimiter_index = resolution_text.indexOf('\n');
			if(first_delimiter_index > - 1) {
				m_resolution_caption_1.setText(resolution_text.substring(0, first_delimiter_index));
				m_resolution_caption_2.setText(resolution_text.substring(first_delimiter_index + 1));
			} else {
				m_resolution_caption_1.setText(resolution_text);
				m_resolution_caption_2.setText("");
			}
		} catch(Exception e) {
			// Any failure, such as an unknown resource id, clears both lines and returns false.
			m_resolution_caption_1.setText("");
			m_resolution_caption_2.setText("");
			return false;
		}
		return true;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		m_width = getMeasuredWidth();
		m_height = getMeasuredHeight();
		// Width 300 and diameter 200 give 50; the same shift is applied to x and y, so the ring is
		// centred horizontally and sits 50 px from the top.
		m_progress_circle_shift = (m_width - m_progress_circle_diameter)/2;
	}
	
    @Override
    protected void onDraw(Canvas canvas) {

    	float current_progress = getProgress(System.currentTimeMillis());
    	canvas.translate(m_progress_circle_shift, m_progress_circle_shift);
    	canvas.drawArc(m_oval, 0.0f, 360.0f, false, m_progress_bg_paint);
		canvas.drawArc(m_oval, m_start_angle, getSweep(current_progress), false, m_progress_fg_paint);
    	canvas.translate(-m_progress_circle_shift, -m_progress_circle_shift);
    	
    	// Truncated, so 99.9 shows as 99; positions are recomputed afterwards because the width
    	// changes with the digit count.
    	m_progress_caption.setText(String.valueOf((int) current_progress));
    	
    	calculateElementsPositions();
    	
		m_progress_caption.draw(canvas);
		m_percent_sign_caption.draw(canvas);
		m_resolution_caption_1.draw(canvas);
		m_resolution_caption_2.draw(canvas);
    	
    	super.onDraw(canvas);
    }
    
	private void calculateElementsPositions() {
		int center_x = m_width / 2;
		int center_y = m_height / 2;
		
		int progress_caption_width = m_progress_caption.getWidth();
		int progress_caption_height = m_progress_caption.getHeight();
		// The number starts this far left of centre and the sign this far right, leaving exactly
		// the margin between them: width 60 and margin 10 put the number at cx-35 to cx+25 and the
		// sign at cx+35.
		int progress_text_block_start = (progress_caption_width + m_percent_sign_left_margin) / 2;
		
		int progress_position_x = center_x - progress_text_block_start;
		int progress_position_y = center_y;
		m_progress_caption.setPositionX(progress_position_x);
		m_progress_caption.setPositionY(progress_position_y);
		
		int percent_sign_position_x = center_x + progress_text_block_start;
		// Lifting the baseline by the height difference lines up the top of the smaller sign with
		// the top of the number, whose baseline is at center_y.
		int percent_sign_position_y = center_y - progress_caption_height + m_percent_sign_caption.getHeight();
		m_percent_sign_caption.setPositionX(percent_sign_position_x);
		m_percent_sign_caption.setPositionY(percent_sign_position_y);

		// Each line is centred on its own width, and the second line sits its predecessor's height
		// plus the margin lower.
		int resolution_caption_position_y = center_y + progress_caption_height + m_resolution_text_top_margin;
		m_resolution_caption_1.setPositionX(center_x - m_resolution_caption_1.getWidth() / 2);
		m_resolution_caption_1.setPositionY(resolution_caption_position_y);
		m_resolution_caption_2.setPositionX(center_x - m_resolution_caption_2.getWidth() / 2);
		m_resolution_caption_2.setPositionY(resolution_caption_position_y + m_resolution_caption_1.getHeight() + m_resolution_text_top_margin);
	}
	
}
