package dev.tallera.anchor.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.tallera.anchor.Anchor
import dev.tallera.anchor.AnchorScope
import dev.tallera.anchor.BaseAnchorScope
import dev.tallera.anchor.Effect
import dev.tallera.anchor.RaisedException
import dev.tallera.anchor.SignalProvider
import dev.tallera.anchor.SubscriptionsScope
import dev.tallera.anchor.ViewState
import dev.tallera.anchor.internal.AnchorRuntime
import dev.tallera.anchor.internal.isNonFatal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * [AndroidX ViewModel][ViewModel] implementation of [AnchorScope] that runs a pre-built
 * [dev.tallera.anchor.internal.AnchorRuntime] in Android's `viewModelScope`.
 *
 * It launches the initial load and the runtime subscription, and forwards
 * [viewState], [signals] and [execute] to the internal runtime.
 *
 * **Initialization sequence:**
 * 1. Launches on [Dispatchers.Default] in `viewModelScope`.
 * 2. Consumes the runtime's initial action.
 * 3. Subscribes the runtime within the launched scope.
 *
 * All external calls to [execute] are similarly dispatched through `viewModelScope`
 * with error handling via [dev.tallera.anchor.internal.AnchorRuntime.onDomainError] and
 * [dev.tallera.anchor.internal.AnchorRuntime.defect]. When the matching handler is
 * missing, the error is rethrown.
 *
 * @param R the [dev.tallera.anchor.Effect] type.
 * @param S the [dev.tallera.anchor.ViewState] type.
 * @param Err the domain error type.
 * @property anchor the pre-built [dev.tallera.anchor.internal.AnchorRuntime] instance.
 */
class ContainerViewModel<R : Effect, S : ViewState, Err : Any> @PublishedApi internal constructor(
  internal val anchor: AnchorRuntime<R, S, Err>,
) : ViewModel(), AnchorScope<R, S> {

  init {
    viewModelScope.launch(Dispatchers.Default) {
      try {
        // Only RaisedException reaches onDomainError here. If that handler is missing, the rethrow
        // falls to the outer catch, as does anything the handler throws, so both can still reach
        // defect.
        try {
          // consumeInitial runs before subscribe; if it throws, subscribe is never reached.
          anchor.consumeInitial()
          // subscribe is given the launched coroutine's scope, a child of viewModelScope.
          anchor.subscribe(this)
        } catch (e: RaisedException) {
          val handler = anchor.onDomainError ?: throw e
          @Suppress("UNCHECKED_CAST")
          handler(anchor, e.error as Err)
        }
      } catch (e: Throwable) {
        // Fatal throwables bypass defect and propagate.
        if (!e.isNonFatal()) throw e
        val handler = anchor.defect ?: throw e
        handler(anchor, e)
      }
    }
  }

  val viewState: StateFlow<S>
    get() = anchor.viewState

  val signals: Flow<SignalProvider>
    get() = anchor.signals

  override fun execute(block: suspend Anchor<R, S, *>.() -> Unit) {
    // Each call launches its own coroutine and returns at once, so separate calls may run
    // concurrently in any order.
    viewModelScope.launch(Dispatchers.Default) {
      try {
        // Same two-level error routing as the init block.
        try {
          anchor.block()
        } catch (e: RaisedException) {
          val handler = anchor.onDomainError ?: throw e
          @Suppress("UNCHECKED_CAST")
          handler(anchor, e.error as Err)
        }
      } catch (e: Throwable) {
        if (!e.isNonFatal()) throw e
        val handler = anchor.defect ?: throw e
        handler(anchor, e)
      }
    }
  }
}

/**
 * Builds a [ContainerViewModel] over a new [AnchorRuntime] that starts at [initialState].
 */
@Suppress("FunctionName", "NOTHING_TO_INLINE")
inline fun <R : Effect, S : ViewState, Err : Any> ContainerViewModel(
  initialState: S,
  effect: R,
  noinline initial: (suspend Anchor<R, S, Err>.() -> Unit)? = null,
  noinline subscriptions: (suspend SubscriptionsScope<R, S, Err>.() -> Unit)? = null,
  noinline onDomainError: (suspend BaseAnchorScope<R, S>.(error: Err) -> Unit)? = null,
  noinline defect: (suspend BaseAnchorScope<R, S>.(error: Throwable) -> Unit)? = null,
): ContainerViewModel<R, S, Err> =
  ContainerViewModel(AnchorRuntime(initialState, effect, initial, subscriptions, onDomainError, defect))
