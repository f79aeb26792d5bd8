/*
 * Shows the app's label and its version name through the about_version string; the rest of the
 * screen comes from the layout.
 */
package com.solmetor.about

import android.os.Bundle
import android.widget.TextView
import com.solmetor.BleActivity
import com.solmetor.R

/**
 * Names the app and its version.
 */
class AboutActivity : BleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // Flag 0 asks only for the basic package info, which already carries versionName.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.textViewAppVersion).text =
            getString(R.string.about_version, applicationInfo.loadLabel(packageManager), packageInfo.versionName)
    }
}
