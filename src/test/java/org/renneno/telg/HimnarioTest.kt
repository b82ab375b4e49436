/*
 * Robolectric tests of the Himnario activity and its WebView. They check which URL it loads for
 * each preference setting: the 2009 or 2022 asset edition, or the online site with a fallback when
 * there is no network. They also cover the headers and user agent it sends, the first-run id and
 * welcome toast, the settings menu item, the keep-screen-on flag, and the hand-off of page
 * downloads to DownloadManager. Each test writes preferences first and only then builds the
 * activity through start().
 */
package org.renneno.telg

import android.app.DownloadManager
import android.net.ConnectivityManager
import android.util.Pair
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.preference.PreferenceManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HimnarioTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the activity's default preferences. commit() writes them synchronously, so the
     * values are in place before start().
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Returns the controller rather than the activity so a test can destroy it later.
     */
    private fun start() = Robolectric.buildActivity(Himnario::class.java).setup()

    @Test
    fun firstStartStoresIdAndLoadsThe2009HymnalWithHeaders() {
        val webView = start().get().webView
        // The default "" makes the isNotEmpty check fail if the activity stored no id.
        val id = prefs.getString("id_telg", "")!!
        assertEquals("Gracias por instalar Tuya es la Gloria", ShadowToast.getTextOfLatestToast())
        assertEquals("file:///android_asset/2009/index.html", shadowOf(webView).lastLoadedUrl)
        assertEquals("SSP-TELG", webView.settings.userAgentString)
        val headers = mapOf("Authorization" to "demouser@mail.example", "TELG_ID" to id, "TELG_VERSION" to "3.9")
        assertEquals(headers, shadowOf(webView).lastAdditionalHttpHeaders)
        assertTrue(id.isNotEmpty())

        // On a second start in the same install, the toast count stays at 1 and the id is
        // unchanged. The welcome and the id generation happen only once.
        start()
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(id, prefs.getString("id_telg", ""))
    }

    @Test
    fun menuItemOpensTheSettings() {
        val activity = start().get()
        // RoboMenu collects the inflated items without needing a real action bar.
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        assertEquals("Configurar", menu.getItem(0).title)
        activity.onOptionsItemSelected(menu.getItem(0))
        // The shadow records the intent that the activity started, which lets the test check its
        // target class.
        assertEquals(config::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun edition2022AndEmailPreferences() {
        prefs.edit().putBoolean("him2022", true).putString("email", "ana@mail.example").commit()
        val webView = shadowOf(start().get().webView)
        assertEquals("file:///android_asset/2022/index.html", webView.lastLoadedUrl)
        assertEquals("ana@mail.example", webView.lastAdditionalHttpHeaders["Authorization"])
    }

    @Test
    fun onlineModeLoadsTheSiteOnlyWithAConnection() {
        prefs.edit().putBoolean("online", true).commit()
        assertEquals("https://www.church-site.example/himnario", shadowOf(start().get().webView).lastLoadedUrl)

        // The first start ran with a network connection. Marking the default network inactive
        // makes the next activity take the offline path.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        val offline = shadowOf(start().get().webView)
        assertEquals("No tienes conexión a internet. Cambiando a modo OffLine", ShadowToast.getTextOfLatestToast())
        // The offline fallback is the 2009 edition because him2022 is unset.
        assertEquals("file:///android_asset/2009/index.html", offline.lastLoadedUrl)
    }

    @Test
    fun screenPreferenceKeepsTheScreenOnUntilDestroyed() {
        prefs.edit().putBoolean("screen", true).commit()
        val controller = start()
        val window = controller.get().window
        // FLAG_KEEP_SCREEN_ON is one bit of the window flags, so the test masks it out.
        assertTrue(window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        // The window reference is taken before destroy, so the test can see that destroying the
        // activity clears the flag.
        controller.destroy()
        assertEquals(0, window.attributes.flags and FLAG_KEEP_SCREEN_ON)
    }

    @Test
    fun downloadFromThePageGoesToTheDownloadManager() {
        val activity = start().get()
        // This calls the listener the activity registered, with a URL, user agent, content
        // disposition, MIME type and a length of 1024.
        shadowOf(activity.webView).downloadListener.onDownloadStart("https://www.church-site.example/himno.pdf",
            "SSP-TELG", "attachment; filename=\"himno.pdf\"", "application/pdf", 1024)
        // getRequest(0) is the first request enqueued. Its title must be the filename from the
        // content disposition.
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("himno.pdf", request.title)
        assertEquals("application/pdf", request.mimeType)
        // android.util.Pair compares both elements, so the header name and value must both match.
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "SSP-TELG")))
    }
}
