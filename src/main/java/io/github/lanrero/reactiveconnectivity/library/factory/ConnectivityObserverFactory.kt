/*
 * Each observer reads the type from getNetworkType on every event rather than from the event
 * itself, so it always reports what the manager currently says. Registration happens for each
 * subscriber inside Observable.create. The cancellable set there undoes the registration when that
 * subscriber disposes, so no callback or receiver outlives its subscription.
 */
package io.github.lanrero.reactiveconnectivity.library.factory

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest

import io.github.lanrero.reactiveconnectivity.ConnectivityType
import io.github.lanrero.reactiveconnectivity.getConnectivityManager
import io.github.lanrero.reactiveconnectivity.getNetworkType
import io.reactivex.Observable

/**
 * Observables of the current ConnectivityType: each starts listening, emits the type at
 * subscription and again on every connectivity change, and stops listening when disposed.
 */
object ConnectivityObserverFactory {
    /**
     * Uses the same network callback as createLollipopObserver.
     */
    fun createMarsmallowObserver(context: Context): Observable<ConnectivityType> = createLollipopObserver(context)

    /** Listens through a network callback. */
    fun createLollipopObserver(context: Context): Observable<ConnectivityType> = Observable.create { emitter ->
        val manager = context.getConnectivityManager()
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Both events read the manager again, so losing one network while another stays up
            // still emits the type that remains.
            override fun onAvailable(network: Network) = emitter.onNext(manager.getNetworkType())
            override fun onLost(network: Network) = emitter.onNext(manager.getNetworkType())
        }
        manager.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
        // Runs on disposal and removes this subscriber's callback.
        emitter.setCancellable { manager.unregisterNetworkCallback(callback) }
        // The first emission comes after registration, so a change between the two cannot be
        // missed; every subscriber gets the current type first.
        emitter.onNext(manager.getNetworkType())
    }

    /** Listens to the connectivity broadcast. */
    @Suppress("DEPRECATION")
    fun createPreLollipopObserver(context: Context): Observable<ConnectivityType> = Observable.create { emitter ->
        val manager = context.getConnectivityManager()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = emitter.onNext(manager.getNetworkType())
        }
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // Unregisters through the same context that registered the receiver, as registerReceiver
        // requires.
        emitter.setCancellable { context.unregisterReceiver(receiver) }
        emitter.onNext(manager.getNetworkType())
    }
}
