/*
 * Checks that starting the app starts NotificationsIntentService, then runs that service directly
 * to follow its MLOG log and its worker thread.
 */
package com.kk.footballwalls

import com.kk.footballwalls.services.NotificationsIntentService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class ServiceTest : AppTestBase() {

    @Test
    fun theMainScreenStartsTheNotificationsServiceWhichLogsItsStartThenATickEveryThreeSecondsUntilDestroyed() {
        startApp()
        val started = shadowOf(app).nextStartedService
        assertEquals(NotificationsIntentService::class.java.name, started.component!!.className)
        // The service must be declared in the manifest so the system can resolve it.
        assertNotNull(app.packageManager.resolveService(started, 0))

        val service = Robolectric.buildService(NotificationsIntentService::class.java, started).create().startCommand(0, 1)
        val log = { ShadowLog.getLogsForTag("MLOG").map { it.msg } }
        waitFor("started") { log().contains("Service started !") }
        val logged = System.nanoTime()
        waitFor("ticked") { log().contains("Service tick !") }
        // Over 2.5 s between the start message and the first tick, allowing slack on a
        // three-second interval.
        assertTrue(System.nanoTime() - logged > 2_500_000_000)
        assertEquals(listOf("Service started !", "Service tick !"), log())

        // Exactly one IntentService worker thread exists; after destroy it must end within 3.5 s.
        val worker = Thread.getAllStackTraces().keys.single { it.name.startsWith("IntentService[") }
        service.destroy()
        worker.join(3500)
        assertFalse(worker.isAlive)
    }
}
