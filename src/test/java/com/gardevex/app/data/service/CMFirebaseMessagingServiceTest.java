/*
 * Drives the app's Firebase messaging service under Robolectric. A new token must be stored in
 * Preferences and sent to the server with the device id. A data message must become exactly one
 * notification on a channel named after the package; its small icon is the downloaded image, or a
 * 48-pixel launcher icon when the download fails or yields no image.
 */
package com.gardevex.app.data.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import com.gardevex.app.App;
import com.gardevex.app.TestServer;
import com.gardevex.app.data.preferences.Preferences;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class CMFirebaseMessagingServiceTest {

    private CMFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        service = Robolectric.setupService(CMFirebaseMessagingService.class);
    }

    @Test
    public void newTokenIsSentWithTheDeviceId() throws Exception {
        String id = App.getRepository().requestAdvertisingId();
        service.onNewToken("push-" + id);

        TestServer.awaitLine("push_subscribe {pushtoken=push-" + id + ", deviceid=" + id + "}");
        assertEquals("push-" + id, new Preferences(service).getToken());
    }

    @Test
    public void messageBecomesANotificationWithTheDownloadedIcon() {
        // Served from the server's photos folder; its width of 24 tells it apart from the 48-pixel
        // fallback.
        Notification notification = receive("https://app-domain.example/photos/icon.png");

        assertEquals("Hi there", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have a new match", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(24, notification.getSmallIcon().getBitmap().getWidth());
        assertEquals("View", notification.actions[0].title);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://app-domain.example/match/5", tap.getDataString());
    }

    @Test
    public void unreachableIconFallsBackToTheLauncherIcon() {
        // Port 1 has no server behind it, so the connection fails and the service must fall back.
        Notification notification = receive("https://app-domain.example:1/icon.png");

        assertEquals(Icon.TYPE_BITMAP, notification.getSmallIcon().getType());
        assertEquals(48, notification.getSmallIcon().getBitmap().getWidth());
    }

    @Test
    public void iconThatIsNoImageFallsBackToTheLauncherIcon() {
        // Decodes as a device does: data that is no image gives no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // This URL returns a successful JSON body from the girls endpoint, which is no image.
        Notification notification = receive("https://app-domain.example/api/girls?offset=0&limit=1");

        assertEquals(48, notification.getSmallIcon().getBitmap().getWidth());
    }

    private Notification receive(String icon) {
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com")
                .addData("title", "Hi there").addData("body", "You have a new match")
                .addData("icon", icon).addData("click_url", "https://app-domain.example/match/5").build());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("com.gardevex.app"));
        // Exactly one, so get(0) is the notification for this message.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }
}
