/*
 * Bridges JavaScript calls from a Cordova web view to a bound music-playback service. execute
 * dispatches on the action name. initWithListeners stores the JavaScript callback name and the web
 * view, then obtains the service. If the service is already bound it is used at once; otherwise
 * the plugin registers for the connection event and starts the service. Every other action needs
 * mps to be set, forwards to the service, and converts times between seconds and milliseconds.
 * When the service reports that a track ended, the stored callback name is called in the web view
 * as a function with no arguments.
 */
package com.lanrolor.plugins.music;

import android.content.Context;
import android.util.Log;

import java.util.EventObject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IeMusicPlayer extends CordovaPlugin implements MusicPlayerService.TrackEndedListener,
														MusicPlayerController.ServiceConnectedListener  {

	public final static String TAG = IeMusicPlayer.class.getSimpleName();
	private static final String METHOD_initWithListeners = "initWithListeners";
	private static final String METHOD_isPlaying = "isPlaying";
	private static final String METHOD_playUrl = "playUrl";
	private static final String METHOD_play = "play";
	private static final String METHOD_pause = "pause";
	private static final String METHOD_stop = "stop";
	private static final String METHOD_getDuration = "getDuration";
	private static final String METHOD_getCurrentPosition = "getCurrentPosition";
	private static final String METHOD_getCurrentTrack = "getCurrentTrack";
	private static final String METHOD_seekToTime = "seekToTime";

	/**
	 * Static, so they are shared across plugin instances; initWithListeners sets them and
	 * onTrackEnded reads them.
	 */
	static private CordovaWebView gWebView;
	static private String cbOnTrackEnded;
	
	/**
	 * Stays null until init finds an already bound service or onServiceConnected fires; it gates
	 * every action except initWithListeners.
	 */
	private MusicPlayerService mps = null;
	
	private Context getApplicationContext() {
		return cordova.getActivity().getApplicationContext();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		Log.v(TAG, "execute: action=" + action);
        
        // Handled before the mps check because this action is what sets mps. Success is sent even
        // when the service is not yet connected, so a call made right after it can still get the
        // not-ready error.
        if (METHOD_initWithListeners.equals(action)) {
			Log.v(TAG + ":" + "execute", "args=" + args.toString() );
			cbOnTrackEnded = args.getString(0);
			gWebView = webView;
			init();
			callbackContext.success();
        	return true;
		}
		
		// The error has already gone back through callbackContext, so false here only tells
		// Cordova the call was not handled.
		if ( mps == null ) {
			Log.e(TAG,
					"IeMusicPlayer service is not ready. MUST call IeMusicPlayer.init() before use AND wait for service to be ready.");
			callbackContext
					.error("IeMusicPlayer service is not ready. MUST call IeMusicPlayer.init() before use AND wait for service to be ready.");
			return false;
		} else if (METHOD_isPlaying.equals(action)) {
			boolean isPlaying = isPlaying();
			// The boolean is sent to JavaScript as the integer 1 or 0.
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, isPlaying? 1 : 0);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (METHOD_playUrl.equals(action)) {
			// Positional arguments are url, title, text, albumId, workId, trackId; a missing or
			// mistyped one makes getString/getInt throw JSONException out of execute.
			String url = args.getString(0);
			String title = args.getString(1);
			String text = args.getString(2);
			int albumId = args.getInt(3);
			int workId = args.getInt(4);
			int trackId = args.getInt(5);
			
			playUrl(url, title, text, albumId, workId, trackId);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "");
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (METHOD_play.equals(action)) {
			play();
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
					"");
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (METHOD_pause.equals(action)) {
			pause();
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
					"");
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (METHOD_stop.equals(action)) {
			stop();
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
					"");
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (METHOD_getDuration.equals(action)) {
			float duration = this.getDuration();
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
					duration);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (METHOD_getCurrentPosition.equals(action)) {
			float position = this.getCurrentPosition();
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
					position);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (METHOD_getCurrentTrack.equals(action)) {
			MusicPlayerService.AudioTrack currentTrack = this.getCurrentTrack();
			// With no current track, JavaScript receives an empty object rather than an error.
			JSONObject resultObj = new JSONObject();
			
			if ( currentTrack != null ) {
				resultObj.put("albumId", currentTrack.albumId);
				resultObj.put("workId", currentTrack.workId);
				resultObj.put("trackId", currentTrack.trackId);
			}
			
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
					resultObj);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (METHOD_seekToTime.equals(action)) {
			// The argument is whole seconds; seekTo converts it to milliseconds.
			this.seekTo(args.getInt(0));
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
					"");
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else {
			Log.e(TAG, "Invalid action : " + action);
			callbackContext.error("Invalid action : " + action);
			return false;
		}
	}
	
	private void init() {		
		mps = MusicPlayerController.getMusicPlayerService();
		if ( mps != null ) {
			setupListeners();
		} else {
			// The listener is registered before Initialize so it is already in place when the
			// binding callback fires.
			MusicPlayerController.setServiceConnectedListener(this);
			MusicPlayerController.Initialize(getApplicationContext());
		}
	}
	
	private boolean isPlaying() {
		return mps.isPlaying();
	}
	
	private void playUrl(String url, String title, String text, int albumId, int workId, int trackId) {
		mps.playAudioTrack(mps.new AudioTrack(url, title, text, albumId, workId, trackId));
	}
	
	private void play() {
		mps.start();
	}
	
	private void pause() {
		mps.pause();
	}
	
	private void stop() {
		mps.stopMusic();
	}
	
	private float getDuration() {
		int durationMSeconds = mps.getDuration();
		// Milliseconds to seconds, e.g. 183500 becomes 183.5; the service reports 0 before the
		// track is prepared.
		return durationMSeconds / 1000f;
	}
	
	private float getCurrentPosition() {
		int positionMSeconds = mps.getCurrentPosition();
		return positionMSeconds / 1000f;
	}
	
	private void seekTo(int sec) {
		// For example, 90 becomes 90000. Values above 2147483 overflow the int multiplication and
		// wrap.
		int msec = sec * 1000;
		mps.seekTo(msec);
	}
	
	private MusicPlayerService.AudioTrack getCurrentTrack() {
		return mps.getCurrentTrack();
	}
	
	private void setupListeners() {
		// Clearing first leaves this instance as the only track-end listener, replacing one left
		// by an earlier instance.
		mps.removeAllTrackEndListeners();
        mps.addTrackEndListener(this);
	}
	
	@Override
	public void onServiceConnected(EventObject e) {
        // Called from the controller's connection callback, when the bound service has just been
        // stored there.
        mps =  MusicPlayerController.getMusicPlayerService();
        setupListeners();
	}

	@Override
	public void onTrackEnded(EventObject e) {
		// For example, a callback name "onEnd" produces the script "onEnd()".
		String jsContent = String.format("%s()", cbOnTrackEnded);
		gWebView.sendJavascript(jsContent);
	}
}
