/*
 * Shows a hymnal in a WebView and picks either a bundled local page or a remote site from stored
 * preferences. On first launch it makes a random id and stores it. It sends that id, the stored
 * email and a version string as headers on the first page load. Downloads started in the page are
 * handed to the system DownloadManager. The options menu opens the settings activity, and any
 * switches saved there take effect the next time onCreate runs.
 */
package org.renneno.telg

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Menu
import android.view.MenuItem
import android.view.WindowManager
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import java.util.UUID

class Himnario : AppCompatActivity() {
    /**
     * Starts the settings activity; onOptionsItemSelected calls it for every menu item.
     */
    fun Configurar() {
        startActivity(Intent(this, config::class.java))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item gets no id, and no id is checked on selection, so tapping it always opens
        // settings.
        menu.add("Configurar")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Configurar()
        return true
    }

    /**
     * Returns true only when the active network has cellular, Wi-Fi or Ethernet transport. No
     * active network gives null capabilities and so false, and any other transport alone also
     * gives false.
     */
    fun isConnected(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities =
            connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        if (capabilities != null) {
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                return true
            else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return true
            else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                return true
        }
        return false
    }

    /**
     * Assigned in onCreate; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_himnario)
        val vConfig = PreferenceManager.getDefaultSharedPreferences(this)

        // An empty string marks the first launch; a UUID is then stored so later launches reuse
        // the same id.
        var id_telg = vConfig.getString("id_telg", "")
        if (id_telg == "") {
            val editor = vConfig.edit()
            val uniqueID = UUID.randomUUID().toString()
            editor.putString("id_telg", uniqueID)
            editor.apply()
            id_telg = uniqueID

            Toast.makeText(this, "Gracias por instalar Tuya es la Gloria", Toast.LENGTH_LONG).show()
        }

        var usermail = vConfig.getString("email", "demouser@mail.example")

        // Re-applied on every creation, so a change to "screen" in settings shows up only after
        // the activity is recreated.
        if (vConfig.getBoolean("screen", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Order of choice: the 2009 local page by default, then the 2022 page if "him2022" is set,
        // then the remote page if "online" is set and a network is up; offline, the local choice
        // is kept.
        var url = "file:///android_asset/2009/index.html"

        if (vConfig.getBoolean("him2022", false))
            url = "file:///android_asset/2022/index.html"

        if (vConfig.getBoolean("online", false)) {
            if (isConnected(this)) {
                // Devices below Android O get the http address, newer ones https.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    url = "http://www.church-site.example/himnario"
                } else {
                    url = "https://www.church-site.example/himnario"
                }
            } else {
                Toast.makeText(this, "No tienes conexión a internet. Cambiando a modo OffLine", Toast.LENGTH_LONG).show()
            }
        }

        val extraHeaders = HashMap<String, String>()
        var mVersion:String = "3.9"

        webView = findViewById(R.id.webHimnario)
        webView.webViewClient = WebViewClient()
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.userAgentString = "SSP-TELG"

        // These headers go only with the loadUrl request below, not with pages the WebView loads
        // later.
        extraHeaders["Authorization"] = "${usermail}"
        extraHeaders["TELG_ID"] = "${id_telg}"
        extraHeaders["TELG_VERSION"] = "${mVersion}"

        // The lambda's url parameter is the download link and hides the outer page url inside this
        // block.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimeType)
            request.addRequestHeader("User-Agent", userAgent)
            request.setDescription("Descargando archivo...")
            // The guessed name comes from the URL, Content-Disposition and MIME type, and is used
            // both as the notification title and as the file name in Downloads.
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType))
            request.allowScanningByMediaScanner()
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimeType)
            )
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
        }
        webView.loadUrl(url,extraHeaders)
    }

    /**
     * Clears the keep-screen-on flag so it does not stay set after the activity ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }


}
