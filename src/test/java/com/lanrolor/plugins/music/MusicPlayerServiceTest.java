/*
 * Checks MusicPlayerService directly through its listener methods and its media player, with a
 * CordovaHost binding it. start() runs the host, writes a one-second WAV and calls
 * initWithListeners, so that MusicPlayerController holds the bound service before each test. Tests
 * then drive playback with page calls and inspect what the listeners or the shadows report.
 */
package com.lanrolor.plugins.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * MusicPlayerService's rules that its callers rely on, with the service bound by the example host.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final CordovaHost host = new CordovaHost();
	private String song;
	private MusicPlayerService service;

	@Before
	public void start() throws Exception {
		host.start();
		song = CordovaHost.wav(folder.newFile("song.wav"), 1);
		host.call("initWithListeners", "onEnd");
		service = MusicPlayerController.getMusicPlayerService();
	}

	@After
	public void end() {
		host.end();
	}

	@Test
	public void listenersAreToldOnceAndNotAfterRemoval() {
		List<String> told = new ArrayList<String>();
		MusicPlayerService.TrackChangedListener changed = e -> told.add("changed");
		MusicPlayerService.TrackEndedListener ended = e -> told.add("ended");
		service.addTrackChangedListener(changed);
		// Each listener is added twice, yet the test expects a single notice per event.
		service.addTrackChangedListener(changed);
		service.addTrackEndListener(ended);
		service.addTrackEndListener(ended);
		host.call("playUrl", song, "Song", "Artist", 1, 2, 3);
		// 2 seconds pass the one-second track, so its end is reached.
		host.play(2);
		assertEquals(List.of("changed", "ended"), told);

		told.clear();
		service.removeTrackChangedListener(changed);
		service.removeTrackEndListener(ended);
		// The same playback again, now with both listeners removed, must tell neither.
		host.call("playUrl", song, "Song", "Artist", 1, 2, 3);
		host.play(2);
		assertEquals(List.of(), told);
	}

	@Test
	public void mediaErrorWhilePreparingTheNextTrackStopsPlayingAndDropsTheNotification() {
		host.call("playUrl", song, "Song", "Artist", 1, 2, 3);
		// exec leaves the next track preparing, so the error below is raised while it prepares.
		host.exec("playUrl", song, "Next", "Artist", 1, 2, 4);
		// The error is fed straight into the player's error listener through its shadow.
		shadowOf(service.getmMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals(List.of("result: OK 0"), host.call("isPlaying"));
		// After the error nothing plays and the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
