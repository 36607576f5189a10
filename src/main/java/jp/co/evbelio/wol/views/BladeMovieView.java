/*
 * Wraps one MediaPlayer at a time behind a SurfaceView. play releases any previous player, builds
 * a new one with this view as its prepared, completion and error listener, and prepares it
 * asynchronously; onPrepared then starts playback. The surface callbacks attach or detach the
 * display as the surface appears or goes away, so play may come before or after the surface
 * exists. Completion, error and stop all release the player, after which isPlaying is false and
 * pause does nothing.
 */
package jp.co.evbelio.wol.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import jp.co.tordalix.util.Trace;

/**
 * 演出ムービーを再生する View。再生は MediaPlayer が行い、Surface ができていればそこに描画する
 * (Surface がなくても再生と終了の通知は行われる)。
 */
public class BladeMovieView extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** 再生状態のリスナ */
	public interface BladeMovieListener {
		public void onPrepared();

		public void onError();

		public void onCompletion();
	}

	private BladeMovieListener mListener = null;
	private MediaPlayer mPlayer = null;
	/**
	 * The current surface holder, or null while no surface exists; play reads it to attach the
	 * display straight away.
	 */
	private SurfaceHolder mHolder = null;
	/**
	 * Kept apart from the player so that a loop call made before preparation finishes is still
	 * applied in onPrepared.
	 */
	private boolean mLooping = false;

	public BladeMovieView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setMovieListener(BladeMovieListener listener) {
		mListener = listener;
	}

	/**
	 * 指定した URI のムービーを再生する。準備ができたら再生を始めて onPrepared を通知する。
	 */
	public void play(Uri uri, boolean looping) throws IOException {
		// Only one player exists at a time; a second play discards the first one without a
		// completion callback.
		release();
		mLooping = looping;
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setDataSource(getContext(), uri);
		if (null != mHolder) {
			mPlayer.setDisplay(mHolder);
		}
		mPlayer.prepareAsync();
	}

	/** 再生中だったものを一時停止したときだけ true */
	public boolean pause() {
		if (isPlaying()) {
			mPlayer.pause();
			return true;
		}
		return false;
	}

	public void stop() {
		release();
	}

	public boolean isPlaying() {
		return null != mPlayer && mPlayer.isPlaying();
	}

	public void loop(boolean looping) {
		mLooping = looping;
		if (null != mPlayer) {
			mPlayer.setLooping(looping);
		}
	}

	private void release() {
		if (null != mPlayer) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Looping is applied here rather than in play, so it reflects the latest loop call.
		mp.setLooping(mLooping);
		mp.start();
		if (null != mListener) {
			mListener.onPrepared();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With looping on, MediaPlayer does not report completion, so this runs only when a
		// non-looping movie ends.
		release();
		if (null != mListener) {
			mListener.onCompletion();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Trace.log(Log.ERROR, "movie error " + what + "," + extra);
		release();
		if (null != mListener) {
			mListener.onError();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and the listener hears only onError.
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (null != mPlayer) {
			mPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		if (null != mPlayer) {
			// Playback continues without a display, and the next surfaceCreated reattaches it.
			mPlayer.setDisplay(null);
		}
	}
}
