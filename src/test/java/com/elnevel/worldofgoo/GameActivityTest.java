/*
 * Maps each test asset's offset in the APK back to its path, so that SoundPool calls and
 * MediaPlayer data sources can be identified by path. It then builds and resumes the activity and
 * drives the real AudioManager. The audio work runs off the test thread, so the tests poll with
 * await until an expected RecordingSoundPool event or MediaPlayer state appears, and then check
 * the exact event list. The static recording state is cleared before each test, and the players
 * list collects every MediaPlayer in creation order for player(i).
 */
package com.elnevel.worldofgoo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts GameActivity as Android does and calls the sound API on its AudioManager as the game
 * code does. Effects land in RecordingSoundPool, streams in Robolectric's MediaPlayer shadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public class GameActivityTest
{
	/** run() makes the level pool first, then the global one. */
	private static final String LEVEL = "p0 ", GLOBAL = "p1 ";
	/**
	 * Every path here must be an asset in the test APK, because start() opens each one with openFd
	 * and fails otherwise.
	 */
	private static final String SPLASH = "sounds/splash.wav", FLING = "sounds/fling.wav";
	/**
	 * Loading POP into the global pool loads nothing, and it streams when played, as
	 * loadsEffectsIntoTheGlobalOrLevelPoolAndNothingElse checks.
	 */
	private static final String POP = "sounds/splash_globberPop.wav", THEME = "music/theme.wav";
	/**
	 * Unlike THEME, loading this path prepares a MediaPlayer at once, which becomes player 0 in
	 * the tests that load it.
	 */
	private static final String CUED = "music/WoGCUnlocks.wav";

	/**
	 * Synchronized because the create listener appends from whichever thread builds a player while
	 * the test thread polls the size.
	 */
	private final List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<MediaPlayer>());
	private ActivityController<GameActivity> controller;
	private AudioManager audio;

	@Before
	public void start() throws Exception
	{
		// The recording collections are static, so each test starts by emptying what the previous
		// one left.
		RecordingSoundPool.reset();
		AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		for (String path : new String[] { SPLASH, FLING, POP, THEME, CUED })
		{
			// openFd gives the asset's start offset within the APK. The pool shadow and the
			// transform see only a descriptor and an offset, so the offset is the key back to the
			// path.
			AssetFileDescriptor afd = assets.openFd(path);
			RecordingSoundPool.assetAt.put(afd.getStartOffset(), path);
			afd.close();
		}
		// A stream's data source reads as the asset at its offset; each plays for 200 ms.
		DataSource.setFileDescriptorTransform((fd, offset) ->
		{
			// Recorded so that playsEffectsInTheirPoolAndStreamsFromTheApk can check afterwards
			// that this descriptor was closed.
			RecordingSoundPool.descriptors.add(fd);
			// Returning the path makes a player's data source equal DataSource.toDataSource(path),
			// which the tests compare against.
			return RecordingSoundPool.assetAt.get(offset);
		});
		// Each stream lasts 200 ms and prepares with no delay, so idling the main looper for 300
		// ms makes it complete.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(200, 0));
		// Appended in creation order, so player(1) is the second MediaPlayer any code built.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// setup() takes the activity through create, start and resume, so the AudioManager is
		// already initialised and resumed when each test body runs.
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		audio = controller.get().audioManager;
	}

	@After
	public void shutDown()
	{
		// Some tests pause or destroy the activity themselves, so only the lifecycle steps still
		// outstanding are run here.
		if (controller.get().isResumed())
		{
			controller.pause();
		}
		if (!controller.get().isDestroyed())
		{
			controller.stop().destroy();
		}
	}

	private static void await(String what, BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 250 times at 20 ms intervals, about 5 s, then asserts once more so a failure
		// names what was awaited.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(20);
		}
		assertTrue(what, done.getAsBoolean());
	}

	private static void awaitEvent(String event) throws InterruptedException
	{
		await(event, () -> RecordingSoundPool.events.contains(event));
	}

	private static Thread audioThread()
	{
		// Returns the live thread named "Audio", or null if there is none.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().equals("Audio") && thread.isAlive())
			{
				return thread;
			}
		}
		return null;
	}

	/** The index-th MediaPlayer made, once it is made. */
	private ShadowMediaPlayer player(int index) throws InterruptedException
	{
		// Players are created asynchronously, so this waits until at least index + 1 exist before
		// indexing.
		await("player " + index, () -> players.size() > index);
		return shadowOf(players.get(index));
	}

	@Test
	public void startsTheAudioThreadAndShutdownEndsItWhilePaused() throws Exception
	{
		Thread thread = audioThread();
		// The audio thread already exists after setup(), before any sound command is sent.
		assertTrue(thread != null);
		// Loading CUED makes player 0, so the THEME stream becomes player 1.
		audio.loadSound(CUED, false);
		audio.playSound(THEME, true);
		ShadowMediaPlayer playing = player(1);
		await("stream started", () -> playing.getState() == State.STARTED);
		controller.pause();
		// WAITING shows that the thread is blocked by the pause rather than busy or finished.
		await("blocked in the pause", () -> thread.getState() == Thread.State.WAITING);
		controller.stop().destroy();
		// Checked straight after destroy, so shutdown must have ended the thread before onDestroy
		// returned.
		assertFalse(thread.isAlive());
		// The global pool is released before the level pool, and nothing else is recorded because
		// CUED and THEME never touch a pool.
		assertEquals(List.of(GLOBAL + "release", LEVEL + "release"), RecordingSoundPool.events);
		// The players of the cued and the playing stream are released too.
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertEquals(State.END, playing.getState());
	}

	@Test
	public void loadsEffectsIntoTheGlobalOrLevelPoolAndNothingElse() throws Exception
	{
		audio.loadSound(POP, true);
		audio.loadSound(THEME, false);
		audio.loadSound(SPLASH, true);
		audio.loadSound(FLING, false);
		// The last command's event shows that the earlier ones have run, and the exact list then
		// allows only the two effect loads.
		awaitEvent(LEVEL + "load " + FLING);
		assertEquals(List.of(GLOBAL + "load " + SPLASH, LEVEL + "load " + FLING), RecordingSoundPool.events);
		// The globberPop and theme paths loaded nothing: they stream when played.
		audio.playSound(POP, false);
		audio.playSound(THEME, false);
		// Both players appear only on play, because neither path made one at load.
		await("both stream", () -> players.size() == 2);
	}

	@Test
	public void preCuedStreamIsPreparedOnLoadAndPlayedOnce() throws Exception
	{
		audio.loadSound(CUED, false);
		// Asserted without waiting: the cued player exists and is PREPARED as soon as loadSound
		// returns.
		assertEquals(1, players.size());
		ShadowMediaPlayer cued = shadowOf(players.get(0));
		assertEquals(State.PREPARED, cued.getState());
		AudioManager.Sound sound = audio.playSound(CUED, true);
		await("cued player started", () -> sound.isStream() && cued.getState() == State.STARTED);
		// The first play reuses the cued player, so no new one is made.
		assertEquals(1, players.size());
		audio.playSound(CUED, false);
		// The second play of the same path gets a new player at index 1.
		ShadowMediaPlayer fresh = player(1);
		await("fresh player started", () -> fresh.getState() == State.STARTED);
	}

	@Test
	public void playsEffectsInTheirPoolAndStreamsFromTheApk() throws Exception
	{
		audio.loadSound(SPLASH, true);
		AudioManager.Sound effect = audio.playSound(SPLASH, true);
		// A looping effect reaches the pool with loop -1, and a non-looping one with loop 0 (see
		// the other tests).
		awaitEvent(GLOBAL + "play loop -1 " + SPLASH);
		// An effect Sound is neither a stream nor counted as playing.
		assertFalse(effect.isStream() || effect.isPlaying());
		AudioManager.Sound stream = audio.playSound(THEME, true);
		ShadowMediaPlayer player = player(0);
		await("stream started", () -> player.getState() == State.STARTED);
		assertEquals(DataSource.toDataSource(THEME), player.getDataSource());
		assertTrue(players.get(0).isLooping());
		assertTrue(stream.isPlaying());
		// The pool and the player keep their own copies: every descriptor handed to them is closed.
		assertEquals(2, RecordingSoundPool.descriptors.size());
		for (FileDescriptor fd : RecordingSoundPool.descriptors)
		{
			assertFalse(fd.valid());
		}
	}

	@Test
	public void setsTheVolumeOfAStreamOrAnEffect() throws Exception
	{
		audio.loadSound(SPLASH, false);
		AudioManager.Sound effect = audio.playSound(SPLASH, false);
		AudioManager.Sound stream = audio.playSound(THEME, true);
		ShadowMediaPlayer player = player(0);
		audio.setSoundVolume(effect, 0.5f);
		audio.setSoundVolume(stream, 0.25f);
		// The effect volume reaches the pool as equal left and right values, and the stream volume
		// reaches the MediaPlayer.
		awaitEvent(LEVEL + "volume 0.5 " + SPLASH);
		await("stream volume", () -> player.getLeftVolume() == 0.25f);
	}

	@Test
	public void stopsAStreamOrAnEffect() throws Exception
	{
		audio.loadSound(SPLASH, true);
		AudioManager.Sound effect = audio.playSound(SPLASH, true);
		AudioManager.Sound stream = audio.playSound(THEME, true);
		ShadowMediaPlayer player = player(0);
		audio.stopSound(stream);
		audio.stopSound(effect);
		awaitEvent(GLOBAL + "stop " + SPLASH);
		// Stopping a stream releases its player (END), not merely stops it.
		assertEquals(State.END, player.getState());
		assertFalse(stream.isPlaying());
	}

	@Test
	public void stopsAllSounds() throws Exception
	{
		audio.loadSound(FLING, false);
		audio.playSound(FLING, true);
		AudioManager.Sound stream = audio.playSound(THEME, true);
		ShadowMediaPlayer player = player(0);
		audio.stopAllSounds();
		// stopAllSounds stops the level-pool effect and releases the stream.
		awaitEvent(LEVEL + "stop " + FLING);
		assertEquals(State.END, player.getState());
		assertFalse(stream.isPlaying());
	}

	@Test
	public void unloadsGlobalThenLevelEffectThenCuedStream() throws Exception
	{
		audio.loadSound(SPLASH, true);
		audio.loadSound(SPLASH, false);
		// CUED becomes player 0, the SPLASH stream after unloading becomes player 1, and the fresh
		// CUED stream becomes player 2.
		audio.loadSound(CUED, false);
		// SPLASH is in both pools, so the first unload removes the global copy and the second
		// removes the level copy.
		audio.unloadSound(SPLASH);
		awaitEvent(GLOBAL + "unload " + SPLASH);
		audio.unloadSound(SPLASH);
		awaitEvent(LEVEL + "unload " + SPLASH);
		audio.unloadSound(CUED);
		await("cued player released", () -> shadowOf(players.get(0)).getState() == State.END);
		// Forgotten: both paths now stream afresh.
		AudioManager.Sound splash = audio.playSound(SPLASH, false);
		// Once unloaded from both pools, SPLASH is no longer an effect and plays as a stream.
		await("unloaded effect streams", splash::isStream);
		audio.playSound(CUED, false);
		ShadowMediaPlayer fresh = player(2);
		await("fresh cued stream", () -> fresh.getState() == State.STARTED);
	}

	@Test
	public void newSoundPoolReloadsLevelEffectsAndKeepsGlobalOnes() throws Exception
	{
		audio.loadSound(SPLASH, true);
		audio.loadSound(FLING, false);
		audio.playSound(FLING, false);
		audio.playSound(FLING, false);
		audio.newSoundPool();
		// Checked without waiting: newSoundPool returns only after the queued plays have run, p0
		// has been released, and p2 has been made and has reloaded FLING.
		assertEquals(List.of(GLOBAL + "load " + SPLASH, LEVEL + "load " + FLING, LEVEL + "play loop 0 " + FLING,
			LEVEL + "play loop 0 " + FLING, LEVEL + "release", "p2 load " + FLING), RecordingSoundPool.events);
		audio.playSound(FLING, false);
		audio.playSound(SPLASH, false);
		// The global pool p1 keeps SPLASH, so it plays without a reload.
		awaitEvent(GLOBAL + "play loop 0 " + SPLASH);
		// The new pool is sent no stop for a stream id of the released one.
		assertEquals(List.of("p2 play loop 0 " + FLING, GLOBAL + "play loop 0 " + SPLASH),
			RecordingSoundPool.events.subList(6, RecordingSoundPool.events.size()));
	}

	@Test
	public void pauseHoldsTheAudioThreadUntilResume() throws Exception
	{
		audio.loadSound(SPLASH, true);
		audio.playSound(SPLASH, true);
		audio.playSound(THEME, true);
		ShadowMediaPlayer player = player(0);
		await("stream started", () -> player.getState() == State.STARTED);
		controller.pause();
		// Pausing pauses the looping effect in its pool as well as the stream's player.
		awaitEvent(GLOBAL + "pause " + SPLASH);
		assertEquals(State.PAUSED, player.getState());
		audio.playSound(FLING, false);
		// A command sent while paused must not run: after 300 ms FLING still has no player.
		Thread.sleep(300);
		assertEquals(1, players.size());
		controller.resume();
		awaitEvent(GLOBAL + "resume " + SPLASH);
		// After resume the held command runs, so FLING's stream becomes player 1.
		await("stream resumed and the waiting command ran",
			() -> player.getState() == State.STARTED && players.size() == 2);
	}

	@Test
	public void endedStreamIsStoppedAndFailedOneRecovered() throws Exception
	{
		AudioManager.Sound ended = audio.playSound(THEME, false);
		ShadowMediaPlayer player = player(0);
		await("stream started", () -> player.getState() == State.STARTED);
		// Idling 300 ms, past the 200 ms duration, lets the shadow deliver completion on the main
		// looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		await("ended stream released", () -> player.getState() == State.END && !ended.isPlaying());
		AudioManager.Sound failed = audio.playSound(THEME, true);
		ShadowMediaPlayer failing = player(1);
		await("second stream started", () -> failing.getState() == State.STARTED);
		// As on a device, a player in its error state refuses stop().
		failing.setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		failing.invokeErrorListener(1, 0);
		await("failed stream recovered", () -> failing.getState() == State.END && !failed.isPlaying());
	}

	@Test
	public void pathNotInTheApkIsLoggedAndLaterCommandsRun() throws Exception
	{
		audio.loadSound("sounds/splash_missing.wav", true);
		audio.playSound("sounds/splash_missing.wav", false);
		AudioManager.Sound missing = audio.playSound("music/missing.wav", false);
		audio.loadSound(SPLASH, true);
		audio.playSound(SPLASH, false);
		awaitEvent(GLOBAL + "play loop 0 " + SPLASH);
		// Failed loads and plays record nothing, and the commands that follow them still run in
		// order.
		assertEquals(List.of(GLOBAL + "load " + SPLASH, GLOBAL + "play loop 0 " + SPLASH), RecordingSoundPool.events);
		// The stream that could not be cued is released and does not count as playing.
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertFalse(missing.isPlaying());
		// Both failures must appear in the log under AudioManager.TAG.
		String log = ShadowLog.getLogsForTag(AudioManager.TAG).toString();
		assertTrue(log, log.contains("Could not load sfx sounds/splash_missing.wav")
			&& log.contains("Could not cue stream 'music/missing.wav'"));
	}
}
