/*
 * Wraps a downstream collector and forwards only emitted values that are true.
 */
package unnamed

import kotlinx.coroutines.flow.FlowCollector

class FilteringCollector<T>(private val collector: FlowCollector<T>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value as Boolean) collector.emit(value)
    }
}
