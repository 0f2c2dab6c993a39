package de.fenvizo.ui

import android.view.Choreographer
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.test.core.app.ActivityScenario
import de.fenvizo.MainActivity
import kotlinx.coroutines.Dispatchers

/** The real MainActivity from the manifest under Robolectric, seen and touched through [Screen]. */
object AppHost {
    /** Launches MainActivity; its frames come from this test's Choreographer, as in [Screen.show]. */
    @OptIn(InternalComposeUiApi::class)
    fun start(): ActivityScenario<MainActivity> {
        // Must be set before launch. Compose frames then advance only when the test's looper runs,
        // in Screen.settle.
        WindowRecomposerPolicy.setFactory {
            it.createLifecycleAwareWindowRecomposer(Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance()))
        }
        return ActivityScenario.launch(MainActivity::class.java).also { waitFor("a screen") { t -> t.isNotEmpty() } }
    }

    /** Runs the looper while the app's network threads work, until [done] holds or 20 s passed. */
    fun waitFor(what: String, done: (List<String>) -> Boolean) {
        // 200 tries of 100 ms give the 20 s limit.
        repeat(200) {
            Screen.settle()
            if (done(Screen.texts())) return
            Thread.sleep(100)
        }
        error("no $what on screen: ${Screen.texts()}")
    }

    fun waitForText(text: String) = waitFor(text) { text in it }

    /** Leaves the app's game, and waits until a game it hosted has stopped its server. */
    fun leave(app: ActivityScenario<MainActivity>) {
        app.onActivity { it.games.leave() }
        // Hosting state is read on the activity's thread through onActivity.
        waitFor("the server stopped") { _ -> var up = true; app.onActivity { a -> up = a.games.state.value.hosting }; !up }
    }
}
