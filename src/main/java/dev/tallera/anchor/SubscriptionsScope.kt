/*
 * Builds subscription flows from a shared event chain and runs per-value actions against an
 * anchor, routing their errors. listen narrows the chain to one event type and hands it to the
 * caller's block. wrap stores the resulting flow in flows without collecting it. Flows returned by
 * the anchor extension route a RaisedException's error to onDomainError and other non-fatal
 * throwables to defect, rethrowing when the matching handler is null.
 */
package dev.tallera.anchor

import dev.tallera.anchor.internal.isNonFatal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.onEach

@AnchorDsl
public class SubscriptionsScope<R : Effect, S : ViewState, Err> internal constructor(
    @PublishedApi internal val chain: Flow<Event>,
    @PublishedApi internal val anchor: Anchor<R, S, Err>,
    public val effect: R,
    @PublishedApi internal val onDomainError: (suspend BaseAnchorScope<R, S>.(error: Err) -> Unit)? = null,
    @PublishedApi internal val defect: (suspend BaseAnchorScope<R, S>.(error: Throwable) -> Unit)? = null,
    @PublishedApi internal val flows: MutableList<Flow<*>> = arrayListOf(),
) {

    public fun <I> Flow<I>.anchor(action: suspend Anchor<R, S, Err>.(value: I) -> Unit): Flow<I> = onEach { value ->
        // Domain errors go to onDomainError; anything else non-fatal (including an unhandled domain error) goes to defect.
        try {
            // The nested try means an exception thrown inside onDomainError also reaches the outer
            // catch and goes to defect.
            try {
                action(anchor, value)
            } catch (e: RaisedException) {
                @Suppress("UNCHECKED_CAST")
                val error = e.error as Err
                if (onDomainError == null) {
                    throw e
                } else {
                    onDomainError(anchor, error)
                }
            }
        } catch (e: Throwable) {
            // Fatal throwables are rethrown even when a defect handler is set.
            if (!e.isNonFatal()) throw e
            if (defect == null) {
                throw e
            } else {
                defect(anchor, e)
            }
        }
    }

    public suspend inline fun <reified A : Event> listen(crossinline block: (Flow<A>) -> Flow<*>) {
        wrap {
            block(it.filterIsInstance<A>())
        }
    }

    @PublishedApi
    internal suspend fun wrap(func: suspend (Flow<Event>) -> Flow<*>) {
        // func runs at once on the whole chain, but the flow it returns is only stored here.
        flows.add(func(chain))
    }
}
