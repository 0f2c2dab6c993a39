package de.fenvizo.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ActivityScenario
import de.fenvizo.MainActivity
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** The real MainActivity under Robolectric, read and clicked through Compose's semantics tree (compose ui-test is not served). */
class AppHost(val scenario: ActivityScenario<MainActivity>) {
    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        var all = emptyList<SemanticsNode>()
        scenario.onActivity { a ->
            fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
            // An open dialog (ConfirmDialog) has its own window and Compose root.
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            all = listOfNotNull(a.window.decorView, dialog).mapNotNull { root(it) }.flatMap { walk(it.semanticsOwner.rootSemanticsNode) }
        }
        return all
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Lets the main looper run while the app's network threads work, until [done] or 20 s. */
    fun waitFor(what: String, done: (List<String>) -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done(texts())) return
            Thread.sleep(100)
        }
        error("no $what in ${texts()}")
    }

    fun waitForText(text: String) = waitFor(text) { text in it }

    fun click(text: String) {
        val node = nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && text in it.texts() }
        scenario.onActivity { node.config[SemanticsActions.OnClick].action!!() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /** Types [text] into the field labelled [label]. */
    fun type(label: String, text: String) {
        val node = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null && label in it.texts() }
        scenario.onActivity { node.config[SemanticsActions.SetText].action!!(AnnotatedString(text)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    /** Lets the last frame run unpaused: Compose's frame dispatcher is shared by the tests of a sandbox and must not keep one pending. */
    fun finish() {
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    companion object {
        fun start(): AppHost {
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            // From now on frames follow the clock, so an endless animation (the winner's confetti) can't keep an idle running.
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            return AppHost(scenario).also { it.waitFor("start") { t -> t.isNotEmpty() } }
        }
    }
}
