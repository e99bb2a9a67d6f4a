/*
 * Checks that the manifest declares exactly two launcher activities, NewImageActivity and
 * MySplashActivity, and that the application object is RefaceApp. It also checks that each
 * launcher builds through setup with its content view shown.
 */
package com.elmerio.faceswap.videoeditor

import android.app.Activity
import android.content.Intent
import com.elmerio.faceswap.videoeditor.newimage.NewImageActivity
import com.obvatra.ireface.acts.MySplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

@RunWith(AppRunner::class)
class LaunchersTest {
    @Before
    fun setUp() = startProviders()

    @Test
    fun eachLauncherStartsWithTheRealApplication() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is RefaceApp)
        val launchers = app.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)
            .map { it.activityInfo.name }
        // Comparing sets ignores order, and would also accept a launcher listed twice.
        assertEquals(setOf(NewImageActivity::class.java.name, MySplashActivity::class.java.name), launchers.toSet())
        for (name in launchers) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>).setup().get()
            assertTrue(activity.window.decorView.findViewById<android.view.View>(android.R.id.content).isShown)
        }
    }
}
