/*
 * Starts the game by making a freshly built GameView, bound to this activity, the whole content of
 * the screen.
 */
package com.example

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(GameView(this))
    }
}
