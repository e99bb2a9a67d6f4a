/*
 * A command-line entry that runs the single Robolectric test LaunchRun and exits with 0 on success
 * or 1 on failure. The test resets the app's statics and providers and grants every requested
 * permission. It then starts the chosen launcher activity, lets the main looper run for three
 * seconds, prints the visible view tree and draws the window into a PNG.
 */
package com.elmerio.faceswap.videoeditor

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app from one of its launcher activities (-Dlauncher=NewImageActivity or
 * MySplashActivity), with the stand-in server, prints the first screen's views and saves a
 * screenshot under target/.
 */
fun main() {
    val result = JUnitCore.runClasses(LaunchRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchRun {
    @Test
    fun launch() {
        startProviders()
        val context = RuntimeEnvironment.getApplication()
        // Answers the permission prompts as a user who allows them: the manifest's permissions are granted.
        shadowOf(context).grantPermissions(*context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        val wanted = System.getProperty("launcher", "NewImageActivity")
        val launchers = context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName), 0)
        // first throws NoSuchElementException when no launcher matches. Because the match uses
        // endsWith, a shorter suffix such as SplashActivity also matches MySplashActivity.
        val info = launchers.map { it.activityInfo }.first { it.name.endsWith(wanted) }
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<Activity>
        // setup drives create, start, postCreate, resume and visible, as a real launch would.
        val activity = Robolectric.buildActivity(activityClass, Intent(Intent.ACTION_MAIN).setClassName(context, info.name)).setup().get()
        // The condition never holds, so idleUntil runs the looper for about 3000 ms and then
        // throws; runCatching drops that expected timeout.
        runCatching { idleUntil(3000) { false } }
        println("Started ${info.name}")
        printViews(activity.window.decorView, "")
        // Only peeks, so an activity started by the first screen is reported but not launched.
        shadowOf(activity).peekNextStartedActivity()?.let { println("It started ${it.component?.className}") }
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from getting a zero size when the window was never
        // laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot-${activityClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    private fun printViews(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        // Ids with no resource entry make getResourceEntryName throw; such views print without a
        // #name.
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        // Example line: two spaces of indent per level, then TextView #title "Hi".
        println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
