/*
 * An Android service that owns one MediaPlayer and streams a track from its URL. playAudioTrack
 * records the track, resets the player and prepares it asynchronously. onPrepared then raises a
 * foreground notification, starts playback and notifies track-changed listeners. onCompletion
 * removes the notification and notifies track-ended listeners. The isPreparing and isPrepared
 * flags are shared by these callbacks and by stop, seek, duration and isPlaying. Duration and
 * seeking work only once the track is prepared.
 */
package com.lanrolor.plugins.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.MediaController;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

public class MusicPlayerService extends Service implements MediaController.MediaPlayerControl {

    private static final String LOG_TAG = MusicPlayerService.class.getSimpleName();
    // Constants that identify the various notifications
    private int NOTIFICATION_MUSIC_PLAYING = 131313;
    
    /**
     * Returned from onBind; the controller casts it to LocalBinder to reach this instance.
     */
    private final IBinder mBinder = new LocalBinder();
    
    private MediaPlayer mMediaPlayer;
    /**
     * True from playAudioTrack until onPrepared, an error, a failed setup or stopMusic.
     */
    private boolean isPreparing = false;
    /**
     * True from onPrepared until the next playAudioTrack, stopMusic or error. It is not cleared on
     * completion, so duration and seeking still work after a track ends.
     */
    private boolean isPrepared = false;
    private AudioTrack currentTrack = null;
    
    private String mPkgName;
    private int rIdIcon;
    
    @Override
	public void onCreate() {
    	Resources r = this.getResources();
    	mPkgName = this.getPackageName();
    	// Resource id of the drawable named "icon" in the app's package, or 0 when there is none;
    	// used as the notification icon.
    	rIdIcon = r.getIdentifier("icon", "drawable", mPkgName);
	}

	@Override 
    public int onStartCommand(Intent intent, int flags, int startId){
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
	
    @Override
    public void onDestroy() {
    	// Make sure our notification is gone.
    	stopForeground(true);
    	// The player exists only after the first playAudioTrack.
    	if ( mMediaPlayer != null ) {
    		mMediaPlayer.release();
    	}
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    public class LocalBinder extends Binder {
    	MusicPlayerService getService() {
            return MusicPlayerService.this;
        }
    }
    
	public MediaPlayer getmMediaPlayer() {
		return mMediaPlayer;
	}
    
    public boolean isPreparing() {
		return isPreparing;
	}

	public boolean isPrepared() {
		return isPrepared;
	}

	public AudioTrack getCurrentTrack() {
		return currentTrack;
	}
	
	/**
	 * Flags are set before preparing, so isPlaying reports true from this call until prepared or
	 * error. The player and its listeners are created once; reset returns it to idle so a new data
	 * source can be set. Failures are only logged, and end preparing.
	 */
	public void playAudioTrack(AudioTrack audioTrack) {
		this.currentTrack = audioTrack;
		this.isPrepared = false;
		this.isPreparing = true;
		this.percentBuffered = 0;
		try {
			if ( this.mMediaPlayer == null ) {
				this.mMediaPlayer = new MediaPlayer();
				this.mMediaPlayer.setOnCompletionListener(onCompletionListener);
				this.mMediaPlayer.setOnPreparedListener(onPreparedListener);
				this.mMediaPlayer.setOnErrorListener(onErrorListener);
				this.mMediaPlayer.setOnBufferingUpdateListener(onBufferingUpdateListener);
				this.mMediaPlayer.setOnSeekCompleteListener(onSeekCompleteListener);
			}
			this.mMediaPlayer.reset();
			this.mMediaPlayer.setDataSource(this.currentTrack.url);
			// Returns at once; playback continues in onPrepared, or in onError if preparation
			// fails.
			this.mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			this.isPreparing = false;
			Log.e(LOG_TAG, "error: " + e.getMessage(), e);
		}
	}
	
	public void stopMusic() {
		
		stopForeground(true);
		
		// Captured before the flags are cleared, because the branch below depends on it.
		boolean wasPreparing = isPreparing;
		isPrepared = false;
		isPreparing = false;
		percentBuffered = 0;
		
		try {
			// Stop and reset happen only while playing, and reset alone while preparing, so that
			// onPrepared does not start the track. A paused player keeps its data source.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
				mMediaPlayer.reset();
			} else if ( wasPreparing ) {
				mMediaPlayer.reset();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "error: " + e.getMessage(), e);
		} 
	}
	
	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
	        // The notification uses currentTrack's title and text, which playAudioTrack has just
	        // set.
	        startForegroundCompat(NOTIFICATION_MUSIC_PLAYING);
			isPrepared = true;
			isPreparing = false;
			mp.start();
			fireOnTrackChanged();
		}
	};
	
	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// Remove the notification
			stopForeground(true);
			// Listeners run after the notification is gone; the player keeps its prepared state.
			fireOnTrackEnded();
		}
	};
	
	private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {

			// Remove the notification
			stopForeground(true);
			
			isPrepared = false;
			isPreparing = false;
			percentBuffered = 0;
			
			mMediaPlayer.reset();
			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion.
			return true;
		}
	};

	private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
		public void onSeekComplete(MediaPlayer mp) {
		}
	};

	/**
	 * Percentage from 0 to 100 reported by buffering updates; reset to 0 by play, stop and error.
	 */
	private int percentBuffered = 0;

	private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			percentBuffered = percent;
		}
	};
	
	private List<TrackChangedListener> _trackChangedListeners = new ArrayList<TrackChangedListener>();
	
	/**
	 * Duplicates are ignored, so adding the same listener twice still gives one event.
	 */
	public synchronized void addTrackChangedListener(TrackChangedListener listener) {
		if ( !_trackChangedListeners.contains(listener) ) {
			_trackChangedListeners.add(listener);
		}
	}
	
	public synchronized void removeTrackChangedListener(TrackChangedListener listener) {
		_trackChangedListeners.remove(listener);
	}
	
	public synchronized void removeAllTrackChangedListeners() {
		_trackChangedListeners.clear();
	}
	
	/**
	 * Listeners run on the calling thread while the service lock is held.
	 */
	private synchronized void fireOnTrackChanged() {
		EventObject event = new EventObject(this);
	
		Iterator<TrackChangedListener> i = _trackChangedListeners.iterator();
		while(i.hasNext())  {
			i.next().onTrackChanged(event);
	    }
	}
	
	public interface TrackChangedListener {
		void onTrackChanged(EventObject e);
	}
	
	private List<TrackEndedListener> _trackEndedListeners = new ArrayList<TrackEndedListener>();
	
	public synchronized void addTrackEndListener(TrackEndedListener listener) {
		if ( !_trackEndedListeners.contains(listener) ) {
			_trackEndedListeners.add(listener);
		}
	}
	
	public synchronized void removeTrackEndListener(TrackEndedListener listener) {
		_trackEndedListeners.remove(listener);
	}
	
	public synchronized void removeAllTrackEndListeners() {
		_trackEndedListeners.clear();
	}
	
	/**
	 * Called from onCompletion; each registered listener gets an event whose source is this
	 * service.
	 */
	private synchronized void fireOnTrackEnded() {
		EventObject event = new EventObject(this);
	
		Iterator<TrackEndedListener> i = _trackEndedListeners.iterator();
		while(i.hasNext())  {
			i.next().onTrackEnded(event);
	    }
	}
	
	public interface TrackEndedListener {
		void onTrackEnded(EventObject e);
	}
	
	@Override
	public int getAudioSessionId() {
		// Always 0; no audio session id is exposed.
		return 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getBufferPercentage() {
		return percentBuffered;
	}

	@Override
	public int getCurrentPosition() {
		return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getDuration() {
		// 0 until onPrepared has run, because MediaPlayer has no duration before preparation.
		return isPrepared ? mMediaPlayer.getDuration() : 0;
	}

	@Override
	public boolean isPlaying() {
		// Reports true while preparing, before any audio is heard, so a freshly requested track
		// counts as playing.
		return isPreparing || (mMediaPlayer != null && mMediaPlayer.isPlaying());
	}

	@Override
	public void pause() {
		
		// Remove the notification
		stopForeground(true);

		// The notification is removed even when no player exists yet.
		if ( mMediaPlayer != null ) {
			mMediaPlayer.pause();
		}
	}
	
	@Override
	public void seekTo(int pos) {
		
		// A position at or past the end seeks 500 ms before the end, e.g. duration 180000 and pos
		// 200000 seek to 179500. Before the track is prepared there is nothing to seek in.
		if ( !isPrepared ) {
			return;
		}
		int totalDuration = getDuration();
		if( pos >= totalDuration ) {
			// wind back 500 ms
			mMediaPlayer.seekTo(totalDuration-500);
		} else {
			mMediaPlayer.seekTo(pos);
		}
	}
	
	@Override
	public void start() {
		// Nothing to resume before a track is played.
		if ( mMediaPlayer == null ) {
			return;
		}
        // Resuming raises the notification again, because pause removed it.
        startForegroundCompat(NOTIFICATION_MUSIC_PLAYING);
		mMediaPlayer.start();
	}
	
	@SuppressWarnings("deprecation")
	private void startForegroundCompat(int id) {
        // Create intent that will bring our app to the front, as if it was tapped in the app launcher.
		PackageManager pm = this.getPackageManager();
		// Launch intent of this app's own package, wrapped as an immutable PendingIntent for the
		// notification tap.
		Intent intent = pm.getLaunchIntentForPackage(this.mPkgName);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        int icon = rIdIcon;
        CharSequence tickerText = "";
        long when = 0;

		Notification notification = new Notification(icon, tickerText, when);
		
        // The ticker shows the track's text, and the content shows its title and text.
        CharSequence contentText = currentTrack.text;
        notification.tickerText = contentText;
        notification.setLatestEventInfo(this, currentTrack.title, contentText, contentIntent);
        
		// Foreground status lasts until stopForeground in pause, stop, completion, error or
		// destroy.
		startForeground(id, notification);
		
		return;
	}
	
	/**
	 * A non-static inner class, so each instance is created through a service instance, as in
	 * mps.new AudioTrack(...).
	 */
	public class AudioTrack {
		
		public String title;
		public String text;
		public String url;
		public int albumId;
		public int workId;
		public int trackId;
		
		public AudioTrack(String url, String title, String text, int albumId, int workId, int trackId) {
			this.url = url;
			this.title = title;
			this.text = text;
			this.albumId = albumId;
			this.workId = workId;
			this.trackId = trackId;
		}
	}
}
