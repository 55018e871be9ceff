/*
 * Checks the audio side of JavaUtil: background channels on MediaPlayer, sound effects on a
 * SoundPool, and how both follow pause, resume and window focus. The pool is a private static in
 * MediaPlayers and its play list a private field of Robolectric's shadow, so both are read by
 * reflection.
 */
package jp.co.evmeto.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import jp.co.evmeto.appcore.proxy.JavaUtil;
import jp.co.evmeto.appcore.proxy.MediaPlayers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private static ShadowSoundPool pool() throws Exception {
		Field field = MediaPlayers.class.getDeclaredField("sound_pool_");
		// The field is static, hence get(null).
		field.setAccessible(true);
		return shadowOf((SoundPool) field.get(null));
	}

	/** What the pool played (its sounds come from asset descriptors, which the shadow doesn't name). */
	@SuppressWarnings("unchecked")
	private static List<ShadowSoundPool.Playback> plays() throws Exception {
		Field field = ShadowSoundPool.class.getDeclaredField("playedSounds");
		field.setAccessible(true);
		// Each call reads sound_pool_ afresh, so it reports on whatever pool the field holds at
		// that moment.
		return (List<ShadowSoundPool.Playback>) field.get(pool());
	}

	@Test
	public void bgmChannelsPlayFromAssetsAndLoopingOnesRestartOnFocus() throws Exception {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records every MediaPlayer created, since JavaUtil hands out only channel numbers.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Gives every data source a 1000 ms length so the shadow players can be prepared and
		// started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Game game = Game.launch();
		int ch = JavaUtil.createMediaPlayer("bgm_test.m4a");
		assertTrue(ch >= 0);
		JavaUtil.setLoopMediaPlayer(ch, true);
		JavaUtil.setVolumeMediaPlayer(ch, 0.5f);
		JavaUtil.startMediaPlayer(ch);
		assertTrue(JavaUtil.isPlayingMediaPlayer(ch));
		Game.idle();
		// The lookup assumes the last four players made are the channels in order, so channel ch
		// sits at size - 4 + ch.
		MediaPlayer player = players.get(players.size() - 4 + ch);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertTrue(player.isLooping());
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);

		int quiet = JavaUtil.createMediaPlayer("bgm_test.ogg");
		JavaUtil.setLoopMediaPlayer(quiet, true);
		JavaUtil.startMediaPlayer(quiet);
		Game.idle();

		JavaUtil.pauseMediaPlayer(ch);
		assertFalse(JavaUtil.isPlayingMediaPlayer(ch));
		JavaUtil.startMediaPlayer(ch);
		// Pausing the activity stops the playing channel; resume with focus restarts it because it
		// loops.
		game.controller.pause();
		assertFalse(JavaUtil.isPlayingMediaPlayer(ch));
		game.controller.resume().windowFocusChanged(true);
		assertTrue(JavaUtil.isPlayingMediaPlayer(ch));
		// A channel given no volume plays at full volume again after the pause.
		assertEquals(1.0f, shadowOf(players.get(players.size() - 4 + quiet)).getLeftVolume(), 0f);
		JavaUtil.stopAllMedia();
		assertFalse(JavaUtil.isPlayingMediaPlayer(ch));

		// Once released, the channel's number is free and the next create returns it.
		JavaUtil.releaseMediaPlayer(ch);
		assertEquals(ch, JavaUtil.createMediaPlayer("bgm_test.ogg"));
	}

	@Test
	public void preloadedSoundEffectsGoToTheSoundPoolAndChannelsRunOut() throws Exception {
		Game.launch();
		int ch = JavaUtil.createMediaPlayer("se_bomb3.caf");
		JavaUtil.startMediaPlayer(ch);
		// A preloaded se_ file plays through the pool rather than a MediaPlayer, so the pool
		// records one play.
		assertEquals(1, plays().size());
		JavaUtil.createMediaPlayer("se_button65.m4a");
		JavaUtil.createMediaPlayer("se_attack02.aif");
		JavaUtil.createMediaPlayer("se_button57.ogg");
		// After four creates in a row the fifth returns -1, as does a file that is absent.
		assertEquals(-1, JavaUtil.createMediaPlayer("se_button57.ogg"));
		assertEquals(-1, JavaUtil.createMediaPlayer("missing.ogg"));
	}

	@Test
	public void soundEffectsPlayOnlyWithFocusAndNotOnceUnloaded() throws Exception {
		Game game = Game.launch();
		int id = JavaUtil.loadSoundPool("bgm_test.ogg", 8);
		JavaUtil.playSoundPool(id, 0.25f, 0);
		ShadowSoundPool.Playback play = plays().get(0);
		// The play records its volume, 0.25, as the left volume.
		assertEquals(0.25f, play.leftVolume, 0f);
		JavaUtil.setVolumeSoundPool(id, 1.0f);
		JavaUtil.setLoopSoundPool(id, -1);

		game.controller.pause().resume();
		JavaUtil.playSoundPool(id, 1.0f, 0);
		game.controller.windowFocusChanged(true);
		// Read afresh, the pool shows no plays: the play sent after resume but before focus came
		// back did not reach it.
		assertTrue(plays().isEmpty());
		JavaUtil.playSoundPool(id, 1.0f, -1);
		// A loop of -1 passes through to the pool unchanged.
		assertEquals(-1, plays().get(0).loop);

		JavaUtil.unloadSoundPool(id);
		JavaUtil.playSoundPool(id, 1.0f, 0);
		// Once unloaded, a play adds nothing to the one already recorded.
		assertEquals(1, plays().size());
	}
}
