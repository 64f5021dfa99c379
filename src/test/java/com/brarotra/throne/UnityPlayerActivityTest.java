package com.brarotra.throne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.brarotra.device.DataUtils;
import com.brarotra.googleplatform.GoogleConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    @Test
    public void startRecordsAvailabilityVersionAndAsksForNotifications() {
        GoogleConnector.errorcode = -1;
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();

        assertEquals(0, GoogleConnector.errorcode);
        assertEquals(531, DataUtils.getSharedPreferences().getInt("KEY_CURRENT_VERSION_CODE", -1));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
