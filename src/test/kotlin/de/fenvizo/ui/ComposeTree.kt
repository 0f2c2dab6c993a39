/*
 * Finds the Compose root inside a plain Android view hierarchy and walks its semantics tree depth
 * first. Tests use it to read texts and fire click actions without the Compose test library.
 * allTexts and click both go through nodes, so they see the same pre-order list.
 */
package de.fenvizo.ui

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** Minimal stand-in for compose ui-test (not served by the registry): walk the merged semantics tree. */
object ComposeTree {
    fun composeRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        // Depth-first; the first Compose root found among the children, in child order, is
        // returned.
        if (view is ViewGroup) for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    fun nodes(root: ViewRootForTest): List<SemanticsNode> {
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        return walk(root.semanticsOwner.rootSemanticsNode)
    }

    fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

    fun allTexts(root: ViewRootForTest): List<String> = nodes(root).flatMap { it.texts() }

    fun click(root: ViewRootForTest, text: String) {
        // first throws NoSuchElementException when no clickable node shows the text; when several
        // do, the earliest in pre-order wins.
        val node = nodes(root).first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && text in n.texts() }
        node.config.getOrNull(SemanticsActions.OnClick)!!.action!!.invoke()
    }
}
