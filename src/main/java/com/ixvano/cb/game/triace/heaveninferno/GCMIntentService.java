/*
 * Receives push-service callbacks and turns incoming messages into a status-bar notification.
 * Registration results go into the static registration field of HIActivity, which started
 * registration in its onCreate with the same sender id returned here. An incoming message's
 * "message" extra is shown through putNotification, and tapping the notification reopens
 * HIActivity.
 */
package com.ixvano.cb.game.triace.heaveninferno;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
    @Override
    protected String[] getSenderIds(Context context) {
    	// This is the same constant HIActivity passes to GCMRegistrar.register, so registration
    	// and message delivery name one sender.
    	return new String[]{
            HIActivity.GCM_PROJECT_ID
    	};
    }
    @Override
    public void onRegistered(Context context, String registrationId) {
    	//正常にGCMサーバーに登録できた場合に呼び出される。
    	HIActivity.mRegistrationID = registrationId;
    	Log.d(this.toString(), registrationId);
    }
    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	//GCMサーバーから正常に抹消された場合に呼び出される。
    	HIActivity.mRegistrationID = "";
    }
    @Override
    public void onError(Context context, String errorId) {
    	//GCMに関連するエラーが発生した場合に呼び出される。
    	
    }
    @Override
    protected void onMessage(Context context, Intent intent) {
    	//GCMサーバーからデータが渡ってきた時に呼び出される。
    	String message = intent.getStringExtra("message");
    	putNotification(context, message);
    }
    private static void putNotification(Context context, String message) {
    	//受け取ったメッセージを通知として表示する
        Intent intent = new Intent(context, HIActivity.class);
        // The intent names only HIActivity and carries none of the message data, so tapping just
        // brings the game forward.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        String title = context.getResources().getString(R.string.app_name);

        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setTicker(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.icon);
        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The flag is set on the built notification before notify, so a tap also removes it from
        // the bar.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 1 means each new message replaces the previous notification instead of
        // stacking another one.
        manager.notify(1, notification);

        Log.i("GCMIntentService", "Notification:" + message);
    }
}
