/*
 * Drives the native layer behind the web game: changeScene receives a scene name and a JavaScript
 * callback id, then starts or stops the full-screen movie, swaps the background image and picks
 * the background music through the activity's sound queue. Work that needs the activity's
 * resources is posted to the Handler created in init, so init must run before any other call. For
 * scenes that play a movie this class registers itself as the movie listener, and the scene and
 * callback kept at the end of changeScene are answered later by onPrepared, onCompletion or
 * onError. pause and resume coordinate the movie and the sound queue, keeping option-menu pauses
 * apart from ordinary ones.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.renvirio.wolnew.R;

import java.lang.ref.WeakReference;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.fragment.BladeWebFragment;
import jp.co.evbelio.wol.views.BladeWebView;
import jp.co.tordalix.util.Trace;

/**
 * Holds the activity only through a weak reference, so every entry point first checks that it
 * still exists and does nothing once it is gone.
 */
public class SceneManager implements MovieManager.MovieListener {
    private WeakReference<BladeActivity> mActivity;
    /**
     * Created on the first getInstance call; the null check has no locking.
     */
    private static SceneManager sSingleton = null;
    /**
     * Bound to the looper of the thread that calls init; changeScene posts its movie start-up work
     * here, so that work runs after the current call returns.
     */
    private Handler mHandler;
    /**
     * Scene last accepted by changeScene; onCompletion and onError restore its background image
     * after a movie ends.
     */
    private String mScene = null;
    /**
     * Callback id still waiting for a movie result. onCompletion or onError answer it and then
     * null it, while onPrepared answers it with Start without clearing it.
     */
    private String mJsCallback = null;
    /**
     * True between pause(true) and resume(true); while it is set, ordinary pause and resume touch
     * only the sound queue and leave the movie alone.
     */
    private boolean mOptionPaused = false;
    /**
     * Result of the last MovieManager.pause call, true when a movie was actually paused; it
     * decides whether sound is paused or resumed alongside the movie.
     */
    private boolean mMoviePaused = false;

    public static SceneManager getInstance() {
        if (sSingleton == null) {
            sSingleton = new SceneManager();
        }
        return sSingleton;
    }

    /**
     * Must be called before changeScene, pause or resume, which dereference mActivity and mHandler
     * without a null check; calling it again replaces both.
     */
    public void init(BladeActivity activity) {
        mActivity = new WeakReference<BladeActivity>(activity);
        mHandler = new Handler();
    }

    public void changeScene(final String scene, String callback, MovieManager.MovieListener listener) {
        BladeActivity activity = mActivity.get();
        if (activity == null) {
            return;
        } else if (activity.isPaused()) {
            if (callback != null)  {
                CallbackManager.getInstance().execJsCallback(callback, "{\"result\":\"Success\"}");
            }
            return;
        }

        if ("_native_op_".equals(scene)) {
            boolean movieEnable = true;
            MovieManager mgr = MovieManager.getInstance();
            // A null MovieManager leaves the movie enabled; only an explicit disabled setting
            // takes the static path below.
            if (mgr != null && ! mgr.isPlayOpeningEnabled()) {
                movieEnable = false;
            }

            // With the opening disabled, the static opening background and game music are shown
            // instead of the movie. The callback is not answered here and is only stored at the
            // end.
            if (!movieEnable) {
                MovieManager.getInstance().setMovieListener(null);
                MovieManager.getInstance().stop();
                MovieManager.getInstance().setBackgroundImage("_native_op_");
                activity.getSoundQueue().playBackgroundMusic("bgm_game", 1.0f, true);
            } else {
                // A caller-supplied listener receives the movie events instead of this class, so
                // in that case the stored callback is not answered by this class's onCompletion.
                if (listener != null) {
                    MovieManager.getInstance().setMovieListener(listener);
                } else {
                    MovieManager.getInstance().setMovieListener(this);
                }
                // Posted rather than run inline; the activity is looked up again because it may be
                // gone by the time the task runs.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BladeActivity bldactivity = mActivity.get();
                        if (bldactivity != null) {
                            Context context = bldactivity.getApplicationContext();
                            if (context != null) {
                                // Builds a raw resource URI from the package name and the resource
                                // name held in the string table.
                                Uri uri = Uri.parse(String.format("android.resource://%s/raw/%s", context.getPackageName(), context.getString(R.string.movie_opening)));
                                if (bldactivity.getSoundQueue() != null) {
                                    // Background music is stopped before the movie starts;
                                    // onCompletion or onError later restart bgm_game.
                                    bldactivity.getSoundQueue().stopSound("stopbgm");
                                }
                                MovieManager.getInstance().play(uri, false);
                            }
                        }
                    }
                });
            }
        } else if ("title".equals(scene)) {
            // The listener is cleared before stop, so the title scene receives no movie events;
            // the callback is stored but not answered here.
            MovieManager.getInstance().setMovieListener(null);
            MovieManager.getInstance().stop();
            MovieManager.getInstance().setBackgroundImage("_native_op_");
            if (activity.getSoundQueue() != null) {
                activity.getSoundQueue().playBackgroundMusic("bgm_game", 1.0f, true);
            }
        } else if ("making_opening".equals(scene)) {
            // Plays the same opening movie as _native_op_, but passes true to play and blanks the
            // background image first.
            MovieManager.getInstance().setMovieListener(this);

            MovieManager.getInstance().setBackgroundImage("");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BladeActivity bldactivity = mActivity.get();
                    if (bldactivity != null) {
                        Context context = bldactivity.getApplicationContext();
                        if (context != null) {
                            Uri uri = Uri.parse(String.format("android.resource://%s/raw/%s", context.getPackageName(), context.getString(R.string.movie_opening)));
                            if (bldactivity.getSoundQueue() != null) {
                                bldactivity.getSoundQueue().stopSound("stopbgm");
                            }
                            MovieManager.getInstance().play(uri, true);
                        }
                    }
                }
            });

            // Answered with Success right away and still stored at the end, so it also stays
            // pending for onPrepared and onCompletion.
            if (callback != null)  {
                CallbackManager.getInstance().execJsCallback(callback, "{\"result\":\"Success\"}");
            }
        } else if ("home".equals(scene)) {
            // A movie that is already playing is left running and this class takes over its
            // events, so onCompletion later shows the home background and music; otherwise both
            // are set now.
            if (MovieManager.getInstance().isPlaying()) {
                MovieManager.getInstance().setMovieListener(this);
            } else {
                MovieManager.getInstance().setBackgroundImage(scene);
                if (activity.getSoundQueue() != null) {
                    activity.getSoundQueue().playBackgroundMusic("bgm_game", 1.0f, true);
                }
            }
            if (callback != null)  {
                CallbackManager.getInstance().execJsCallback(callback, "{\"result\":\"Success\"}");
                // Answered; not stored, so a movie's onCompletion does not answer it again.
                callback = null;
            }
            // Entering home clears the back-navigation history held by BackUrlManager.
            BackUrlManager.getInstance().clear();
        } else if ("summon_free_effect".equals(scene) || "summon_charge_effect".equals(scene) || "fusion_effect".equals(scene)) {
            MovieManager.getInstance().setMovieListener(this);

            // A separate final copy is needed because callback is reassigned earlier in this
            // method, and the posted task can only capture an effectively final variable.
            final String callback2 = callback;
            MovieManager.getInstance().setBackgroundImage("");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BladeActivity bldactivity = mActivity.get();
                    if (bldactivity != null) {
                        Uri uri = null;
                        Context context = bldactivity.getApplicationContext();
                        if (context != null) {
                            // Both summon scenes share the summon movie and fusion_effect uses the
                            // enhance movie. With no context the URI stays null and nothing plays.
                            if ("summon_free_effect".equals(scene) || "summon_charge_effect".equals(scene)) {
                                uri = Uri.parse(String.format("android.resource://%s/raw/%s", context.getPackageName(), context.getString(R.string.movie_summon)));
                            } else if ("fusion_effect".equals(scene)) {
                                uri = Uri.parse(String.format("android.resource://%s/raw/%s", context.getPackageName(), context.getString(R.string.movie_enhance)));
                            }

                            if (uri != null) {
                                // When MovieManager disables the movie for this scene, the page
                                // gets Success at once and game music plays; otherwise the stored
                                // callback is answered by the movie events.
                                if (MovieManager.getInstance().isPlayMovieEnabled(scene)) {
                                    if (bldactivity.getSoundQueue() != null) {
                                        bldactivity.getSoundQueue().stopSound("stopbgm");
                                    }
                                    MovieManager.getInstance().play(uri, false);
                                } else {
                                    CallbackManager.getInstance().execJsCallback(callback2, "{\"result\":\"Success\"}");
                                    if (bldactivity.getSoundQueue() != null) {
                                        bldactivity.getSoundQueue().playBackgroundMusic("bgm_game", 1.0f, true);
                                    }
                                }
                            }

                            // In either case the web view above the movie layer is made
                            // transparent and redrawn.
                            BladeWebFragment fragment = (BladeWebFragment) bldactivity.getSupportFragmentManager().findFragmentById(R.id.fragment_web);
                            if (fragment != null) {
                                ((BladeWebView)fragment.getWebView()).setBackgroundTransparent();
                                fragment.getWebView().invalidate();
                            }
                        }
                    }
                }
            });
        } else {
            // The listener is detached before stopping, so this class does not handle events for
            // the movie being stopped.
            if (MovieManager.getInstance().isPlaying()) {
                MovieManager.getInstance().setMovieListener(null);
                MovieManager.getInstance().stop();
            }

            MovieManager.getInstance().setBackgroundImage("");

            if (callback != null)  {
                CallbackManager.getInstance().execJsCallback(callback, "{\"result\":\"Success\"}");
            }

            // Pick the background music for the scene
            String bgmfile = "bgm_game";
            // Scene names map to music files; for example mission0 plays bgm_mission02, and any
            // scene not listed keeps bgm_game.
            if ("mission_effect".equals(scene)) {
                bgmfile = "bgm_mission";
            } else if ("mission0".equals(scene)) {
                bgmfile = "bgm_mission02";
            } else if ("mission1".equals(scene)) {
                bgmfile = "bgm_mission01";
            } else if ("mission2".equals(scene)) {
                bgmfile = "bgm_mission03";
            } else if ("mission3".equals(scene)) {
                bgmfile = "bgm_mission06";
            } else if ("mission4".equals(scene)) {
                bgmfile = "bgm_mission05";
            } else if ("story".equals(scene)) {
                bgmfile = "bgm_mission04";
            } else if ("battle_effect".equals(scene)) {
                bgmfile = "bgm_battle";
            } else if ("raid_effect".equals(scene)) {
                bgmfile = "bgm_raid";
            } else if ("guildbattle_effect".equals(scene)) {
                bgmfile = "bgm_battle";
            } else if ("quest_battle".equals(scene)) {
                bgmfile = "bgm_quest_battle";
            } else if ("quest_boss".equals(scene)) {
                bgmfile = "bgm_quest_boss";
            }

            if (activity.getSoundQueue() != null) {
                activity.getSoundQueue().playBackgroundMusic(bgmfile, 1.0f, true);
            }
        }

        // Reached only when the activity exists and is not paused. For home the callback was
        // nulled above, so nothing stays pending.
        mScene = scene;
        mJsCallback = callback;
    }

    /**
     * Resets the recorded scene, the pending callback and both pause flags; the movie and music
     * keep their current state.
     */
    public void clear() {
        mScene = null;
        mJsCallback = null;
        mMoviePaused = false;
        mOptionPaused = false;
    }

    /**
     * pause(true) pauses only the movie and marks the option pause, and a system pause during it
     * pauses only sound. Otherwise the movie is paused, and sound is paused too only when no movie
     * was paused.
     */
    public void pause(boolean isOption) {
        BladeActivity activity = mActivity.get();
        if (activity != null) {
            if (isOption) {
                mMoviePaused = MovieManager.getInstance().pause();
                mOptionPaused = true;
            } else if (mOptionPaused) {
                if (activity.getSoundQueue() != null) {
                    activity.getSoundQueue().onPause();
                }
            } else {
                try {
                    mMoviePaused = MovieManager.getInstance().pause();
                    if (!mMoviePaused) {
                        if (activity.getSoundQueue() != null) {
                            activity.getSoundQueue().onPause();
                        }
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException from the movie or sound layer is logged, so pausing
                    // never throws from here.
                    Trace.log(Log.ERROR, "", e);
                }
            }
        }
    }

    /**
     * Mirrors pause, using the flags that pause recorded.
     */
    public void resume(boolean isOption) {
        BladeActivity activity = mActivity.get();
        if (activity != null) {
            if (isOption) {
                // Leaving the option pause resumes the movie only if MovieManager allows movies
                // for home, otherwise the movie is stopped; music is stopped again when a movie
                // had been paused.
                if (MovieManager.getInstance().isPlayMovieEnabled("home")) {
                    MovieManager.getInstance().resume();
                    if (mMoviePaused) {
                        if (activity.getSoundQueue() != null) {
                            activity.getSoundQueue().stopSound("stopbgm");
                        }
                    }
                } else {
                    MovieManager.getInstance().stop();
                }
                mOptionPaused = false;
            } else if (mOptionPaused) {
                if (activity.getSoundQueue() != null) {
                    activity.getSoundQueue().onResume();
                }
            } else {
                // Music resumes only when pause found no movie to pause, matching the choice made
                // there.
                MovieManager.getInstance().resume();
                if (!mMoviePaused) {
                    if (activity.getSoundQueue() != null) {
                        activity.getSoundQueue().onResume();
                    }
                }
            }
        }
    }

    /**
     * Detaches this listener before stopping, so no later movie result reaches the stored
     * callback.
     */
    public void finish() {
        MovieManager.getInstance().setMovieListener(null);
        MovieManager.getInstance().stop();
    }

    public void release() {
    }

    @Override
    public void onPrepared() {
        // Start is sent without clearing the callback, which stays pending for onCompletion or
        // onError.
        if (mJsCallback != null) {
            CallbackManager.getInstance().execJsCallback(mJsCallback, "{\"result\":\"Start\"}");
        }
    }

    @Override
    public void onCompletion() {
        BladeActivity activity = mActivity.get();
        if (activity != null) {
            // Clearing the callback after answering it means a second completion cannot answer it
            // again.
            if (mJsCallback != null) {
                CallbackManager.getInstance().execJsCallback(mJsCallback, "{\"result\":\"Success\"}");
                mJsCallback = null;
            }

            MovieManager.getInstance().setMovieListener(null);
            // Restores the background for the recorded scene and restarts game music, whatever
            // music that scene had chosen.
            MovieManager.getInstance().setBackgroundImage(mScene);
            if (activity.getSoundQueue() != null) {
                activity.getSoundQueue().playBackgroundMusic("bgm_game", 1.0f, true);
            }
        }
    }

    @Override
    public void onError() {
        BladeActivity activity = mActivity.get();
        if (activity != null) {
            if (mJsCallback != null) {
                // Same cleanup as onCompletion, but the page receives Fail.
                CallbackManager.getInstance().execJsCallback(mJsCallback, "{\"result\":\"Fail\"}");
                mJsCallback = null;
            }

            MovieManager.getInstance().setMovieListener(null);
            MovieManager.getInstance().setBackgroundImage(mScene);
            if (activity.getSoundQueue() != null) {
                activity.getSoundQueue().playBackgroundMusic("bgm_game", 1.0f, true);
            }
        }
    }
}
