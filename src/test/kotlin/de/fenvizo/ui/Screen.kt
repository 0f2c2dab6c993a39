package de.fenvizo.ui

import android.os.Looper
import android.view.Choreographer
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import de.fenvizo.MainActivity
import de.fenvizo.ui.ComposeTree.texts
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** What the user sees and touches, across the activity, its dialogs and popups (ComposeTree per window). */
object Screen {
    /**
     * Frames for the windows made from now on come from this test's Choreographer: Compose's own
     * main-thread dispatcher is made once per class loader and keeps the first test's (compose
     * ui-test, too, sets the recomposer).
     */
    @OptIn(InternalComposeUiApi::class)
    private fun frames() = WindowRecomposerPolicy.setFactory {
        it.createLifecycleAwareWindowRecomposer(Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance()))
    }

    /** Starts the app at its first screen, as its launcher icon does. */
    fun launch(): ActivityScenario<MainActivity> {
        // Set before launch, so the activity's windows get this test's frame clock.
        frames()
        return ActivityScenario.launch(MainActivity::class.java).also { settle { texts().isNotEmpty() } }
    }

    /** Starts an activity that shows [screen]: a screen of the app, built as its own callers build it. */
    fun show(screen: @Composable () -> Unit): ComponentActivity {
        frames()
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .apply { setContent(content = screen) }.also { settle() }
    }

    /**
     * Every window, dialogs and popups too; windows without Compose content are dropped.
     */
    fun roots(): List<ViewRootForTest> = WindowManagerGlobal.getInstance().let { windows ->
        windows.viewRootNames.mapNotNull { ComposeTree.composeRoot(windows.getRootView(it)) }
    }

    /**
     * Reversed, so the window added last, such as a dialog over the activity, is searched first.
     */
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
        try {
            // At most 200 rounds: 10 s of looper time at 50 ms each, and at least 2 s of real time
            // from the sleeps.
            repeat(200) {
                // Snapshot writes made outside a composition reach the recomposer only once apply
                // notifications are sent.
                Snapshot.sendApplyNotifications()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                roots().forEach { it.measureAndLayoutForTest() }
                if (done()) return
                // Lets network and other background threads progress between rounds.
                Thread.sleep(10)
            }
        } finally {
            // Robolectric starts and recreates activities with frames on demand.
            ShadowChoreographer.setPaused(false)
        }
        error("Timed out; on screen: ${texts()}")
    }

    /**
     * Matches icons too, which carry their name only as a content description.
     */
    private fun SemanticsNode.named(name: String) =
        name in texts() || name in config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Clicks the [index]th clickable node that shows or is described by [name], topmost window
     * first; [then] runs the looper afterwards.
     */
    fun click(name: String, index: Int = 0, then: Boolean = true) {
        (nodes().filter { it.config.getOrNull(SemanticsActions.OnClick) != null && it.named(name) }.getOrNull(index)
            ?: error("No $name on screen: ${texts()}")).config[SemanticsActions.OnClick].action!!.invoke()
        // With then = false the caller runs the looper itself, as when the click recreates the
        // activity.
        if (then) settle()
    }

    /** How the node that shows [text] laid it out, topmost window first. */
    fun layoutOf(text: String): TextLayoutResult {
        val node = nodes().first { text in it.texts() && it.config.getOrNull(SemanticsActions.GetTextLayoutResult) != null }
        // The action fills the list it is handed; exactly one layout is expected.
        return mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(it) }.single()
    }

    /** Types [text] into the [index]th text field, topmost window first. */
    fun type(text: String, index: Int = 0) {
        // The index counts text fields across all windows, topmost first; one out of range throws.
        nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** Moves the [index]th slider to [value], as a drag that ends there would. */
    fun slide(index: Int, value: Float) {
        // The value is in the slider's own range, not a fraction of its width.
        nodes().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }[index]
            .config[SemanticsActions.SetProgress].action!!.invoke(value)
        settle()
    }
}
