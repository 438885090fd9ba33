/*
 * Keeps a registry of embedded child displays that callers create on one active desktop service,
 * and routes each per-window operation to that service. activate installs the current parent
 * (owner, remote service, display id, call executor), and create registers a lease for a caller
 * uid and surface token before asking the remote to build the child display. Later operations look
 * the lease up by handle, check the uid and that the lease still belongs to the current parent,
 * then run the remote call on the parent's executor with a 30-second wait. Leases end through
 * release, token death or producerStopped, and close coordinates concurrent closers through a
 * shared future.
 */
package com.torravel.headswap.embed

import android.os.IBinder
import android.util.Log
import android.view.Display
import android.view.Surface
import com.torravel.headswap.dex.DesktopTouchState
import com.torravel.headswap.dex.IDexUserService
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal object EmbeddedSessionRegistry {
    /**
     * Guards leases, parent and each lease's closing field.
     */
    private val lock = Any()
    private val leases = HashMap<Int, Lease>()
    /**
     * incrementAndGet is used, so the first handle issued is 1001.
     */
    private val nextHandle = AtomicInteger(1000)
    /**
     * Death callbacks hand their close to this daemon thread because close can block for up to 30
     * seconds on a remote call.
     */
    private val cleanup = Executors.newSingleThreadExecutor { Thread(it, "headswap-embedded-cleanup").apply { isDaemon = true } }
    private var parent: Parent? = null

    /**
     * The same owner may call this again, and each call builds a new Parent. Leases still hold the
     * old instance, so the identity checks in active and activeCall reject them from then on.
     */
    fun activate(owner: Any, remote: IDexUserService, displayId: Int, calls: ExecutorService) {
        synchronized(lock) {
            require(displayId > 0)
            check(parent == null || parent?.owner === owner) { "Предыдущий рабочий стол ещё активен" }
            parent = Parent(owner, remote, displayId, calls)
        }
    }


    fun deactivate(owner: Any) {
        synchronized(lock) { if (parent?.owner === owner) parent = null }
    }

    /**
     * Drops every lease of this owner without a remote close call. Waiters blocked in close are
     * released by completing their future, and death links are removed outside the lock.
     */
    fun producerStopped(owner: Any) {
        val stopped = synchronized(lock) {
            if (parent?.owner === owner) parent = null
            val stopped = leases.values.filter { it.parent.owner === owner }
            stopped.forEach { leases.remove(it.handle) }
            stopped
        }
        stopped.forEach { it.closing?.complete(Unit); unlink(it) }
    }

    fun create(
        uid: Int,
        surface: Surface,
        token: IBinder,
        requestedParent: Int,
        width: Int,
        height: Int,
        density: Int
    ): Int {
        EmbeddedGatewayPolicy.requireGeometry(width, height, density)
        require(surface.isValid && token.isBinderAlive) { "Поверхность встроенного приложения недоступна" }
        // The lease is inserted before the remote call, so a second create with the same token is
        // refused while the first is still in flight.
        val lease = synchronized(lock) {
            val current = checkNotNull(parent) { "Рабочий стол ещё не готов" }
            EmbeddedGatewayPolicy.requireParent(1, requestedParent, current.displayId)
            check(current.remote.asBinder().isBinderAlive) { "Служба рабочего стола завершилась" }
            EmbeddedGatewayPolicy.requireCanAllocate(leases.size)
            require(leases.values.none { it.token == token }) { "Токен поверхности уже используется" }
            Lease(nextHandle.incrementAndGet(), uid, current, token).also { leases[it.handle] = it }
        }
        lateinit var death: IBinder.DeathRecipient
        death = IBinder.DeathRecipient {
            cleanup.execute {
                runCatching { close(lease) }.exceptionOrNull()?.let { Log.w("HeadSwapEmbed", "Companion cleanup pending", it) }
            }
        }
        lease.death = death
        try {
            // If the token is already dead this throws, and the catch below closes the lease.
            // linked is set only after success, so unlink never unlinks a recipient that was never
            // linked.
            token.linkToDeath(death, 0)
            lease.linked = true
            lease.childDisplay = activeCall(lease) { it.createChildDisplay(surface, token, width, height, density) }
            // The remote call ran without the lock. If the parent changed, the lease was dropped,
            // or the token died meanwhile, this throws and the catch closes the child display
            // again.
            synchronized(lock) {
                check(parent === lease.parent && leases[lease.handle] === lease && token.isBinderAlive) {
                    "Сеанс рабочего стола завершился"
                }
            }
            return lease.handle
        } catch (exception: Throwable) {
            runCatching { close(lease) }.exceptionOrNull()?.let { Log.w("HeadSwapEmbed", "Failed creation cleanup pending", it) }
            throw exception
        }
    }

    /**
     * Returns -1 for any failure, including a foreign uid. It can also return
     * Display.INVALID_DISPLAY while create has not yet stored the remote result.
     */
    fun childDisplayId(uid: Int, handle: Int): Int =
        runCatching { active(uid, handle).childDisplay }.getOrDefault(-1)

    /**
     * Throws SecurityException for a uid mismatch and IllegalStateException for a missing or
     * orphaned lease. It does not look at closing; activeCall checks that.
     */
    private fun active(uid: Int, handle: Int): Lease = synchronized(lock) {
        val lease = checkNotNull(leases[handle]) { "Встроенное окно уже закрыто" }
        if (lease.uid != uid) throw SecurityException("Чужое встроенное окно")
        check(parent === lease.parent && lease.token.isBinderAlive) { "Сеанс рабочего стола завершился" }
        lease
    }

    fun resize(uid: Int, handle: Int, width: Int, height: Int, density: Int) {
        EmbeddedGatewayPolicy.requireGeometry(width, height, density)
        val lease = active(uid, handle)
        activeCall(lease) { it.resizeChildDisplay(lease.token, width, height, density) }
    }

    fun launch(uid: Int, handle: Int, packageName: String, className: String) {
        EmbeddedGatewayPolicy.requireComponent(packageName, className)
        val lease = active(uid, handle)
        activeCall(lease) { it.launchChildApp(lease.token, packageName, className) }
        // The package is recorded only after the remote launch returns, so a failed launch leaves
        // the previous value.
        lease.packageName = packageName
    }

    fun touch(uid: Int, handle: Int, action: Int, x: Float, y: Float) {
        val lease = active(uid, handle)
        activeCall(lease) { it.injectChildTouch(lease.token, action, x, y) }
    }

    fun touchPoints(
        uid: Int,
        handle: Int,
        action: Int,
        actionIndex: Int,
        pointerIds: IntArray,
        xs: FloatArray,
        ys: FloatArray
    ) {
        DesktopTouchState.validate(action, actionIndex, pointerIds, xs, ys)
        val lease = active(uid, handle)
        activeCall(lease) {
            it.injectChildTouchPoints(lease.token, action, actionIndex, pointerIds, xs, ys)
        }
    }

    fun back(uid: Int, handle: Int) { val lease = active(uid, handle); activeCall(lease) { it.injectChildBack(lease.token) } }
    fun key(uid: Int, handle: Int, keycode: Int) { val lease = active(uid, handle); activeCall(lease) { it.injectChildKey(lease.token, keycode) } }
    fun producerLifetime(uid: Int, handle: Int): IBinder {
        val lease = active(uid, handle)
        return activeCall(lease) { it.childProducerLifetime(lease.token) }
    }
    /**
     * Returns 0 without a remote call until a launch has happened, or when a different package is
     * asked about. For example, after launching package A, asking about package B gives 0.
     */
    fun taskState(uid: Int, handle: Int, packageName: String): Int {
        val lease = active(uid, handle)
        if (lease.packageName == null) return 0
        if (lease.packageName != packageName) return 0
        return activeCall(lease) { it.childTaskState(lease.token, packageName) }
    }
    fun taskPackages(uid: Int, handle: Int): List<String>? =
        active(uid, handle).let { activeCall(it) { remote -> remote.childTaskPackages(it.token)?.toList() } }
    fun fullscreen(uid: Int, handle: Int, packageName: String): Int {
        val lease = active(uid, handle); if (lease.packageName != packageName) return 0
        return activeCall(lease) { it.childFullscreen(lease.token, packageName) }
    }

    fun release(uid: Int, handle: Int) {
        // An unknown handle returns quietly, so repeated release calls are harmless.
        val lease = synchronized(lock) { leases[handle] } ?: return
        if (lease.uid != uid) throw SecurityException("Чужое встроенное окно")
        close(lease)
    }

    private fun close(lease: Lease) {
        // The first caller owns the close; later callers wait for its outcome.
        val (closing, owner) = synchronized(lock) {
            // The lease was already removed, for example by producerStopped or an earlier close,
            // so only the death link is left to drop.
            if (leases[lease.handle] !== lease) {
                unlink(lease)
                return
            }
            lease.closing?.let { it to false } ?: CompletableFuture<Unit>().also { lease.closing = it } to true
        }
        if (!owner) {
            // If the owning close failed, this rethrows its error wrapped in ExecutionException.
            closing.get(30L, TimeUnit.SECONDS)
            return
        }
        try {
            // When the service is already dead, the remote close is skipped and the lease is
            // simply removed.
            if (lease.parent.remote.asBinder().isBinderAlive) {
                val closeChild: (IDexUserService) -> Unit = {
                    if (synchronized(lock) { leases[lease.handle] === lease }) it.closeChildDisplay(lease.token)
                }
                try {
                    // If the executor was shut down, the close runs directly on this thread. If
                    // the call fails but the service died in the meantime, the error is ignored.
                    try { call(lease.parent, closeChild) }
                    catch (shutdown: RejectedExecutionException) { closeChild(lease.parent.remote) }
                } catch (exception: Exception) {
                    if (lease.parent.remote.asBinder().isBinderAlive) throw exception
                }
            }
            synchronized(lock) { if (leases[lease.handle] === lease) leases.remove(lease.handle) }
            unlink(lease)
            closing.complete(Unit)
        } catch (exception: Throwable) {
            // Clearing closing lets a later release or death retry, and it lets activeCall accept
            // calls again, because the lease stays registered.
            synchronized(lock) { if (lease.closing === closing) lease.closing = null }
            closing.completeExceptionally(exception)
            throw exception
        }
    }

    /**
     * The check runs on the executor thread just before the action. A lease closed, dropped or
     * reparented while the call was queued is rejected there.
     */
    private fun <T> activeCall(lease: Lease, action: (IDexUserService) -> T): T =
        call(lease.parent) { remote ->
            synchronized(lock) {
                check(parent === lease.parent && leases[lease.handle] === lease && lease.closing == null && lease.token.isBinderAlive) {
                    "Встроенное окно уже закрыто"
                }
            }
            action(remote)
        }

    private fun unlink(lease: Lease) {
        if (lease.linked) { runCatching { lease.token.unlinkToDeath(lease.death, 0) }; lease.linked = false }
    }
    /**
     * Waits up to 30 seconds and lets TimeoutException propagate. Failures inside the action come
     * back unwrapped from ExecutionException.
     */
    private fun <T> call(parent: Parent, action: (IDexUserService) -> T): T = try {
        parent.calls.submit(Callable { action(parent.remote) })
            .get(30L, TimeUnit.SECONDS)
    } catch (exception: ExecutionException) {
        throw exception.cause ?: exception
    }

    private class Parent(
        val owner: Any,
        val remote: IDexUserService,
        val displayId: Int,
        val calls: ExecutorService
    )
    /**
     * Each lease ties one handle to one caller uid, one parent snapshot and one surface token.
     */
    private class Lease(val handle: Int, val uid: Int, val parent: Parent, val token: IBinder) {
        @Volatile var linked = false
        @Volatile var packageName: String? = null
        /**
         * Written only while holding lock. A non-null value means a close is in progress or has
         * finished.
         */
        var closing: CompletableFuture<Unit>? = null
        @Volatile var childDisplay = Display.INVALID_DISPLAY
        lateinit var death: IBinder.DeathRecipient
    }
}
