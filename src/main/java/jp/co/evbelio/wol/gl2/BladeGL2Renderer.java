/*
 * Runs on the GL thread and passes play, stop, touch and lifecycle requests to BladeGL2JNILib.
 * Each frame is rendered and then padded with sleep to hold about 60 frames per second. The first
 * surface change initializes the native side once. mPaused drops plays while paused, and
 * mSurfaceDestroyed limits native teardown to once per pause and triggers a success report to the
 * JavaScript callback on resume.
 */
package jp.co.evbelio.wol.gl2;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.manager.CallbackManager;
import jp.co.evbelio.wol.manager.ConfigManager;
import jp.co.tordalix.util.Trace;

public class BladeGL2Renderer implements GLSurfaceView.Renderer
{
	private static final long FPS = 60;
	/**
	 * Integer division gives 16 ms per frame, so the actual cap is about 62 frames per second.
	 */
	private static final long TIME_FOR_ONE_FRAME = 1000 / FPS;

    private boolean mIsInitGameFinished = false;
    private boolean mSurfaceDestroyed = false;
	private boolean useOpenSL = false;
	private boolean mPaused = false;
	private FPS mFps = new FPS();
	/**
	 * Held weakly so the renderer does not keep a finished activity alive; every use checks for
	 * null.
	 */
	private final WeakReference<BladeActivity> mActivity;

	public BladeGL2Renderer(Context context)
	{
		mActivity = new WeakReference<BladeActivity>((BladeActivity) context);
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		mFps.calc();

		long startTime = System.currentTimeMillis();

	    boolean drawable = true;
	    BladeActivity activity = mActivity.get();
		if(activity != null)
		{
		    // If the activity is gone, drawable keeps its default of true and rendering continues.
		    drawable = activity.isRendering();
		}

        BladeGL2JNILib.render(drawable);

        // For example, a render that takes 5 ms gives sleepTime 16 - 5 = 11. A frame slower than
        // 16 ms gives zero or less, so there is no sleep.
        long sleepTime = TIME_FOR_ONE_FRAME - (System.currentTimeMillis() - startTime);
		try
		{
			if (sleepTime > 0)
			{
				Thread.sleep(sleepTime);
			}
		}
		catch (InterruptedException e)
		{
			Trace.log(Log.ERROR, "EnterruptedException was occurred");
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// Initialization runs only on the first surface change; every later change only resizes.
		if (!mIsInitGameFinished)
		{
			mIsInitGameFinished = true;
			
            // ゲーム初期化処理
            AssetManager asset = null;
            BladeActivity activity = mActivity.get();
            if(activity != null)
            {
                asset = activity.getAssets();
            }
 			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
			{
				useOpenSL = true;
			}
            // If the activity has been collected, a null AssetManager is passed. OpenSL is
            // requested on Gingerbread and later.
            BladeGL2JNILib.init(asset, useOpenSL, 24);

		}

		BladeGL2JNILib.resize(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	public void onPlay(String swffile, String option, String mode, int layout, String swfParams, String strFlashVars)
	{
        // Play requests that arrive between onPause and onResume are dropped, not queued.
        if (mPaused) return;

		StringBuilder swffilePath = new StringBuilder();
        BladeActivity activity = mActivity.get();
		String filesDir = null;
		// With swffile a.swf, mounted external storage gives <external>/<package>/files/swf/a.swf
		// and otherwise <filesDir>/swf/a.swf. Only when no files dir is available does it use
		// /data/data/<package>/files/a.swf, which has no swf folder.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			filesDir = Environment.getExternalStorageDirectory().toString();
			swffilePath.append(filesDir);
            if(activity != null)
            {
                swffilePath.append("/" + activity.getPackageName());
            }
			swffilePath.append("/files/swf/");
			Trace.log(Log.DEBUG, "swffilePath11=" + swffilePath.toString());
		}
		else
		{
            if(activity != null)
            {
                filesDir = activity.getFilesDir().toString();
            }
			if (filesDir != null)
			{
				swffilePath.append(filesDir);
				swffilePath.append("/swf/");
			}
			else
			{
				swffilePath.append("/data/data/");
                if(activity != null)
                {
                    swffilePath.append(activity.getPackageName());
                }
				swffilePath.append("/files/");
			}
		}
		swffilePath.append(swffile);
		Trace.log(Log.DEBUG, "swffilePath=" + swffilePath.toString());

		mSurfaceDestroyed = false;

		String se = option;
		// The caller's sound-effect option is replaced with "false" when the activity has sound
		// effects turned off.
		if (activity != null && !activity.isPlaySoundEffect())
		{
			se = "false";
		}
		Trace.log(Log.DEBUG, "swffilePath=" + swfParams.toString());

		BladeGL2JNILib.play(swffilePath.toString(), se, mode, layout, swfParams, strFlashVars);
	}

	public void onStop(int mode)
	{
	    BladeGL2JNILib.stop(mode);
	}

	public void onReplay()
	{
	    BladeGL2JNILib.replay();
	}

	public void onSetLabel(String label)
	{
        BladeGL2JNILib.label(label);
	}

	public void onSetVariables(String variables)
	{
        BladeGL2JNILib.variables(variables);
	}

	public void onResume(String jsCallback)
	{
		// A pause since the last play marks the surface destroyed, so the resume reports success
		// to the given JavaScript callback.
		if(mSurfaceDestroyed)
		{
			CallbackManager cm = CallbackManager.getInstance();
			cm.execJsCallback(jsCallback, "{\"result\":\"Success\"}");
		}
		mPaused = false;
	}

	public void onPause()
	{
        BladeGL2JNILib.pause();
		// Native teardown happens only while the app is being destroyed, and mSurfaceDestroyed
		// stops a second pause from tearing down again.
		if (ConfigManager.getInstance().isAppDestroyed() && !mSurfaceDestroyed)
		{
			BladeGL2JNILib.destroy();
		}
		mSurfaceDestroyed = true;
		mPaused = true;
	}

	public void onDestroy()
	{
	}

	public void onTouchesBegan(float x, float y)
	{
	    BladeGL2JNILib.touchesBegan(x, y);
	}

	public void onTouchesMoved(float x,float y)
	{
	    BladeGL2JNILib.touchesMoved(x, y);
	}

	public void onTouchesEnded()
	{
	    BladeGL2JNILib.touchesEnded();
	}

	public void onTouchesCancelled()
	{
        BladeGL2JNILib.touchesCancelled();
	}

	public void backKeyDown()
	{
        BladeGL2JNILib.backKeyDown();
	}

	public boolean isInitGameFinished()
	{
		return mIsInitGameFinished;
	}
}
