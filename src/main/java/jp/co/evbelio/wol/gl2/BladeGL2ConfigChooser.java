/*
 * Picks an EGL config for GLSurfaceView. chooseConfig asks EGL for every config that renders
 * OpenGL ES 2.0 with at least the requested depth and stencil. It scores each config by how far
 * its red, green, blue and alpha sizes are from the requested ones and keeps the closest, reading
 * one attribute per attrib call. When nothing qualifies it logs an error, notifies the optional
 * listener and returns null.
 */
package jp.co.evbelio.wol.gl2;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

import jp.co.tordalix.util.Trace;

/**
 * OpenGL ES 2.0 で描画できる config のうち、深度とステンシルが指定以上あり、色のビット数が
 * 指定に最も近いものを選ぶ。合うものがなければリスナに知らせて null を返す。
 */
public class BladeGL2ConfigChooser implements GLSurfaceView.EGLConfigChooser
{
	/** 使える config がないときの通知 */
	public interface IllegalConfigListener
	{
		public void onIllegalConfig();
	}

	/**
	 * EGL10 has no constant for the OpenGL ES 2.0 renderable-type bit, so it is declared here.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private final int mRed;
	private final int mGreen;
	private final int mBlue;
	private final int mAlpha;
	private final int mDepth;
	private final int mStencil;
	private final IllegalConfigListener mListener;

	public BladeGL2ConfigChooser(int r, int g, int b, int a, int depth, int stencil, IllegalConfigListener listener)
	{
		mRed = r;
		mGreen = g;
		mBlue = b;
		mAlpha = a;
		mDepth = depth;
		mStencil = stencil;
		mListener = listener;
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
	{
		int[] attribs = {
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_DEPTH_SIZE, mDepth,
				EGL10.EGL_STENCIL_SIZE, mStencil,
				EGL10.EGL_NONE };
		int[] num = new int[1];
		EGLConfig best = null;
		// The first call passes a null array only to learn the count in num[0]; the second call
		// fills an array of that size.
		if (egl.eglChooseConfig(display, attribs, null, 0, num) && num[0] > 0)
		{
			EGLConfig[] configs = new EGLConfig[num[0]];
			egl.eglChooseConfig(display, attribs, configs, num[0], num);
			int bestDistance = Integer.MAX_VALUE;
			for (EGLConfig config : configs)
			{
				// An attribute EGL fails to report reads as 0, so when a nonzero depth or stencil
				// is requested such a config is skipped.
				if (attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) < mDepth
						|| attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) < mStencil)
				{
					continue;
				}
				// Example: for a request of 8,8,8,8, a 5,6,5 config with no alpha scores 3+2+3+8 =
				// 16 and an 8,8,8 config with no alpha scores 8, so the latter wins. Ties keep the
				// earlier config because the comparison is strict.
				int distance = Math.abs(attrib(egl, display, config, EGL10.EGL_RED_SIZE) - mRed)
						+ Math.abs(attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) - mGreen)
						+ Math.abs(attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) - mBlue)
						+ Math.abs(attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) - mAlpha);
				if (distance < bestDistance)
				{
					bestDistance = distance;
					best = config;
				}
			}
		}
		if (best == null)
		{
			Trace.log(Log.ERROR, "no EGL config fits");
			if (mListener != null)
			{
				mListener.onIllegalConfig();
			}
		}
		return best;
	}

	private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute)
	{
		int[] value = new int[1];
		// A failed query gives 0 rather than an exception.
		return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
	}
}
