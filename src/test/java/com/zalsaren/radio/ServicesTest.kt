/*
 * Starts RadioService and RecService under Robolectric and checks their foreground notifications
 * and shutdown. RadioService's notification title must equal the shared engine's frequency text,
 * and destroying the service stops the foreground and removes the notification. RecService is
 * given RESULT_OK but no usable projection data. It must still enter the foreground, publish an
 * error through lastSaved, not record, and stop itself.
 */
package com.zalsaren.radio

import android.app.Activity
import android.app.Notification
import android.content.Intent
import com.zalsaren.rec.RecService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @Test fun radioServiceIsInTheForegroundWhileStarted() {
        val c = Robolectric.buildService(RadioService::class.java).create().startCommand(0, 1)
        val s = shadowOf(c.get())
        val n = s.lastForegroundNotification
        assertEquals(Radio.engine.state.value.frequencyMhzText, n.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(s.isForegroundStopped)
        c.destroy()
        assertTrue(s.isForegroundStopped && s.notificationShouldRemoved)
    }

    @Test fun recWithoutAUsableProjectionPublishesAnError() {
        // Both a missing EXTRA_DATA and an empty Intent count as unusable.
        for (data in listOf(null, Intent())) {
            // lastSaved is shared between iterations, so it is cleared first; the assertion then
            // sees only this iteration's message.
            RecService.lastSaved.value = null
            val start = Intent().putExtra(RecService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
            if (data != null) start.putExtra(RecService.EXTRA_DATA, data)
            val c = Robolectric.buildService(RecService::class.java, start).create().startCommand(0, 1)
            val s = shadowOf(c.get())
            assertNotNull(s.lastForegroundNotification)
            assertEquals("ERRO: captura de tela não autorizada", RecService.lastSaved.value)
            assertFalse(RecService.recording.value)
            assertTrue(s.isStoppedBySelf)
            c.destroy()
            assertTrue(s.isForegroundStopped)
        }
    }
}
