package androidx.compose.ui.modifier

import androidx.compose.runtime.Stable
import androidx.compose.ui.Modifier

/**
 * A [Modifier.Element] that reads [ModifierLocal] values through a [ModifierLocalReadScope].
 */
@Stable
interface ModifierLocalConsumer : Modifier.Element {
    /**
     * Called with a [ModifierLocalReadScope] when the modifier locals available to this
     * consumer are updated.
     */
    fun onModifierLocalsUpdated(scope: ModifierLocalReadScope)
}
