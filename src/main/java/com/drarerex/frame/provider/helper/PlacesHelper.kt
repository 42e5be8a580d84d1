/*
 * Starts the place autocomplete screen and turns activity results into Place objects.
 * launchAutocomplete starts it with request code 2000 and the app's primary colors as extras. The
 * caller's onActivityResult then passes each result to handleAutocompleteResult or
 * handlePingResult. Each handler checks the request code itself, so results for other codes give
 * null, and so do cancelled or failed results and any exception while reading the intent. Ping
 * results use request code 4000.
 */
package com.drarerex.frame.provider.helper

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.torvotra.pingplacepicker.PingPlacePicker
import com.drarerex.frame.R

class PlacesHelper {

    companion object {

        private const val TAG = "PlacesHelper"

        private const val AUTOCOMPLETE_REQUEST_CODE = 2000

        private const val PING_REQUEST_CODE = 4000
        
        fun launchAutocomplete(activity: Activity, autocompleteIntentBuilder: Autocomplete.IntentBuilder) {

            // If Play services throws while building the intent, the error is logged and no
            // activity is started.
            try {
                val intent: Intent = autocompleteIntentBuilder.build(activity)
                intent.putExtra("primary_color", ResourceHelper.getColor(R.color.colorPrimary));
                intent.putExtra("primary_color_dark", ResourceHelper.getColor(R.color.colorPrimaryDark));
                activity.startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE)
            } catch (e: GooglePlayServicesRepairableException) {
                BreadcrumbHelper.logException(TAG, "onEditLocationClick: ", e)
            } catch (e: GooglePlayServicesNotAvailableException) {
                BreadcrumbHelper.logException(TAG, "onEditLocationClick: ", e)
            }
        }

        /**
         * Lets the caller route onActivityResult by request code.
         */
        fun isPingRequest(requestCode: Int) = PING_REQUEST_CODE == requestCode

        fun isAutocompleteRequest(requestCode: Int) = AUTOCOMPLETE_REQUEST_CODE == requestCode
        
        fun handlePingResult(requestCode: Int, resultCode: Int, data: Intent) : Place? {
            if (isPingRequest(requestCode)) {
                try {
                    // A non-OK result reads an error status from the intent and logs its message.
                    // Any exception while parsing is caught below, and the method then falls
                    // through to return null.
                    return if (resultCode == Activity.RESULT_OK) {
                        PingPlacePicker.getPlace(data)
                    } else {
                        val status = Autocomplete.getStatusFromIntent(data)
                        Logger.d(TAG, "onActivityResult: ${status.statusMessage}")
                        null
                    }
                } catch (e: Exception) {
                    BreadcrumbHelper.logException(TAG, "onActivityResult: ", e)
                }
            }
            return null
        }

        fun handleAutocompleteResult(requestCode: Int, resultCode: Int, data: Intent) : Place? {
            if (PlacesHelper.isAutocompleteRequest(requestCode)) {
                try {
                    // An OK result reads the chosen Place from the intent; if that throws, the
                    // catch logs it and null is returned.
                    return if (resultCode == Activity.RESULT_OK) {
                        Autocomplete.getPlaceFromIntent(data)
                    } else {
                        val status = Autocomplete.getStatusFromIntent(data)
                        Logger.d(TAG, "onActivityResult: ${status.statusMessage}")
                        null
                    }
                } catch (e: Exception) {
                    BreadcrumbHelper.logException(TAG, "onActivityResult: ", e)
                }
            }
            return null
        }
    }
}
