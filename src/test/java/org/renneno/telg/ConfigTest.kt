/*
 * Robolectric tests of the config settings activity. The first checks which preferences are
 * editable when no licence is stored. The second runs the activity through pause and stop while
 * LicenceServer is up on loopback port 443. It then waits for the toast built from the server's
 * refusal and checks that the "licencia" preference is still false.
 */
package org.renneno.telg

import android.os.Looper
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.renneno.telg.stubs.LicenceServer
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    @Test
    fun unlicensedSettingsLockThe2022EditionAndOnlineMode() {
        // setup() drives the activity through create, start and resume, so the preference fragment
        // inside R.id.settings already exists when it is looked up.
        val activity = Robolectric.buildActivity(config::class.java).setup().get()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        assertTrue(settings.findPreference<Preference>("email")!!.isEnabled)
        assertTrue(settings.findPreference<Preference>("screen")!!.isEnabled)
        // With no licence stored, the 2022 edition and online mode must stay locked, while email
        // and screen stay editable.
        assertFalse(settings.findPreference<Preference>("him2022")!!.isEnabled)
        assertFalse(settings.findPreference<Preference>("online")!!.isEnabled)
    }

    @Test
    fun leavingUnlicensedShowsTheLicenceServersRefusal() {
        val server = LicenceServer.start()
        try {
            // Leaving the screen is what starts the licence request, so the test drives pause and
            // stop explicitly.
            Robolectric.buildActivity(config::class.java).setup().pause().stop()
            val deadline = System.currentTimeMillis() + 20_000
            // The reply comes back asynchronously, so the loop sleeps and idles the main looper
            // until a toast appears. If none comes within 20 seconds, the assertion below fails on
            // null text.
            while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            // The server decodes the regmail query value and echoes it, so this text proves the
            // activity sent the default address and prefixed the host name.
            assertEquals("church-site.example: El correo demouser@mail.example no está registrado",
                ShadowToast.getTextOfLatestToast())
            val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
            assertFalse(prefs.getBoolean("licencia", false))
        } finally {
            // stop(0) releases port 443 at once, even when an assertion failed.
            server.stop(0)
        }
    }
}
