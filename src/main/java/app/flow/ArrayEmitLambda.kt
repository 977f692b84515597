package app.flow

import androidx.work.impl.constraints.ConstraintsState
import kotlinx.coroutines.flow.FlowCollector

// Emits the first value that differs from the default state, or the default state when all match.
class ArrayEmitLambda : suspend (FlowCollector<ConstraintsState>, Array<ConstraintsState>) -> Unit {
    /**
     * Emits exactly one value per call.
     */
    override suspend fun invoke(collector: FlowCollector<ConstraintsState>, values: Array<ConstraintsState>) {
        // Empty array or all-default values both yield DEFAULT; inequality uses equals, so
        // equal-but-distinct instances count as default.
        val firstValue = values.firstOrNull { it != ConstraintsState.ConstraintsMet } ?: ConstraintsState.ConstraintsMet
        collector.emit(firstValue)
    }
}
