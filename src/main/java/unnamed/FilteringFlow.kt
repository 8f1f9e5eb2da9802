/*
 * A Boolean flow whose collectors receive only the upstream's true values.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilteringFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call wraps the given collector in a new filter.
        upstream.collect(FilteringCollector(collector))
    }
}
