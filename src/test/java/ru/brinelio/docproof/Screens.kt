package ru.brinelio.docproof

import android.app.Activity
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

private val shown = mutableListOf<ActivityController<ComponentActivity>>()

/** An activity showing the given screen, as a test composes the screens behind the gate. */
fun compose(content: @Composable () -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().also { shown += it }.get().apply { setContent { content() } }

/**
 * Ends the screens that compose() showed, so that none outlives its test, and runs what they left
 * on the main looper: Compose's dispatcher stalls in later tests if its pending run is dropped.
 */
fun closeScreens() {
    shown.forEach { it.pause().stop().destroy() }
    shown.clear()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Reads a Compose screen as a person does: its texts, and clicks on what shows a text. */
fun Activity.nodes(): List<SemanticsNode> {
    shadowOf(Looper.getMainLooper()).idle()
    fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
    return walk(window.decorView).filterIsInstance<ViewRootForTest>()
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
}

fun Activity.texts(): List<String> =
    nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

fun Activity.node(text: String): SemanticsNode =
    nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

fun Activity.isEnabled(text: String) = SemanticsProperties.Disabled !in node(text).config

fun Activity.click(text: String) = click(node(text))

fun Activity.click(node: SemanticsNode) {
    node.config[SemanticsActions.OnClick].action!!.invoke()
    shadowOf(Looper.getMainLooper()).idle()
}

/** The one text field on the screen: types into it, and reads it. */
private fun Activity.textField() = nodes().first { SemanticsActions.SetText in it.config }.config

fun Activity.type(value: String) {
    textField()[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.field(): String = textField()[SemanticsProperties.EditableText].text

/** Runs the main looper until the condition holds, for at most ten seconds. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
