package com.prisarix.powertripalert

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.prisarix.powertripalert.settings.SettingsViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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
    Settings.Secure.putString(appContext.contentResolver, Settings.Secure.ANDROID_ID, id)
}

/** The settings as a new start would load them. */
fun savedSettings() = SettingsViewModel().apply { loadSettings(appContext) }.settings

private val started = mutableListOf<ActivityController<MainActivity>>()

/** Starts MainActivity as its host would; closeActivities destroys it after the test. */
fun launchMainActivity(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }

fun startMainActivity(): MainActivity = launchMainActivity().get()

/**
 * Destroys the activities a test started and lets their last frames run: a frame left pending
 * when the looper is reset between tests would stall the next test's recompositions.
 */
fun closeActivities() {
    started.forEach { it.pause().stop().destroy() }
    started.clear()
    idle(1000)
}

fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Waits for the start-up checks to end in the main screen or a dialog. */
fun awaitStartUp(activity: Activity) =
    waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null || "Power Status" in screenTexts(activity) }

/** Runs the main looper, frames included, until [done] holds; the server checks run on IO threads. */
fun waitUntil(seconds: Long = 20, done: () -> Boolean) {
    val end = System.nanoTime() + Duration.ofSeconds(seconds).toNanos()
    while (!done()) {
        check(System.nanoTime() < end) { "timed out" }
        idle(20)
        Thread.sleep(10)
    }
}

private fun semanticsNodes(activity: Activity): List<SemanticsNode> {
    fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    return roots(activity.window.decorView).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

private fun texts(node: SemanticsNode): List<String> =
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

private fun textsUnder(node: SemanticsNode): List<String> = texts(node) + node.children.flatMap(::textsUnder)

/** The texts, field values and content descriptions on screen, in order. */
fun screenTexts(activity: Activity): List<String> = semanticsNodes(activity).flatMap(::texts)

/** Taps the clickable node that shows [label], or whose content does. */
fun click(activity: Activity, label: String) {
    val node = semanticsNodes(activity).first { SemanticsActions.OnClick in it.config && label in textsUnder(it) }
    node.config[SemanticsActions.OnClick].action!!.invoke()
    idle(100)
}

/** Types [text] into the text field labelled [label], replacing what it holds. */
fun typeInto(activity: Activity, label: String, text: String) {
    val node = semanticsNodes(activity).first { SemanticsActions.SetText in it.config && label in textsUnder(it) }
    node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    idle(100)
}
