/*
 * Tests ArrayEmitLambda as the transform of combineTransform over one-value flows of
 * ConstraintsState. It emits one state: the first that is not ConstraintsMet, or ConstraintsMet
 * when all are met or none are given. For example, Met, NotMet(2) and NotMet(7) give only
 * NotMet(2).
 */
package app.flow

import androidx.work.impl.constraints.ConstraintsState
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ArrayEmitLambdaTest {
    private fun combined(vararg states: ConstraintsState): List<ConstraintsState> = runBlocking {
        combineTransform(states.map { flowOf(it) }, ArrayEmitLambda()).toList()
    }

    @Test
    fun emitsTheFirstStateThatIsNotTheDefault() {
        val charging = ConstraintsState.ConstraintsNotMet(2)
        val network = ConstraintsState.ConstraintsNotMet(7)
        assertEquals(listOf(charging), combined(ConstraintsState.ConstraintsMet, charging, network))
    }

    @Test
    fun emitsTheDefaultWhenAllAreDefaultOrNoneAreGiven() {
        assertEquals(listOf(ConstraintsState.ConstraintsMet),
            combined(ConstraintsState.ConstraintsMet, ConstraintsState.ConstraintsMet))
        // The empty case calls the lambda directly on an empty array inside a flow builder, which
        // it emits into.
        val none = runBlocking { flow { ArrayEmitLambda().invoke(this, emptyArray()) }.toList() }
        assertEquals(listOf(ConstraintsState.ConstraintsMet), none)
    }
}
