/*
 * Clears the focus held by the given FocusManager each time the collected Boolean flow emits true
 * and ignores false.
 */
package unnamed

import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.flow.FlowCollector

class FocusClearCollector(
    private val focusManager: FocusManager,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            focusManager.clearFocus()
        }
    }
}
