/*
 * Supplies the app logo drawable to the shared about screen.
 */
package com.welviro.buttons.activity

import app.settings.AboutActivity
import com.cisco.buttons.R

class About : AboutActivity() {
    override fun getLogoResource(): Int = R.drawable.ic_button_app_logo
}
