/*
 * Starts the app the way a launcher does: it asks the package manager for the launch intent,
 * builds whatever activity class that intent names through Robolectric up to the resumed state,
 * and then reads the Compose texts on screen. The assertions check three things: the application
 * object is a VNApplication, the launch activity is MainActivity, and the gate's title is shown
 * first.
 */
package ru.brinelio.docproof

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's start on its host: the launcher intent from the manifest, as Android resolves it; the gate shows first. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherIntentStartsMainActivityAndShowsItsScreen() {
        assertTrue(app is VNApplication)
        // The !! makes a manifest without a launcher entry fail right here, before any activity is
        // built.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() runs create, start and resume, which is why the lifecycle check below expects
        // RESUMED.
        val activity = Robolectric.buildActivity(cls, intent).setup().get() as ComponentActivity
        assertEquals(MainActivity::class.java, activity.javaClass)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        // texts() idles the main looper first, so the composition has run before the semantics
        // tree is read.
        val texts = activity.texts()
        println("MainActivity shows: " + texts.joinToString(" | "))
        assertTrue(texts.contains("Доступ к внутренней сборке"))
    }
}
