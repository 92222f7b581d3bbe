/*
 * Implements the action receiver that every action runs against, holding the view state, signals
 * and events behind read-only views. Signals go through an unlimited channel and events through an
 * unbounded shared flow, so sending or emitting does not wait for a consumer to keep up.
 * `consumeInitial` runs the initial action at most once, and `subscribe` must be given a live
 * scope to start the listeners.
 */
package dev.tallera.anchor.internal

import dev.tallera.anchor.Anchor
import dev.tallera.anchor.BaseAnchorScope
import dev.tallera.anchor.Effect
import dev.tallera.anchor.Event
import dev.tallera.anchor.RaisedException
import dev.tallera.anchor.SignalProvider
import dev.tallera.anchor.SubscriptionsScope
import dev.tallera.anchor.ViewState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/** Cancellation and JVM errors that must keep propagating are fatal; anything else is not. */
internal fun Throwable.isNonFatal(): Boolean = when (this) {
    is VirtualMachineError, is LinkageError, is InterruptedException, is CancellationException -> false
    else -> true
}

/**
 * The runtime is itself the `Anchor`, so `raise` throws `RaisedException` straight out of the
 * running action.
 */
@PublishedApi
internal class AnchorRuntime<R : Effect, S : ViewState, Err>(
    initialState: S,
    override val effect: R,
    private var initial: (suspend Anchor<R, S, Err>.() -> Unit)?,
    private val subscriptions: (suspend SubscriptionsScope<R, S, Err>.() -> Unit)?,
    internal val onDomainError: (suspend BaseAnchorScope<R, S>.(error: Err) -> Unit)?,
    internal val defect: (suspend BaseAnchorScope<R, S>.(error: Throwable) -> Unit)?,
) : Anchor<R, S, Err> {

    private val state = MutableStateFlow(initialState)
    /**
     * Read as a flow through `receiveAsFlow`, so each signal goes to exactly one collector rather
     * than being broadcast.
     */
    private val signalChannel = Channel<SignalProvider>(Channel.UNLIMITED)

    // Unbounded, so an emit from inside a subscription's action never waits on its own listeners.
    internal val events = MutableSharedFlow<Event>(extraBufferCapacity = Channel.UNLIMITED)

    internal val viewState: StateFlow<S> = state
    internal val signals: Flow<SignalProvider> = signalChannel.receiveAsFlow()

    /**
     * `update` retries on contention, so `reducer` can run more than once and should have no side
     * effects.
     */
    override suspend fun reduce(reducer: S.() -> S): Unit = state.update(reducer)

    override suspend fun signal(signal: SignalProvider): Unit = signalChannel.send(signal)

    override suspend fun emit(event: Event): Unit = events.emit(event)

    override fun raise(error: Err): Nothing = throw RaisedException(error)

    /**
     * `initial` is cleared before the action runs, so a repeat call, or one after the action
     * throws, does nothing.
     */
    internal suspend fun consumeInitial() {
        val action = initial ?: return
        initial = null
        action(this)
    }

    /**
     * The subscriptions block only registers flows, and they are launched in `scope` after it
     * returns.
     */
    internal suspend fun subscribe(scope: CoroutineScope) {
        val subscriptionsScope = SubscriptionsScope(events, this, effect, onDomainError, defect)
        subscriptions?.invoke(subscriptionsScope)
        subscriptionsScope.flows.forEach { it.launchIn(scope) }
    }
}
