/*
 * Starts ForegroundService under Robolectric with a title and text, then checks the foreground
 * notification it posts: id 1, that title and text, the launcher icon, a channel that exists, and
 * a tap that opens MainActivity. A second start with a null intent, as in a sticky restart, must
 * still return START_STICKY.
 */
package com.talvoria

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    @Test
    fun postsForegroundNotificationOpeningMainActivity() {
        val application = RuntimeEnvironment.getApplication()
        val intent = Intent(application, ForegroundService::class.java)
            .putExtra(ForegroundService.KEY_CONTENT_TITLE, "Title")
            .putExtra(ForegroundService.KEY_CONTENT_TEXT, "Text")
        // create() then startCommand(0, 1) runs onCreate and then onStartCommand with flags 0 and
        // start id 1.
        val service = Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1).get()

        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        // getNotificationChannel gives null for an id that was never created, so this fails if the
        // service posts to a channel it did not set up.
        assertNotNull(application.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId))
        // The shadow keeps the intent the PendingIntent was built from, so its target component
        // can be checked.
        val opened = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)

        // The system restarts the sticky service with no intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2))
        // The id is still 1 after the null-intent start.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
    }
}
