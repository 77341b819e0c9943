/*
 * Installs seven apps through Apps, with the RecordingLauncherApps shadow in place, and waits
 * until the container's apps provider lists all of them. It then resolves the HOME intent to the
 * activity the manifest declares and builds that activity from the intent. Next it idles the main
 * looper and draws the decor view into a bitmap, which gives real pixels because the class runs in
 * native graphics mode. print walks the content view tree recursively, indenting by depth.
 */
package dralalio.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.purchase.Apps
import app.purchase.RecordingLauncherApps
import dralalio.launcher.core.LauncherApplication
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as Android would, with Robolectric as the device (README, "Start"): not part of
 * the test run. The device has a few apps installed. Prints the screen's views and texts and saves
 * target/home.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingLauncherApps::class])
class StartHome {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        for (name in listOf("Calendar", "Camera", "Clock", "Mail", "Maps", "Music", "Phone")) {
            // Each app gets the package com.example. followed by its name in lower case.
            Apps.install("com.example." + name.lowercase(), name, notify = true)
        }
        // The count must match the length of the list above, or the wait ends without it.
        Apps.await { LauncherApplication.getContainer(app).appsProvider.items.size == 7 }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // The activity is found by resolving the intent rather than named directly, so the start
        // uses whichever activity Android would pick for HOME. Its class is then loaded by name.
        val info = app.packageManager.resolveActivity(home, 0)!!.activityInfo
        home.setClassName(info.packageName, info.name)
        val activityClass = Class.forName(info.name).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, home).setup().get()
        // Runs the work posted during setup, so the screen is complete before it is printed and
        // drawn.
        shadowOf(Looper.getMainLooper()).idle()

        println("${app.javaClass.name} started ${info.name} as the home app; the screen shows:")
        val root = activity.window.decorView
        print(root.findViewById(android.R.id.content), 1)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path is resolved against the working directory, and opening the stream
        // fails if target does not exist there.
        val png = File("target/home.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath} (${root.width}x${root.height})")
    }

    private fun print(view: View, depth: Int) {
        // Views that are not VISIBLE are skipped, and so are all of their children.
        if (view.visibility != View.VISIBLE) return
        // Only positive ids are printed, by their resource entry name.
        val id = if (view.id > 0) " #" + view.resources.getResourceEntryName(view.id) else ""
        val text = if (view is TextView) " \"${view.text}\"" else ""
        println("  ".repeat(depth) + view.javaClass.simpleName + id + text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }
}
