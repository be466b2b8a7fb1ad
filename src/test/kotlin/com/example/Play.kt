/*
 * Runs the app under Robolectric with real rendering and carries out a script taken from the
 * `steps` system property. Steps are separated by semicolons and their words by whitespace. tap
 * dispatches a touch at window coordinates, wait moves the main looper forward, shot saves the
 * window as a PNG, and restart tears down the activity and boots a new one. An unknown step name
 * stops the run with an exception.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric でアプリを起動する(README の起動コマンド)。-Dsteps の手順を「;」区切りで実行する:
 * tap X Y / wait MS / shot NAME / restart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Play {
    /**
     * `controller` and `window` are vars because restart swaps in a new activity, and later steps
     * must act on it.
     */
    @Test
    fun play() {
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var window = controller.get().window.decorView
        println("window ${window.width}x${window.height}")
        // A missing property gives an empty script; blank pieces, such as from a trailing
        // semicolon, are dropped.
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            // A step missing its arguments fails with an index or number-format exception.
            val args = step.split(Regex("\\s+"))
            when (args[0]) {
                "tap" -> tap(window, args[1].toFloat(), args[2].toFloat())
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(args[1].toLong()))
                "shot" -> {
                    val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
                    window.draw(Canvas(bitmap))
                    // The path is relative to the working directory, and its folder is created on
                    // the first shot.
                    val file = File("target/shots/${args[1]}.png")
                    file.parentFile.mkdirs()
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("shot ${file.path}")
                }
                "restart" -> {
                    // The old activity goes through pause, stop and destroy before the new one is
                    // built, so only one is live at a time.
                    controller.pause().stop().destroy()
                    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                    window = controller.get().window.decorView
                }
                else -> throw IllegalArgumentException("unknown step: $step")
            }
        }
    }

    /**
     * The same DOWN/UP pair as GameHarness.tap, sent to whichever window is current, then drained.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
