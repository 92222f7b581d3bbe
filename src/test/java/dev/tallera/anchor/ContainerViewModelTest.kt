/*
 * Drives a `ContainerViewModel` whose handlers write strings to the `seen` channel, then checks
 * those strings with a five-second timeout. The tests cover the start-up order, state, signals,
 * the effect, typed event listeners, and how errors reach each handler.
 */
package dev.tallera.anchor

import dev.tallera.anchor.viewmodel.ContainerViewModel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class ContainerViewModelTest {
    data class State(val log: List<String> = emptyList()) : ViewState
    object Fx : Effect
    data class Note(val text: String) : SignalProvider, Event
    object Ping : Event
    object Pong : Event

    /**
     * Unlimited, so handlers never suspend on it and the uncaught-exception handler can use
     * `trySend`.
     */
    private val seen = Channel<String>(Channel.UNLIMITED)

    private fun vm(
        initial: (suspend Anchor<Fx, State, String>.() -> Unit)? = null,
        subscriptions: (suspend SubscriptionsScope<Fx, State, String>.() -> Unit)? = null,
        onDomainError: (suspend BaseAnchorScope<Fx, State>.(String) -> Unit)? = { seen.send("domain $it") },
        defect: (suspend BaseAnchorScope<Fx, State>.(Throwable) -> Unit)? = { seen.send("defect ${it.message}") },
    ) = ContainerViewModel(State(), Fx, initial, subscriptions, onDomainError, defect)

    /**
     * A missing message fails the test after five seconds instead of hanging it.
     */
    private fun <T> await(block: suspend () -> T): T = runBlocking { withTimeout(5_000) { block() } }

    private fun next(count: Int = 1) = await { List(count) { seen.receive() } }

    /**
     * The shared flow has no replay, so events emitted before both `listen` collectors attach
     * would be lost. Every caller here registers exactly two collectors.
     */
    private fun subscribed(vm: ContainerViewModel<Fx, State, String>) =
        await { vm.anchor.events.subscriptionCount.first { it == 2 } }

    @Test
    fun startRunsInitialOnceThenSubscriptions() {
        val vm = vm(initial = { seen.send("initial") }, subscriptions = { seen.send("subscriptions") })
        assertEquals(listOf("initial", "subscriptions"), next(2))
        await { vm.anchor.consumeInitial() }
        assertNull(seen.tryReceive().getOrNull())
    }

    @Test
    fun viewStateStartsAtInitialAndFollowsEveryReduce() {
        val vm = vm()
        assertEquals(State(), vm.viewState.value)
        // All 50 appends must land, which `update`'s atomic retry guarantees, so the log reaches
        // size 50.
        repeat(50) { vm.execute { reduce { copy(log = log + "x") } } }
        await { vm.viewState.first { it.log.size == 50 } }
    }

    @Test
    fun executeReachesTheEffect() {
        vm().execute { seen.send("effect $effect") }
        assertEquals(listOf("effect $Fx"), next())
    }

    @Test
    fun signalsAreDeliveredInOrder() {
        val vm = vm()
        vm.execute { signal(Note("a")); signal(Note("b")) }
        assertEquals(listOf(Note("a"), Note("b")), await { vm.signals.take(2).toList() })
    }

    @Test
    fun listenRunsOnlyForItsTypeAndChainedEventsArrive() {
        val vm = vm(subscriptions = {
            listen<Ping> { it.anchor { seen.send("ping"); emit(Pong) } }
            listen<Pong> { it.anchor { seen.send("pong") } }
        })
        subscribed(vm)
        vm.execute { emit(Note("other")); emit(Ping); emit(Ping) }
        // `Note` matches neither listener. Each `Ping` logs "ping" and then emits a `Pong`, giving
        // four messages. They are sorted because the listeners interleave.
        assertEquals(listOf("ping", "ping", "pong", "pong"), next(4).sorted())
    }

    @Test
    fun errorsAreRoutedToTheirHandlers() {
        vm(initial = { raise("init") })
        assertEquals(listOf("domain init"), next())
        vm().execute { error("boom") }
        assertEquals(listOf("defect boom"), next())
        // With no domain handler the `RaisedException` reaches `defect`, carrying the "Domain
        // error: " message from its constructor.
        vm(onDomainError = null).execute { throw RaisedException("unhandled") }
        assertEquals(listOf("defect Domain error: unhandled"), next())
        // An exception thrown by the domain handler is itself passed to `defect`.
        vm(onDomainError = { error("handler $it") }).execute { throw RaisedException("x") }
        assertEquals(listOf("defect handler x"), next())

        val sub = vm(subscriptions = {
            listen<Ping> { it.anchor { raise("listened") } }
            listen<Pong> { it.anchor { error("listened") } }
        })
        subscribed(sub)
        sub.execute { emit(Ping); emit(Pong) }
        assertEquals(setOf("domain listened", "defect listened"), next(2).toSet())

        // A missing defect handler rethrows, and fatal throwables skip defect: both end uncaught.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The handler is not a suspend function, so it uses `trySend`. The previous handler is
        // restored in `finally` so later tests keep the default behaviour.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen.trySend("uncaught ${e.message}") }
        try {
            vm(defect = null).execute { error("no defect") }
            // `LinkageError` counts as fatal under `isNonFatal`, so the test expects it to end
            // uncaught.
            vm().execute { throw LinkageError("fatal") }
            assertEquals(setOf("uncaught no defect", "uncaught fatal"), next(2).toSet())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
