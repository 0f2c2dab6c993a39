package de.fenvizo.gun

import android.app.Application
import android.app.Notification
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.ui.AppHost
import de.fenvizo.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The blaster link in the real app: picked from the menu, then held by the foreground service it starts. */
@RunWith(RobolectricTestRunner::class)
class GunAppTest {
    @Test
    fun theMenuLinksTheSimulatedBlasterAndTheServiceHoldsIt() {
        AppHost.start()
        Screen.click("Connect blaster")
        AppHost.waitForText("USE SIMULATED BLASTER")
        Screen.click("USE SIMULATED BLASTER")
        AppHost.waitForText("Ready")
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("CURRENT BLASTER", "SIMULATION")))

        // The link asked for the service; the service Hilt builds sees the same link and stays in the foreground.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedService
        assertEquals(GunConnectionService::class.java.name, started.component?.className)
        val controller = Robolectric.buildService(GunConnectionService::class.java, started).create().startCommand(0, 1)
        Screen.settle()
        val service = controller.get()
        assertEquals(GunStatus.READY, service.gun.state.value.status)
        assertFalse(service.game.state.value.joined)
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertFalse(shadowOf(service).isForegroundStopped)
        val shown = shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT)
        assertEquals("SRG1_0000000000000001", shown?.toString())
    }
}
