/*
 * Static holder for the single bound MusicPlayerService. Initialize both starts and binds the
 * service with an explicit intent. When binding completes, the connection stores the service taken
 * from its local binder and notifies the one registered listener. getMusicPlayerService returns
 * null until then, and again after a disconnect.
 */
package com.lanrolor.plugins.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.EventObject;

public class MusicPlayerController {

    /**
     * Set when binding completes and cleared when the connection is lost; read by
     * getMusicPlayerService.
     */
    private static MusicPlayerService mBoundService = null;
    
    private static ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((MusicPlayerService.LocalBinder)service).getService();

            fireOnServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
        	mBoundService = null;
        }
    };
    
    /**
     * Holds one listener only; each call to setServiceConnectedListener replaces the previous one.
     */
    private static ServiceConnectedListener _serviceConnectedListener = null;
    public static void Initialize(Context context) {
        // Starting the service as well as binding it keeps it running after the binding goes away.
        context.startService(new Intent(context, MusicPlayerService.class));
        doBindService(context);
    }
    
    // Establish a connection with the service, using an explicit class name.
    private static void doBindService(Context context) {
    	context.bindService(new Intent(context, MusicPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
    }
    
    public static MusicPlayerService getMusicPlayerService () {
        return mBoundService;
    }
    
    public static synchronized void setServiceConnectedListener(ServiceConnectedListener listener) {
    	_serviceConnectedListener = listener;
    }
    
	private static synchronized void fireOnServiceConnected() {
		if ( _serviceConnectedListener != null ) {
			// The event source is the newly bound service.
			EventObject event = new EventObject(mBoundService);
			_serviceConnectedListener.onServiceConnected(event);
		}
	}
	
	public interface ServiceConnectedListener {
		void onServiceConnected(EventObject e);
	}
}
