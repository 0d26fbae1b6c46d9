/*
 * Asks EGL for every config that can render OpenGL ES 2 with at least 4 bits per colour channel.
 * It then returns the first config, in EGL's order, whose red, green, blue and alpha sizes equal
 * the requested ones and whose depth and stencil reach the requested minimums.
 */
package com.sydetro.handyphoto.utils;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2 config with exactly the given colour sizes and at least the given depth and
 * stencil sizes.
 */
public class ConfigChooser implements GLSurfaceView.EGLConfigChooser
{
	/**
	 * The EGL bit for an OpenGL ES 2 renderable type, which EGL10 has no constant for.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private final int m_red, m_green, m_blue, m_alpha, m_depth, m_stencil;

	public ConfigChooser(int r, int g, int b, int a, int depth, int stencil)
	{
		m_red = r;
		m_green = g;
		m_blue = b;
		m_alpha = a;
		m_depth = depth;
		m_stencil = stencil;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		int[] spec = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
		int[] num = new int[1];
		// The first call only counts the matches, and the second fills an array of that size.
		egl.eglChooseConfig(display, spec, null, 0, num);
		if(num[0] <= 0)
			throw new IllegalArgumentException("No EGL config matches");
		EGLConfig[] configs = new EGLConfig[num[0]];
		egl.eglChooseConfig(display, spec, configs, num[0], num);

		for(EGLConfig config : configs)
		{
			if(value(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= m_depth
					&& value(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= m_stencil
					&& value(egl, display, config, EGL10.EGL_RED_SIZE) == m_red
					&& value(egl, display, config, EGL10.EGL_GREEN_SIZE) == m_green
					&& value(egl, display, config, EGL10.EGL_BLUE_SIZE) == m_blue
					&& value(egl, display, config, EGL10.EGL_ALPHA_SIZE) == m_alpha)
				return config;
		}
		// No exact match: the first config EGL offers.
		return configs[0];
	}

	private static int value(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute)
	{
		int[] value = new int[1];
		// An attribute EGL cannot report counts as 0. That fails a nonzero depth or stencil
		// minimum but matches a requested alpha of 0.
		return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
	}
}
