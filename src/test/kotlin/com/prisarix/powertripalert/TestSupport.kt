package com.prisarix.powertripalert

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.URL
import java.time.Duration

val appContext: Context get() = RuntimeEnvironment.getApplication()

/** Gives the active network the capabilities of a phone online, as a device would. */
fun validatedNetwork() {
    val cm = appContext.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
}

/** A test's own call to the stand-in servers of stubs/ (mark a device paid, set the version). */
fun standIn(pathAndQuery: String): String = URL("https://www.updates.example$pathAndQuery").readText()

fun setDeviceId(id: String) {
    android.provider.Settings.Secure.putString(appContext.contentResolver, android.provider.Settings.Secure.ANDROID_ID, id)
}

fun startMainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Waits for the start-up checks to end in the main screen or a dialog. */
fun awaitStartUp(activity: Activity) =
    waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null || "Power Status" in screenTexts(activity) }

/** Runs the main looper, frames included, until [done] holds; the server checks run on IO threads. */
fun waitUntil(seconds: Long = 20, done: () -> Boolean) {
    val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

fun semanticsNodes(activity: Activity): List<SemanticsNode> {
    fun roots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    return roots(activity.window.decorView).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/** The texts and content descriptions on screen, in order. */
fun screenTexts(activity: Activity): List<String> = semanticsNodes(activity).flatMap { node ->
    (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
}

/** The clickable node that shows [label], or whose content does. */
fun click(activity: Activity, label: String) {
    val node = semanticsNodes(activity).first { it.config.getOrNull(SemanticsActions.OnClick) != null && label in textsUnder(it) }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    waitUntil { true }
}

private fun textsUnder(node: SemanticsNode): List<String> =
    (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) + node.children.flatMap(::textsUnder)
