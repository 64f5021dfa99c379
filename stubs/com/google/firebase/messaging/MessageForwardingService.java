// Stand-in for Firebase Messaging's forwarding service: it logs the message it is handed and stops.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Logs the intent's action, data and extra keys, then stops itself; nothing is delivered onward.
 */
public class MessageForwardingService extends Service {

    private static final String TAG = "MessageForwarding";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "forward " + (intent == null ? "null" : intent.getAction() + " data:" + intent.getData()
                + " extras:" + (intent.getExtras() == null ? "{}" : intent.getExtras().keySet())));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
