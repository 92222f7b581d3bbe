package dev.tallera.anchor

@DslMarker
public annotation class AnchorDsl

public interface Effect

public interface ViewState

public interface Event

public interface SignalProvider

/** Carries a domain [error] from an action to `onDomainError`. */
public class RaisedException(public val error: Any?) : Exception("Domain error: $error")

@AnchorDsl
public interface BaseAnchorScope<R : Effect, S : ViewState> {
    public val effect: R

    /** Atomically replaces the view state with [reducer] applied to it. */
    public suspend fun reduce(reducer: S.() -> S)

    /** Posts a one-off [signal]. */
    public suspend fun signal(signal: SignalProvider)

    /** Puts [event] on the stream that subscriptions listen to. */
    public suspend fun emit(event: Event)
}

@AnchorDsl
public interface Anchor<R : Effect, S : ViewState, Err> : BaseAnchorScope<R, S> {
    public fun raise(error: Err): Nothing
}

public interface AnchorScope<R : Effect, S : ViewState> {
    public fun execute(block: suspend Anchor<R, S, *>.() -> Unit)
}
