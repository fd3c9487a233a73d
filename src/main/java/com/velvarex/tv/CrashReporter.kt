package com.velvarex.tv

import android.content.Context
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Dependency-free crash capture. Any uncaught exception anywhere in the
 * process gets written (synchronously, before the process dies) to
 * SharedPreferences as plain text, then handed on to the previously
 * installed handler.
 */
object CrashReporter {
    private const val PREFS = "velvarex"
    private const val KEY = "last_crash"

    fun install(context: Context) {
        // Keeping the application context, not the caller's, stops the process-wide handler from
        // holding an Activity alive.
        val appContext = context.applicationContext
        // Capture the existing handler before replacing it, or the chain to it is lost.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val trace = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }.toString()
                val body = buildString {
                    appendLine("VelvaRex crashed")
                    appendLine("thread: ${thread.name}")
                    appendLine("time: ${System.currentTimeMillis()}")
                    appendLine()
                    append(trace)
                }
                // commit(), not apply() — this write has to finish before the
                // JVM tears the process down below, which apply()'s async
                // background write isn't guaranteed to do in time.
                appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY, body).commit()
            }
            // Outside runCatching, so the previous handler still runs even when building or saving
            // the report throws.
            previous?.uncaughtException(thread, throwable)
        }
    }

    /** Returns the last saved crash report, or null. */
    fun lastCrash(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY, null)
    }

    /**
     * apply() is enough here because the process is not about to die.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY).apply()
    }
}
