package jp.co.evbelio.wol;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.renvirio.wolnew.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.fragment.BladeOptionFragment;
import jp.co.evbelio.wol.jsinterface.BladeJavascriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The game's music, sound effects and effect movies, as the page and the option screen reach them. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndMovieTest {
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private GameHarness h;
	private BladeActivity activity;
	private WebView web;
	private BladeJavascriptInterface page;

	@Before
	public void setUp() throws Exception {
		// Every sound and movie lasts a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		h = GameHarness.start();
		activity = h.activity;
		web = h.web;
		page = (BladeJavascriptInterface) h.bridge();
	}

	@After
	public void tearDown() {
		h.close();
	}

	private List<ShadowMediaPlayer> made(int resId) {
		List<ShadowMediaPlayer> list = new ArrayList<ShadowMediaPlayer>();
		for (ShadowMediaPlayer p : players) {
			if (p.getSourceResId() == resId) {
				list.add(p);
			}
		}
		return list;
	}

	private State last(int resId) {
		List<ShadowMediaPlayer> list = made(resId);
		return list.get(list.size() - 1).getState();
	}

	private void scene(String scene, String callback) {
		page.jsChangeScene("{\"scene\":\"" + scene + "\"}", callback);
		shadowOf(getMainLooper()).idle();
	}

	/** The option screen open, and one of its radio buttons tapped. */
	private void option(int radioId) {
		if (activity.getSupportFragmentManager().findFragmentByTag(BladeOptionFragment.TAG) == null) {
			activity.getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_option, new BladeOptionFragment(), BladeOptionFragment.TAG).commit();
			activity.getSupportFragmentManager().executePendingTransactions();
			shadowOf(getMainLooper()).idle();
		}
		activity.findViewById(radioId).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void backgroundMusicFollowsScenesStopReplayAndTheActivity() {
		scene("mission0", "cb");
		assertEquals(State.STARTED, last(R.raw.bgm_mission02));

		page.jsStopBGM("{}", "cb");
		assertEquals(State.END, last(R.raw.bgm_mission02));

		// Music asked for while music is off only becomes the one that "replaybgm" plays.
		option(R.id.option_music_off);
		scene("story", "cb");
		assertTrue(made(R.raw.bgm_mission04).isEmpty());
		option(R.id.option_music_on);
		assertEquals(State.STARTED, last(R.raw.bgm_mission04));

		h.controller.pause();
		assertEquals(State.PAUSED, last(R.raw.bgm_mission04));
		h.controller.resume();
		assertEquals(State.STARTED, last(R.raw.bgm_mission04));
	}

	@Test
	public void soundEffectIsDroppedWhileEffectsAreOff() {
		option(R.id.option_music_off);
		assertEquals(1, made(R.raw.se_click).size());
		option(R.id.option_se_off);
		assertEquals(1, made(R.raw.se_click).size());
	}

	@Test
	public void effectMovieReportsStartAndEndToTheSceneCallback() {
		scene("summon_free_effect", "cbMovie");
		String start = shadowOf(web).getLastLoadedUrl();
		assertTrue(start, start.startsWith("javascript:cbMovie(") && start.contains("Start"));
		View movie = activity.findViewById(R.id.effect_view);
		assertEquals(View.VISIBLE, movie.getVisibility());

		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		String end = shadowOf(web).getLastLoadedUrl();
		assertTrue(end, end.startsWith("javascript:cbMovie(") && end.contains("Success"));
		assertEquals(View.GONE, movie.getVisibility());
		assertEquals(State.STARTED, last(R.raw.bgm_game));
	}
}
