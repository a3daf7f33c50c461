/*
 * Checks the plugin's answers to page calls by driving a CordovaHost, whose start() and end() are
 * run by hand around each test because the host is a plain object here. Most tests bind the
 * service with initWithListeners, play a silent 3.5-second WAV and compare the exact lines the
 * page receives. The difference between call(), which idles the main looper, and exec(), which
 * does not, lets tests catch states such as not yet bound or still preparing.
 * MusicPlayerController.getMusicPlayerService() gives the bound service for checks on its
 * foreground notification.
 */
package com.lanrolor.plugins.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

/**
 * Each job of the plugin, called as a page calls it through the example host.
 */
@RunWith(RobolectricTestRunner.class)
public class IeMusicPlayerTest {

	/**
	 * The exact error text the plugin returns for an action before the service is bound; the
	 * quotes come from the message being JSON text.
	 */
	private static final String NOT_READY = "result: Error \"IeMusicPlayer service is not ready."
			+ " MUST call IeMusicPlayer.init() before use AND wait for service to be ready.\"";

	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so song.wav never
	 * carries over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final CordovaHost host = new CordovaHost();
	private String song;

	@Before
	public void start() throws Exception {
		host.start();
		// A length of 3.5 seconds gives a fractional duration to check the seconds conversion, and
		// play(4) runs past it.
		song = CordovaHost.wav(folder.newFile("song.wav"), 3.5);
	}

	@After
	public void end() {
		host.end();
	}

	/**
	 * Connects, plays the song and lets it be prepared.
	 * @return the service's shadow
	 */
	private ShadowService playSong() {
		host.call("initWithListeners", "onEnd");
		host.call("playUrl", song, "Song", "Artist", 1, 2, 3);
		// Read after playUrl has been idled, so the service is bound and the track prepared.
		return shadowOf(MusicPlayerController.getMusicPlayerService());
	}

	@Test
	public void actionsFailUntilInitWithListenersHasBoundTheService() {
		assertEquals(List.of(NOT_READY), host.call("isPlaying"));
		// exec only queues the bind, and call answers isPlaying before it idles, so the next call
		// still fails and the one after it succeeds.
		host.exec("initWithListeners", "onEnd");
		// Bound only once the main looper has run.
		assertEquals(List.of(NOT_READY), host.call("isPlaying"));
		assertEquals(List.of("result: OK 0"), host.call("isPlaying"));
	}

	@Test
	public void playUrlPreparesThenPlaysInTheForegroundWithTheTrack() {
		host.call("initWithListeners", "onEnd");
		assertEquals(List.of("result: OK {}"), host.call("getCurrentTrack"));
		// An empty string is playUrl's success answer; exec leaves the looper paused, so the track
		// is still preparing.
		assertEquals(List.of("result: OK \"\""), host.exec("playUrl", song, "Song", "Artist", 1, 2, 3));
		// Answered while preparing; the prepared callback lands after it.
		assertEquals(List.of("result: OK 1"), host.call("isPlaying"));

		ShadowService service = shadowOf(MusicPlayerController.getMusicPlayerService());
		// After the prepared callback the service is in the foreground, and its notification
		// carries playUrl's second and third arguments as title and text.
		assertFalse(service.isForegroundStopped());
		Notification notification = service.getLastForegroundNotification();
		assertEquals("Song", shadowOf(notification).getContentTitle());
		assertEquals("Artist", shadowOf(notification).getContentText());
		assertEquals(List.of("result: OK 1"), host.call("isPlaying"));
		// The last three playUrl arguments come back under albumId, workId and trackId, in that
		// order.
		assertEquals(List.of("result: OK {\"albumId\":1,\"workId\":2,\"trackId\":3}"), host.call("getCurrentTrack"));
	}

	@Test
	public void durationAndPositionAreSeconds() {
		host.call("initWithListeners", "onEnd");
		host.exec("playUrl", song, "Song", "Artist", 1, 2, 3);
		// Before preparation the duration is 0.0; once the call has idled it is 3.5, the WAV's
		// length in seconds rather than the 3500 ms given to the player.
		assertEquals(List.of("result: OK 0.0"), host.call("getDuration"));
		assertEquals(List.of("result: OK 3.5"), host.call("getDuration"));
		host.play(1.5);
		assertEquals(List.of("result: OK 1.5"), host.call("getCurrentPosition"));
	}

	@Test
	public void seekToTimeTakesSecondsAndStopsHalfASecondBeforeTheEnd() {
		host.call("initWithListeners", "onEnd");
		// Before a track is prepared there is nothing to seek in.
		assertEquals(List.of("result: OK \"\""), host.call("seekToTime", 2));
		host.call("playUrl", song, "Song", "Artist", 1, 2, 3);
		host.call("seekToTime", 2);
		assertEquals(List.of("result: OK 2.0"), host.call("getCurrentPosition"));
		// 9 is past the 3.5-second end, so the position settles at 3.0, half a second before the
		// end.
		host.call("seekToTime", 9);
		assertEquals(List.of("result: OK 3.0"), host.call("getCurrentPosition"));
	}

	@Test
	public void pauseLeavesTheForegroundAndPlayResumes() {
		host.call("initWithListeners", "onEnd");
		// Before a track there is nothing to pause or resume.
		assertEquals(List.of("result: OK \"\""), host.call("pause"));
		assertEquals(List.of("result: OK \"\""), host.call("play"));
		ShadowService service = playSong();
		host.call("pause");
		assertEquals(List.of("result: OK 0"), host.call("isPlaying"));
		// Pausing drops the foreground state, and play brings it back.
		assertTrue(service.isForegroundStopped());

		host.call("play");
		assertEquals(List.of("result: OK 1"), host.call("isPlaying"));
		assertFalse(service.isForegroundStopped());
	}

	@Test
	public void stopEndsPlayback() {
		ShadowService service = playSong();
		host.play(1);
		host.call("stop");
		assertEquals(List.of("result: OK 0"), host.call("isPlaying"));
		assertTrue(service.isForegroundStopped());

		// A track still preparing is dropped and does not start later.
		host.exec("playUrl", song, "Song", "Artist", 1, 2, 3);
		// stop comes before any looper idle, while the track is still preparing, so the 4 seconds
		// that follow send nothing to the page, not even onEnd.
		host.exec("stop");
		assertEquals(List.of(), host.play(4));
		assertEquals(List.of("result: OK 0"), host.call("isPlaying"));
		assertTrue(service.isForegroundStopped());
	}

	@Test
	public void trackEndCallsThePagesFunctionOnceFromTheLatestPage() {
		playSong();
		// 4 seconds run past the 3.5-second track, so the function named in initWithListeners is
		// called once with no arguments.
		assertEquals(List.of("script: onEnd()"), host.play(4));

		// reload() starts the plugin manager afresh as a new page does; afterwards only the new
		// page's function is called, not onEnd as well.
		host.reload();
		host.call("initWithListeners", "onEndAfterReload");
		host.call("playUrl", song, "Song", "Artist", 1, 2, 3);
		assertEquals(List.of("script: onEndAfterReload()"), host.play(4));
	}

	@Test
	public void badCallsGetErrors() {
		host.call("initWithListeners", "onEnd");
		// An action the plugin doesn't know gets an Error result naming it.
		assertEquals(List.of("result: Error \"Invalid action : rewind\""), host.call("rewind"));
		// Five arguments instead of six, and a string where a number is wanted, both give a JSON
		// error rather than an action error.
		assertEquals(List.of("result: JSON error \"JSON error\""), host.call("playUrl", song, "Song", "Artist", 1, 2));
		assertEquals(List.of("result: JSON error \"JSON error\""), host.call("playUrl", song, "Song", "Artist", 1, "two", 3));
	}
}
