/*
 * Logs a throwable and its stack trace at error level.
 */
package common.reporting

import android.util.Log

class ErrorReporter {

    fun report(throwable: Throwable) {
        Log.e("ErrorReporter", throwable.message, throwable)
    }
}
