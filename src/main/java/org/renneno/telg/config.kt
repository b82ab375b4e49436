/*
 * Hosts the settings screen and tries to register the stored email with a remote server each time
 * the screen stops. A companion flag copied from "licencia" in onCreate decides whether the
 * "him2022" and "online" switches can be changed in the fragment. While "licencia" is false,
 * onStop sends a Volley GET carrying the encoded email. A reply exactly equal to that email stores
 * "licencia" and "him2022" as true. Any other reply, or an error, is shown in a toast.
 */
package org.renneno.telg

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

class config : AppCompatActivity() {
    companion object{
        /**
         * Shared by all instances; holds the "licencia" value read in the latest onCreate and is
         * read by SettingsFragment.
         */
        var REGISTRO:Boolean = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()
        }
        REGISTRO = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("licencia",false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)

            val chkHim2022 = findPreference<SwitchPreferenceCompat>("him2022")
            val chkOnline = findPreference<SwitchPreferenceCompat>("online")
            // Keys missing from the XML give null and are skipped. When unregistered, both
            // switches are disabled but keep whatever value is already stored.
            if (chkHim2022 != null) {
                chkHim2022.isEnabled = REGISTRO
            }
            if (chkOnline != null) {
                chkOnline.isEnabled = REGISTRO
            }
        }
    }
    /**
     * Runs on every stop, including leaving via Up, so a request is sent each time while
     * "licencia" is false.
     */
    override fun onStop() {
        super.onStop()

        val vConfig = PreferenceManager.getDefaultSharedPreferences(this)
        var usermail = vConfig.getString("email", "demouser@mail.example")
        if (!vConfig.getBoolean("licencia",false)) {
        // Uri.encode escapes the email for the query string, so "a@b" becomes "a%40b".
        var licenceurl = "https://www.church-site.example/himnario/index.php?regmail=${Uri.encode(usermail)}"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            licenceurl = "http://www.church-site.example/himnario/index.php?regmail=${Uri.encode(usermail)}"
        }

        val queue = Volley.newRequestQueue(this)
        val stringRequest = StringRequest(
            Request.Method.GET,
            licenceurl,
            Response.Listener<String> { response ->
                if (response == usermail) {
                    val editor = vConfig.edit()
                    editor.putBoolean("licencia", true)
                    // Also turns on the 2022 hymnal, so the next Himnario launch loads that page.
                    editor.putBoolean("him2022", true)
                    editor.apply()

                    // Uses the application context because the activity may be stopped or gone
                    // when the callback runs.
                    Toast.makeText(
                        this.applicationContext,
                        "Aplicación Registrada correctamente",
                        Toast.LENGTH_LONG
                    ).show()
                } else
                    Toast.makeText(
                        this.applicationContext,
                        "church-site.example: $response",
                        Toast.LENGTH_LONG
                    ).show()
            },
            Response.ErrorListener { error: VolleyError ->
                Toast.makeText(
                    this.applicationContext,
                    error.toString(),
                    Toast.LENGTH_LONG
                ).show()
            })
        queue.add(stringRequest)
        }
    }

}
