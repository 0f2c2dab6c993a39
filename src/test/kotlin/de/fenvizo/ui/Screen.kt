package de.fenvizo.ui

import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import de.fenvizo.ui.ComposeTree.texts
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** What the user sees and touches, across the activity, its dialogs and popups (ComposeTree per window). */
object Screen {
    fun roots(): List<ViewRootForTest> = WindowManagerGlobal.getInstance().let { windows ->
        windows.viewRootNames.mapNotNull { ComposeTree.composeRoot(windows.getRootView(it)) }
    }

    private fun nodes() = roots().reversed().flatMap { ComposeTree.nodes(it) }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * Runs the main looper until [done] holds; work on other threads gets time to finish. Nothing
     * draws here, so the layout pass that drawing would start is run as compose ui-test runs it.
     * Frames come with the looper's time, not on demand: a screen that keeps asking for frames
     * would else never let the looper idle.
     */
    fun settle(done: () -> Boolean = { true }) {
        ShadowChoreographer.setPaused(true)
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            roots().forEach { it.measureAndLayoutForTest() }
            if (done()) return
            Thread.sleep(10)
        }
        error("Timed out; on screen: ${texts()}")
    }

    private fun SemanticsNode.named(name: String) =
        name in texts() || name in config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** The [index]th clickable node that shows or is described by [name], topmost window first. */
    fun click(name: String, index: Int = 0) {
        nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.named(name) }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types [text] into the [index]th text field, topmost window first. */
    fun type(text: String, index: Int = 0) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** Moves the [index]th slider to [value], as a drag that ends there would. */
    fun slide(index: Int, value: Float) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }[index]
            .config[SemanticsActions.SetProgress].action!!.invoke(value)
        settle()
    }
}
