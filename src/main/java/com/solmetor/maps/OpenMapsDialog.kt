/*
 * Keeps the geo URI in the fragment arguments, so it survives the dialog being recreated; OK
 * starts an ACTION_VIEW intent for it.
 */
package com.solmetor.maps

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import com.solmetor.R

/**
 * Asks whether to open a location in a maps app, then hands its geo: URI to one.
 */
class OpenMapsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val geoUri = arguments?.getString(KEY_GEO_URI)
        // The system picks the app that handles ACTION_VIEW for this URI; the Cancel button's null
        // listener still dismisses, as AlertDialog buttons do by default.
        return AlertDialog.Builder(activity!!)
            .setMessage(R.string.open_maps_description)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geoUri)))
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    companion object {
        private const val KEY_GEO_URI = "geo_uri"

        fun newInstance(geoUri: String): OpenMapsDialog {
            val dialog = OpenMapsDialog()
            dialog.arguments = Bundle().apply { putString(KEY_GEO_URI, geoUri) }
            return dialog
        }
    }
}
