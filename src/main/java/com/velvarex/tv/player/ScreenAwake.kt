package com.velvarex.tv.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager

/**
 * Keep the screen on while something important is in progress, and let it
 * sleep normally once all of those are done.
 *
 * Reference-counted by holder so overlapping flows don't fight over the window
 * flag: we only touch FLAG_KEEP_SCREEN_ON when the first holder arrives and
 * again only when the last one leaves.
 */
object ScreenAwake {
    /**
     * A set, so holding twice with the same name counts once and a single release drops it.
     */
    private val holders = mutableSetOf<String>()

    fun hold(context: Context, who: String) {
        if (!holders.add(who)) return
        if (holders.size == 1) activityOf(context)?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun release(context: Context, who: String) {
        if (!holders.remove(who)) return
        if (holders.isEmpty()) activityOf(context)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun activityOf(context: Context): Activity? {
        var c: Context? = context
        // Unwraps wrapper contexts to reach the Activity. A non-Activity context yields null and
        // leaves the flag untouched, though the holder is still counted.
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        return c as? Activity
    }
}
