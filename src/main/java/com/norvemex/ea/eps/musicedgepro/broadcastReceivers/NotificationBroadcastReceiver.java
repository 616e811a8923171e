/*
 * Carries out playback broadcasts on the running music service. An intent with an INDEX extra
 * plays the song at that queue position and stops there, whatever its action; otherwise the action
 * picks next, play/pause toggle, previous or stopping the service.
 */
package com.norvemex.ea.eps.musicedgepro.broadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvemex.ea.eps.musicedgepro.Common;
import com.norvemex.ea.eps.musicedgepro.services.MusicService;

public class NotificationBroadcastReceiver extends BroadcastReceiver
{

	private Common commonApp;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		commonApp = (Common) context.getApplicationContext();
		// INDEX is checked before the action, so a list row click merged into the widget's stop
		// template plays that row instead of stopping.
		if(intent.hasExtra("INDEX")) {
			if (commonApp.isServiceRunning()) {
				commonApp.getService().playSongAt(intent.getExtras().getInt("INDEX"));
			}
			return;
		}

		// Actions do nothing when the service is not running; any exception, such as from a null
		// action, is swallowed. Actions match case-insensitively.
		if (!commonApp.isServiceRunning())
			return;
		try
		{
			String action = intent.getAction();
		    // ACTION_PAUSE toggles rather than only pausing, and unmatched actions do nothing.
		    if ( action.equalsIgnoreCase( MusicService.ACTION_NEXT ) )
		    	commonApp.getService().playNext();
		    else if( action.equalsIgnoreCase( MusicService.ACTION_PAUSE ) ) 
		    	commonApp.getService().togglePlayPause();
		    else if( action.equalsIgnoreCase( MusicService.ACTION_PREVIOUS ) ) 
		    	commonApp.getService().playPrevious();
		    else if( action.equalsIgnoreCase( MusicService.ACTION_STOP ) ) 
		    	commonApp.getService().stopSelf();
		} catch(Exception ignored) { }

	}
}
