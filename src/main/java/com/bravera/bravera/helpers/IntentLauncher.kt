/*
 * Opens a URL through whichever activity handles ACTION_VIEW for it, using the Context given at
 * construction. If no activity can take the intent, an alert about the Play Store is shown, but
 * only for URLs starting with market.
 */
package com.bravera.bravera.helpers

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

class IntentLauncher(private val context: Context) {

    fun launchUrl(url: String) {

        val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        try {
            context.startActivity(launchIntent)
        } catch (anfe: ActivityNotFoundException) {
            if (url.startsWith("market")) {
                showGooglePlayStoreNotInstalledPopup(context)
            }
        }
    }

    private fun showGooglePlayStoreNotInstalledPopup(context: Context) {
        val alertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle("Google Play Store Not Available")
        alertDialog.setMessage("Please check Google Play Store is installed and enabled.")
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK") { dialog, _ -> dialog.dismiss() }
        alertDialog.show()
    }

}
