package app.flow

import kotlinx.coroutines.flow.FlowCollector

// Emits the first value that differs from the default state, or the default state when all match.
class ArrayEmitLambda : suspend (FlowCollector<FlowState>, Array<FlowState>) -> Unit {
    /**
     * Emits exactly one value per call.
     */
    override suspend fun invoke(collector: FlowCollector<FlowState>, values: Array<FlowState>) {
        // Empty array or all-default values both yield DEFAULT; inequality uses equals, so
        // equal-but-distinct instances count as default.
        val firstValue = values.firstOrNull { it != FlowStates.DEFAULT } ?: FlowStates.DEFAULT
        collector.emit(firstValue)
    }
}
