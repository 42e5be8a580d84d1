/*
 * Shows a snackbar message on whichever activity is current when a delay ends. The message is
 * posted to the main thread's handler, so the call can come from any thread. When it runs, the
 * current activity is read from the app's activity manager, and the message is shown only if that
 * activity is a BaseActivity that is not finishing; otherwise it is dropped. Exceptions while
 * posting or showing are logged, not thrown.
 */
package com.drarerex.frame.provider.helper

import android.os.Handler
import android.os.Looper
import com.drarerex.frame.core.FrameApp
import com.drarerex.frame.view.activity.BaseActivity

class SnackbarHelper {

    companion object {

        private const val TAG = "SnackbarHelper"

        fun showSnackbarDelayed(message: String, delay: Long, showError: Boolean) {

            try {
                Handler(Looper.getMainLooper()).postDelayed({

                    showMessageOnActivity(showError, message)

                }, delay)
            } catch (e: Exception) {
                Logger.e(TAG, "showSnackbarDelayed: ", e);
            }
        }

        /**
         * Shows the message on the current activity after the delay, as an error when showError.
         */
        @JvmStatic
        fun showMessage(message: String, delay: Long, showError: Boolean) {
            showSnackbarDelayed(message, delay, showError)
        }

        private fun showMessageOnActivity(
            showError: Boolean,
            message: String
        ) {

            try {

                val activity = FrameApp.getInstance().activityManager.currentActivity()

                if (activity is BaseActivity<*, *> && !activity.isFinishing) {

                    if (showError) {
                        activity.showSnackbarError(message)
                    } else {
                        activity.showSnackbar(message)
                    }
                }

            } catch (e: Exception) {
                Logger.e(TAG, "showSnackbarDelayed: inside runnable", e);
            }
        }
    }
}
