/*
 * Collects what the code sent to the game from ShadowLog under UnityPlayer.TAG, after idling the
 * main looper. The list covers the whole test, so callers either count entries or take the last
 * one.
 */
package com.brarotra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the game has received: the messages that reached UnityPlayer.UnitySendMessage. */
public final class UnityMessages {

    private UnityMessages() {
    }

    /** Runs what is due on the main thread, then gives every message so far as "object method message". */
    public static List<String> received() {
        // Idling first means messages posted to the main thread are included.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static String last() {
        List<String> messages = received();
        // null when nothing has been sent yet.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
