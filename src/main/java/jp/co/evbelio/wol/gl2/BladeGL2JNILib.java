/*
 * Bridges Java and the native library. The static block loads the library when the class is first
 * used, the native methods are the engine's entry points, and postCommand sends commands back to
 * the activity registered through setActivity.
 */
package jp.co.evbelio.wol.gl2;

import android.content.res.AssetManager;

import java.io.FileDescriptor;

import jp.co.evbelio.wol.activities.BladeActivity;

public class BladeGL2JNILib
{
	static
	{
		System.loadLibrary("native-wol");
	}

	/**
	 * Shared by every postCommand call; setActivity must run first, or postCommand throws
	 * NullPointerException.
	 */
	private static BladeActivity mActivity;

	public static void setActivity(BladeActivity act)
	{
		mActivity = act;
	}

	/**
	 * The command and its parameter are captured and handled later on the UI thread, so this
	 * returns before processCommand runs.
	 */
	public static void postCommand(final String cmd, final String param)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mActivity.processCommand(cmd, param);
		    }
		});
	}

	public static native void init(AssetManager am, boolean isAudioLowLatency, int depthStencilBits);
	public static native void resize(int width,int height);
	public static native int play(String swffile, String option, String mode, int layout, String swfParams, String strFlashVars);
	public static native void stop(int mode);
	public static native void replay();
	public static native void label(String label);
	public static native void variables(String vars);
	public static native void render(boolean rendering);
	public static native void touchesBegan(float x, float y);
	public static native void touchesMoved(float x, float y);
	public static native void touchesEnded();
	public static native void touchesCancelled();
	public static native void pause();
	public static native void resume();
	public static native void prepare();
	public static native String getConsumeKey(int index);
	public static native String getConsumeSecret(int index);
	public static native void destroy();
	public static native int loadSE(FileDescriptor descriptor, int mode, int volumeType);
	public static native void backKeyDown();
}
