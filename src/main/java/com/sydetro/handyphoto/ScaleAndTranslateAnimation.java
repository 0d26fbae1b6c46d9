/*
 * Scales a view equally on both axes while moving it and changing its alpha, all interpolated
 * linearly by the same time fraction.
 */
package com.sydetro.handyphoto;

import android.graphics.PointF;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class ScaleAndTranslateAnimation extends ScaleAnimation {

	private float m_alpha_from;
	private float m_alpha_to;
	private float m_translate_from_x, m_translate_from_y;
	private float m_translate_to_x, m_translate_to_y;
	
	public ScaleAndTranslateAnimation(float scale_from, float scale_to, PointF translate_from, PointF translate_to, float alpha_from, float alpha_to) {
		super(scale_from, scale_to, scale_from, scale_to);
		m_translate_from_x = translate_from.x;
		m_translate_from_y = translate_from.y;
		m_translate_to_x = translate_to.x;
		m_translate_to_y = translate_to.y;
		m_alpha_from = alpha_from;
		m_alpha_to = alpha_to;
	}
	
	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		float d_alpha = (m_alpha_to - m_alpha_from) * interpolatedTime;
		// postTranslate applies after the scale that super sets, so offsets stay in unscaled
		// pixels; the total shift is from + (to − from) × t, so (0,0) to (100,40) at t = 0.5 gives
		// (50,20).
		t.getMatrix().postTranslate(m_translate_from_x, m_translate_from_y);
		t.setAlpha(m_alpha_from + d_alpha);
		float d_translate_x = (m_translate_to_x - m_translate_from_x) * interpolatedTime;
		float d_translate_y = (m_translate_to_y - m_translate_from_y) * interpolatedTime;
		t.getMatrix().postTranslate(d_translate_x, d_translate_y);
	}
}
