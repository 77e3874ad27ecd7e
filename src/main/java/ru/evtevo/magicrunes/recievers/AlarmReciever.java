/*
 * Turns a broadcast Intent into a status-bar notification for a charm. The title comes from the
 * charm_title extra, the body from the charm_end_notification string, and the charm_id extra
 * becomes the notification id. Any notification already posted under that id is cancelled before
 * the new one is posted.
 */
package ru.evtevo.magicrunes.recievers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import ru.evtevo.magicrunes.R;

public class AlarmReciever extends BroadcastReceiver {

	/**
	 * Extra keys the sender must use when putting the charm title and id into the Intent.
	 */
	public static String EXTRA_CHARM_TITLE_KEY = "charm_title";
	public static String EXTRA_CHARM_ID_KEY = "charm_id";

	@Override
	public void onReceive (Context context, Intent intent) {

		NotificationManager nManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE);
		android.support.v4.app.NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context);

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

		mBuilder.setSmallIcon(R.drawable.notification_icon)
				.setLargeIcon(largeIcon)
				.setContentTitle( intent.getStringExtra( EXTRA_CHARM_TITLE_KEY ) )
				.setContentText( context.getString( R.string.charm_end_notification ) )
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setColor( 0 );

		// Cancel current notification for a charm and post a new one.
		int charmId = intent.getIntExtra( EXTRA_CHARM_ID_KEY , 0 );
		// A missing charm_id extra yields 0, so every such alarm shares notification id 0.
		nManager.cancel( charmId );
		nManager.notify( charmId , mBuilder.build());
	}
}
