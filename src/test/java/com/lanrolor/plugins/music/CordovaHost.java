/*
 * Drives the music plugin as a Cordova page would, under Robolectric. start() builds an activity,
 * feeds plugin.xml to Cordova's ConfigXmlParser, gives PluginManager a proxy web view that records
 * results and scripts into the page list, and registers the service's binder so the plugin's bind
 * reaches MusicPlayerService. exec() turns an action and its arguments into a JSONArray and hands
 * it to PluginManager with a new callback id; call() also idles the main looper, and play()
 * advances it by a time span. Each returns only the lines recorded since it began, using the page
 * list's size as a mark. start() must run before any call, and end() after, since end() uses the
 * ServiceController that start() made.
 */
package com.lanrolor.plugins.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.xmlpull.v1.XmlPullParser;

/**
 * Example host: does a Cordova app's part under Robolectric, which is Android here. Cordova's real
 * ConfigXmlParser reads the feature from plugin.xml and Cordova's real PluginManager passes each page
 * call to IeMusicPlayer. A web view stand-in records what the page receives, and Robolectric's
 * ShadowMediaPlayer is the audio device. Run it with
 * mvn -q test -Dtest=CordovaHost -Dcalls='[["initWithListeners","onEnd"],["isPlaying"],2]'
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {

	/**
	 * Serves both as the service name given to PluginManager and as the prefix of each callback
	 * id, so ids run IeMusicPlayer1, IeMusicPlayer2 and on.
	 */
	private static final String SERVICE = "IeMusicPlayer";

	/** What the page received, in order: "result: STATUS message" and "script: js". */
	private final List<String> page = new ArrayList<String>();
	/** Cordova's own dispatcher, as the app's web view holds it. */
	private PluginManager pluginManager;
	/** The service that Android creates when the plugin binds it. */
	private ServiceController<MusicPlayerService> service;
	/** Numbers each call's callback id, as cordova.js does. */
	private int callbackId = 0;

	/**
	 * Starts the app: its activity, Cordova around it, the plugin entries of plugin.xml, and the
	 * service that Android binds when the plugin asks for it.
	 */
	@Before
	public void start() throws Exception {
		// setup() takes the activity through its lifecycle to resumed, so Cordova gets a running
		// activity.
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		ConfigXmlParser config = new ConfigXmlParser();
		// The path is relative to the working directory, so the run must start from the folder
		// holding plugin.xml; the parsed plugin entries are what let PluginManager find the plugin
		// for the service name.
		try ( Reader reader = new FileReader("plugin.xml") ) {
			XmlPullParser xml = Xml.newPullParser();
			xml.setInput(reader);
			config.parse(xml);
		}
		// A dynamic proxy implements only the web view methods the host needs; every other method
		// answers false if it returns boolean, and null otherwise.
		CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CordovaWebView.class }, (proxy, method, args) -> {
			switch ( method.getName() ) {
			case "sendPluginResult":
				PluginResult result = (PluginResult) args[0];
				// StatusMessages is indexed by status number, and getMessage() gives the message
				// as JSON text, so an OK result of 1 is recorded as result: OK 1 and an empty
				// string as result: OK "".
				record("result: " + PluginResult.StatusMessages[result.getStatus()] + " " + result.getMessage());
				return null;
			case "sendJavascript":
				record("script: " + args[0]);
				return null;
			case "getPreferences":
				// Empty preferences, so every preference lookup falls back to its default.
				return new CordovaPreferences();
			default:
				return method.getReturnType() == boolean.class ? false : null;
			}
		});
		// init() must follow construction and come before any exec; the entries come from the
		// plugin.xml parsed above.
		pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
		pluginManager.init();

		Application application = RuntimeEnvironment.getApplication();
		// Only create() runs, so the service exists without being started; its binder from
		// onBind(null) is registered for the service's Intent, so a bind by the plugin is answered
		// with this binder once the main looper idles.
		service = Robolectric.buildService(MusicPlayerService.class).create();
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(application, MusicPlayerService.class),
				new ComponentName(application, MusicPlayerService.class), service.get().onBind(null));
	}

	/**
	 * Ends the service as Android does: destroyed, and its bound connections told.
	 */
	@After
	public void end() {
		// The service is destroyed first, then each bound connection is told it is disconnected,
		// with the same ComponentName that start() registered.
		service.destroy();
		Application application = RuntimeEnvironment.getApplication();
		for ( ServiceConnection connection : shadowOf(application).getBoundServiceConnections() ) {
			connection.onServiceDisconnected(new ComponentName(application, MusicPlayerService.class));
		}
	}

	/**
	 * Runs the page's calls given in the system property "calls".
	 */
	@Test
	public void run() throws Exception {
		String calls = System.getProperty("calls");
		// Without the property the test prints usage and passes, so a plain test run does nothing.
		if ( calls == null ) {
			System.out.println("Give the page's calls as -Dcalls='[[\"initWithListeners\",\"onEnd\"],"
					+ "[\"playUrl\",\"file:/tmp/song.wav\",\"Song\",\"Artist\",1,2,3],2,[\"getDuration\"]]': "
					+ "[action, arg...] is one call, a number is that many seconds of playback.");
			return;
		}
		JSONArray list = new JSONArray(calls);
		for ( int i = 0; i < list.length(); i++ ) {
			// optJSONArray gives null for an element that is not an array, so a bare number means
			// seconds of playback; getDouble throws on anything else, such as a string, and fails
			// the run.
			JSONArray call = list.optJSONArray(i);
			if ( call == null ) {
				play(list.getDouble(i));
			} else {
				// Elements are copied as JSON values, so numbers stay numbers and strings stay
				// strings when exec rebuilds the args array.
				Object[] words = new Object[call.length()];
				for ( int j = 0; j < words.length; j++ ) {
					words[j] = call.get(j);
				}
				call(words);
			}
		}
	}

	/**
	 * One page call, cordova.exec(ok, fail, "IeMusicPlayer", action, args), then the main looper
	 * idles so that the service connection and the prepared callback land.
	 * @return what the page received meanwhile
	 */
	public List<String> call(Object... call) {
		int from = page.size();
		exec(call);
		// idle() runs the tasks now due on the paused main looper without moving its clock, so
		// queued connection and prepared callbacks run but no playback time passes.
		shadowOf(Looper.getMainLooper()).idle();
		return since(from);
	}

	/**
	 * One page call, as the web view's bridge thread makes it, with no main looper work after it.
	 * A played local WAV file is first made known to the audio device with its real length.
	 * @return what the page received
	 */
	public List<String> exec(Object... call) {
		int from = page.size();
		JSONArray args = new JSONArray();
		// Element 0 is the action; the rest become the args array, which PluginManager receives as
		// JSON text.
		for ( int i = 1; i < call.length; i++ ) {
			args.put(call[i]);
		}
		System.out.println("> " + call[0] + " " + args);
		// The file's length is put in place before the plugin hands the URL to its media player.
		if ( "playUrl".equals(call[0]) && call.length > 1 ) {
			tellDevice(String.valueOf(call[1]));
		}
		// Results are recorded as the proxy receives them, so anything the plugin answers
		// synchronously is in this call's return.
		pluginManager.exec(SERVICE, String.valueOf(call[0]), SERVICE + (++callbackId), args.toString());
		return since(from);
	}

	/**
	 * Lets that many seconds of playback pass.
	 * @return what the page received meanwhile
	 */
	public List<String> play(double seconds) {
		int from = page.size();
		System.out.println("> " + seconds + " s");
		// Seconds are rounded to whole milliseconds, so 1.5 becomes 1500 ms; events due within
		// that span run, such as the end of a track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(seconds * 1000)));
		return since(from);
	}

	/**
	 * A new page is loaded: Cordova drops its plugin instances and creates new ones on their next call.
	 */
	public void reload() {
		pluginManager.init();
	}

	/**
	 * Writes a silent mono WAV file of the given length.
	 * @return its file: URL
	 */
	public static String wav(File file, double seconds) throws Exception {
		// 8000 frames per second, 16-bit signed little-endian, one channel, so each frame is 2
		// bytes.
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		// For 3.5 seconds this gives 28000 frames, so the zeroed buffer below holds 56000 bytes.
		long frames = Math.round(seconds * 8000);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[(int) frames * 2]),
				format, frames), AudioFileFormat.Type.WAVE, file);
		// The file: URI form is what tellDevice turns back into a File through URI.create.
		return file.toURI().toString();
	}

	/**
	 * Tells ShadowMediaPlayer the real length of a readable local audio file; any other stays unknown.
	 */
	private void tellDevice(String url) {
		// new File(URI) accepts only absolute file: URIs; any other URL, or a file AudioSystem
		// can't read, lands in the catch.
		try ( AudioInputStream audio = AudioSystem.getAudioInputStream(new File(URI.create(url))) ) {
			// Frame count over frame rate gives the length: 28000 frames at 8000 per second is
			// 3500 ms.
			int ms = (int) Math.round(audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
			// The key is built from the same URL string the plugin is given, so ShadowMediaPlayer
			// can match it; the second argument is a preparation delay of 0 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(ms, 0));
		} catch ( Exception e ) {
			// The failure is printed and swallowed, so the call still goes to the plugin with the
			// length unknown.
			System.out.println("  (" + url + " can't be read: " + e + ")");
		}
	}

	/**
	 * @return what the page received after the first "from" lines
	 */
	private List<String> since(int from) {
		// A copy, so later records don't change a list already returned.
		return new ArrayList<String>(page.subList(from, page.size()));
	}

	/**
	 * Prints and keeps one thing that the page received.
	 */
	private void record(String line) {
		System.out.println("  " + line);
		page.add(line);
	}
}
