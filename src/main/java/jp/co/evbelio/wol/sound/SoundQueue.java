/*
 * Plays background music through one long-lived MediaPlayer and each sound effect through a
 * throwaway player, resolving names to res/raw resources at call time. The activity's music and
 * effect switches are read on every request. All public methods are synchronized on the instance,
 * so the music player, its name and the remembered request stay consistent across threads. onPause
 * and onResume act only on the music player.
 */
package jp.co.evbelio.wol.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.tordalix.util.Trace;

/**
 * BGM と効果音の再生。音は res/raw の名前で指定する (知らない名前は無視する)。
 * BGM と効果音のオプションに従う: BGM がオフの間に頼まれた BGM は "replaybgm" で流す曲として
 * 覚えるだけで、効果音がオフの間の効果音は鳴らさない。
 */
public class SoundQueue {
	/** 最後に頼まれた BGM をもう一度流す名前 */
	private static final String REPLAY_BGM = "replaybgm";
	/** BGM を止める名前 */
	private static final String STOP_BGM = "stopbgm";

	private final BladeActivity mActivity;
	/**
	 * The music player currently in use, or null; mBgmPlaying is the name it was created from.
	 */
	private MediaPlayer mBgmPlayer = null;
	private String mBgmPlaying = null;
	/**
	 * The last requested music name, volume and loop flag. They are kept even while music is off,
	 * so "replaybgm" can start them later.
	 */
	private String mBgmName = null;
	private float mBgmVolume = 1.0f;
	private boolean mBgmLoop = true;

	public SoundQueue(BladeActivity activity) {
		mActivity = activity;
	}

	/**
	 * BGM を再生する。同じ BGM が流れていればそのまま流し続ける。
	 */
	public synchronized void playBackgroundMusic(String name, float volume, boolean loop) {
		// "replaybgm" reuses the remembered name, volume and loop instead of overwriting them.
		if (!REPLAY_BGM.equals(name)) {
			mBgmName = name;
			mBgmVolume = volume;
			mBgmLoop = loop;
		}
		// Returns while music is off, keeping the request for later. Also returns when the same
		// name is already loaded; in that case the new volume and loop are not applied to the
		// running player.
		if (mBgmName == null || !mActivity.isPlayBackgroundMusic()
				|| (mBgmPlayer != null && mBgmName.equals(mBgmPlaying))) {
			return;
		}
		// The new player is created before the old music is stopped, so an unknown name leaves the
		// current music running.
		MediaPlayer player = create(mBgmName);
		if (player != null) {
			stopBackgroundMusic();
			mBgmPlayer = player;
			mBgmPlaying = mBgmName;
			player.setLooping(mBgmLoop);
			player.setVolume(mBgmVolume, mBgmVolume);
			player.start();
		}
	}

	public synchronized void stopSound(String name) {
		// Any name other than "stopbgm" is ignored.
		if (STOP_BGM.equals(name)) {
			stopBackgroundMusic();
		}
	}

	/** 効果音を再生する (鳴り終わったら解放する) */
	public synchronized void playSound(String name) {
		if (!mActivity.isPlaySoundEffect()) {
			return;
		}
		MediaPlayer player = create(name);
		if (player != null) {
			// No field holds the effect player, so releasing it on completion is its only cleanup.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	public synchronized void onPause() {
		if (mBgmPlayer != null && mBgmPlayer.isPlaying()) {
			mBgmPlayer.pause();
		}
	}

	public synchronized void onResume() {
		// Resumes music paused by onPause; a non-looping track that had finished is started again
		// as well.
		if (mBgmPlayer != null && !mBgmPlayer.isPlaying()) {
			mBgmPlayer.start();
		}
	}

	private void stopBackgroundMusic() {
		if (mBgmPlayer != null) {
			mBgmPlayer.release();
			mBgmPlayer = null;
			mBgmPlaying = null;
		}
	}

	/** res/raw の名前から準備済みの MediaPlayer を作る。ないときは null */
	private MediaPlayer create(String name) {
		Context context = mActivity.getApplicationContext();
		int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (resId == 0) {
			Trace.log(Log.WARN, "no sound: " + name);
			return null;
		}
		return MediaPlayer.create(context, resId);
	}
}
