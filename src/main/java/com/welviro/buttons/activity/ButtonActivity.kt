/*
 * Hosts the button preference fragment and shows a snackbar when settings are read-only. Its menu
 * holds an about item that opens About. The editable flag is read once during creation and exposed
 * through isEditable.
 */
package com.welviro.buttons.activity

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import app.buttons.settings.ButtonPreferenceFragment
import app.settings.PreferenceHostActivity
import com.cisco.buttons.R
import com.google.android.material.snackbar.Snackbar
import com.welviro.preferenceui.PreferenceStore
import logging.LogUtil

class ButtonActivity : PreferenceHostActivity() {
    private var editable: Boolean = false

    override fun getLayoutId(): Int =
        R.id.content

    override fun showHomeAsUp(): Boolean =
        false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read only at creation, so a change in edit rights while the screen is open is not seen
        // until the activity is recreated. Read before super.onCreate, which recreates a restored
        // fragment that asks isEditable().
        editable = PreferenceStore.getInstance(this).canEditSettings()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.button_activity)

        LogUtil.logDebug("ButtonsApp", TAG, "onCreate", "ButtonActivity Created")

        if (!editable) {
            val snackbar = Snackbar.make(findViewById(R.id.buttons_activity), resources.getString(R.string.read_only_settings), Snackbar.LENGTH_LONG)
            snackbar.show()
        }

        // Only on first creation. After recreation the fragment manager restores the existing
        // fragment, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            showFragment(ButtonPreferenceFragment(), false)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.about_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.menu_about) {
            startActivity(Intent(this, About::class.java))
            true
        } else {
            // Any other item, including home, falls through to the host's default handling.
            super.onOptionsItemSelected(item)
        }
    }

    fun isEditable(): Boolean = editable

    companion object {
        private val TAG = ButtonActivity::class.java.simpleName
    }
}
