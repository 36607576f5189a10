/*
 * Checks music, sound effects and movies by recording every MediaPlayer that Robolectric creates
 * and asserting on its state. setUp installs the media info provider and the create listener
 * before the harness starts, so players made during start-up are recorded too. Tests drive the
 * page through the bridge's js methods and the option screen through its radio buttons. made and
 * movies find players by raw resource id or by URI ending; last and movie read the newest one's
 * state, so earlier players of the same sound never decide a result.
 */
package jp.co.evbelio.wol;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import com.renvirio.wolnew.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.fragment.BladeOptionFragment;
import jp.co.evbelio.wol.jsinterface.BladeJavascriptInterface;
import jp.co.evbelio.wol.manager.BackUrlManager;
import jp.co.evbelio.wol.stub.GameServer;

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
	/**
	 * Filled by the create listener in creation order, so the newest player of a sound is always
	 * at the end of its filtered list.
	 */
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
		// Cast to the app's class so tests call its js methods directly, without the URL-encoding
		// and idling that h.call adds.
		page = (BladeJavascriptInterface) h.bridge();
	}

	@After
	public void tearDown() {
		h.close();
	}

	/**
	 * Matches on the source resource id; movies are set from a URI and are found by movies
	 * instead.
	 */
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
		// Throws IndexOutOfBoundsException when no player was made for resId, so tests check
		// absence with made(...).isEmpty().
		return list.get(list.size() - 1).getState();
	}

	/** The movies played from res/raw/name. */
	private List<ShadowMediaPlayer> movies(String name) {
		List<ShadowMediaPlayer> list = new ArrayList<ShadowMediaPlayer>();
		for (ShadowMediaPlayer p : players) {
			// Matches the URI's ending, e.g. name mov_op matches a URI ending in /raw/mov_op; the
			// null check skips players set from a resource id.
			if (p.getSourceUri() != null && p.getSourceUri().toString().endsWith("/raw/" + name)) {
				list.add(p);
			}
		}
		return list;
	}

	private State movie(String name) {
		List<ShadowMediaPlayer> list = movies(name);
		return list.get(list.size() - 1).getState();
	}

	private void assertAnswer(String callback, String result) {
		String url = h.lastUrl();
		// The URL doubles as the failure message; result may appear anywhere in it, e.g. Success
		// inside the callback's JSON argument.
		assertTrue(url, url.startsWith("javascript:" + callback + "(") && url.contains(result));
	}

	private void scene(String scene, String callback) {
		// The bridge method runs on the test thread; the full idle afterwards runs everything the
		// scene posted, including the callback's loadUrl.
		page.jsChangeScene("{\"scene\":\"" + scene + "\"}", callback);
		shadowOf(getMainLooper()).idle();
	}

	/** The option screen open, and one of its radio buttons tapped. */
	private void option(int radioId) {
		// The fragment is added only once and found again by tag on later calls, so several taps
		// share one option screen.
		if (activity.getSupportFragmentManager().findFragmentByTag(BladeOptionFragment.TAG) == null) {
			activity.getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_option, new BladeOptionFragment(), BladeOptionFragment.TAG).commit();
			// Executing the pending transactions creates the fragment's view before findViewById
			// looks for the radio button.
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
		// While music is off no bgm_mission04 player exists at all; turning music back on is what
		// creates and starts it.
		assertTrue(made(R.raw.bgm_mission04).isEmpty());
		option(R.id.option_music_on);
		assertEquals(State.STARTED, last(R.raw.bgm_mission04));

		// Pausing the activity pauses the newest music player, and resuming starts it again.
		h.controller.pause();
		assertEquals(State.PAUSED, last(R.raw.bgm_mission04));
		h.controller.resume();
		assertEquals(State.STARTED, last(R.raw.bgm_mission04));
	}

	@Test
	public void soundEffectIsDroppedWhileEffectsAreOff() {
		option(R.id.option_music_off);
		// Opening the screen and tapping plays one click while effects are still on; the tap that
		// turns effects off adds no second click.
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

		// One second, the length every player reports, takes the movie to its end.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		String end = shadowOf(web).getLastLoadedUrl();
		assertTrue(end, end.startsWith("javascript:cbMovie(") && end.contains("Success"));
		assertEquals(View.GONE, movie.getVisibility());
		assertEquals(State.STARTED, last(R.raw.bgm_game));
	}

	@Test
	public void openingPlaysUnlessItsOptionIsOff() {
		// An empty callback: this only sets up mission0's music, which the opening then ends.
		scene("mission0", "");
		scene("_native_op_", "cbOp");
		assertEquals(State.STARTED, movie("mov_op"));
		assertEquals(State.END, last(R.raw.bgm_mission02));
		assertAnswer("cbOp", "Start");
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertAnswer("cbOp", "Success");
		assertEquals(State.STARTED, last(R.raw.bgm_game));

		// With the opening off: the title background and the game music instead.
		int openings = movies("mov_op").size();
		option(R.id.option_opening_off);
		scene("mission0", "");
		// mission0 hides the title image; with the opening off, the opening scene shows it again.
		assertEquals(View.GONE, activity.findViewById(R.id.title_image).getVisibility());
		scene("_native_op_", "cbOp");
		assertEquals(openings, movies("mov_op").size());
		assertEquals(State.STARTED, last(R.raw.bgm_game));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_image).getVisibility());
	}

	@Test
	public void makingOpeningAnswersAtOnceAndLoopsUntilTheTitle() {
		// Called without scene() so the answer given before any idling can be checked.
		page.jsChangeScene("{\"scene\":\"making_opening\"}", "cbMo");
		// Success arrives at once, before the looper runs; Start only follows after idling.
		assertAnswer("cbMo", "Success");
		shadowOf(getMainLooper()).idle();
		assertAnswer("cbMo", "Start");
		// 2500 ms is well past the 1000 ms each player reports, yet the newest mov_op player is
		// still started, so the opening loops and Start stays the last answer.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(State.STARTED, movie("mov_op"));
		assertAnswer("cbMo", "Start");

		scene("title", "cbT");
		// The title scene ends the looping opening and brings the title image and the game music.
		assertEquals(State.END, movie("mov_op"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title_image).getVisibility());
		assertEquals(State.STARTED, last(R.raw.bgm_game));
	}

	@Test
	public void pageMoviePausesStopsAndScenesTakeItOver() {
		page.jsPlayMovie("{\"fileName\":\"mov_summon\"}", "");
		shadowOf(getMainLooper()).idle();
		assertEquals(State.STARTED, movie("mov_summon"));
		page.jsPauseMovie("{}", "cbPause");
		shadowOf(getMainLooper()).idle();
		assertEquals(State.PAUSED, movie("mov_summon"));
		// Pause and stop answer the callback with no argument.
		assertEquals("javascript:cbPause()", h.lastUrl());
		page.jsStopMovie("{}", "cbStop");
		shadowOf(getMainLooper()).idle();
		assertEquals(State.END, movie("mov_summon"));
		assertEquals("javascript:cbStop()", h.lastUrl());

		// "home" leaves a running movie playing and brings the home music when it ends.
		page.jsBackUrl("{\"url\":\"" + GameServer.HOST + "/ateam/guild\"}", "");
		page.jsStopBGM("{}", "");
		// Counted after the music is stopped, so the check below shows that home makes no bgm_game
		// player while the movie runs.
		int games = made(R.raw.bgm_game).size();
		page.jsPlayMovie("{\"fileName\":\"mov_summon\"}", "");
		shadowOf(getMainLooper()).idle();
		scene("home", "cbHome");
		assertAnswer("cbHome", "Success");
		assertEquals(null, BackUrlManager.getInstance().pop());
		assertEquals(State.STARTED, movie("mov_summon"));
		assertEquals(games, made(R.raw.bgm_game).size());
		// Once the movie's second has passed, the newest bgm_game player is started.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(State.STARTED, last(R.raw.bgm_game));

		// Another scene stops a running movie.
		page.jsPlayMovie("{\"fileName\":\"mov_summon\"}", "");
		shadowOf(getMainLooper()).idle();
		scene("battle_effect", "cbBattle");
		assertEquals(State.END, movie("mov_summon"));
		assertAnswer("cbBattle", "Success");
		assertEquals(State.STARTED, last(R.raw.bgm_battle));

		// While the game is paused a scene is only answered.
		h.controller.pause();
		scene("raid_effect", "cbRaid");
		assertAnswer("cbRaid", "Success");
		assertTrue(made(R.raw.bgm_raid).isEmpty());
	}

	@Test
	public void effectMoviesFollowTheirOptionsAndAFailingMovieAnswersFail() {
		scene("fusion_effect", "cbFusion");
		assertEquals(State.STARTED, movie("mov_enhance"));
		assertAnswer("cbFusion", "Start");
		// The player reports an error.
		movies("mov_enhance").get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		shadowOf(getMainLooper()).idle();
		assertAnswer("cbFusion", "Fail");
		assertEquals(View.GONE, activity.findViewById(R.id.effect_view).getVisibility());
		assertEquals(State.STARTED, last(R.raw.bgm_game));

		option(R.id.option_fusion_off);
		option(R.id.option_summon_off);
		// With both effect options off, each scene answers Success at once and brings back the
		// game music that jsStopBGM had stopped just before.
		for (String effect : new String[] { "fusion_effect", "summon_free_effect" }) {
			page.jsStopBGM("{}", "");
			scene(effect, "cbOff");
			assertAnswer("cbOff", "Success");
			assertEquals(State.STARTED, last(R.raw.bgm_game));
		}
		// Only the fusion movie from the start of the test exists, and no summon movie was ever
		// made.
		assertEquals(1, movies("mov_enhance").size());
		assertTrue(movies("mov_summon").isEmpty());
	}

	@Test
	public void pageMusicAndEffectsAreHeldBackByTheirSwitches() {
		page.jsPlayBGM("{\"fileName\":\"bgm_raid\"}", "");
		// Checked without idling: the music player is started before any looper work runs.
		assertEquals(State.STARTED, last(R.raw.bgm_raid));
		page.jsPlaySoundEffect("{\"fileName\":\"se_attack1\"}", "cbSe");
		shadowOf(getMainLooper()).idle();
		assertEquals(State.STARTED, last(R.raw.se_attack1));
		assertAnswer("cbSe", "Success");

		// Music asked for by the page while music is off is dropped, not kept for "replaybgm".
		option(R.id.option_music_off);
		page.jsPlayBGM("{\"fileName\":\"bgm_quest_boss\"}", "");
		option(R.id.option_music_on);
		assertTrue(made(R.raw.bgm_quest_boss).isEmpty());
		// Two bgm_raid players: one from jsPlayBGM and a second from turning music back on, which
		// replays bgm_raid and not the dropped bgm_quest_boss.
		assertEquals(2, made(R.raw.bgm_raid).size());
		assertEquals(State.STARTED, last(R.raw.bgm_raid));

		option(R.id.option_se_off);
		page.jsPlaySoundEffect("{\"fileName\":\"se_attack1\"}", "cbSeOff");
		shadowOf(getMainLooper()).idle();
		assertAnswer("cbSeOff", "Success");
		// With effects off the page still gets Success, but no second se_attack1 player is made.
		assertEquals(1, made(R.raw.se_attack1).size());
	}
}
