/*
 * Reports connectivity changes to a callback. buildObserver picks an Observable for the device's
 * API level. subscribe drops repeated values, runs the upstream on the computation scheduler and
 * delivers results to onChange on the main thread. Errors go to onError. dispose ends the
 * subscription.
 */
package io.github.lanrero.reactiveconnectivity

import android.Manifest.permission
import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.support.annotation.RequiresPermission
import io.github.lanrero.reactiveconnectivity.library.factory.ConnectivityObserverFactory
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ReactiveConnectivity constructor(
        private val context: Context,
        private val onChange: (ConnectivityType) -> Unit,
        private val onError: ((Throwable) -> Unit)? = null) {

    private var disposable: Disposable? = null;

    companion object {
        @RequiresPermission(permission.ACCESS_NETWORK_STATE)
        fun buildObserver(context: Context): Observable<ConnectivityType> {
            return when {
                // when takes the first matching branch, so the M check must stay ahead of the
                // LOLLIPOP check, which would also match M devices.
                SDK_INT >= VERSION_CODES.M -> ConnectivityObserverFactory.createMarsmallowObserver(context)
                SDK_INT >= VERSION_CODES.LOLLIPOP -> ConnectivityObserverFactory.createLollipopObserver(context)
                else -> ConnectivityObserverFactory.createPreLollipopObserver(context)
            }
        }

    }

    @RequiresPermission(permission.ACCESS_NETWORK_STATE)
    fun subscribe() {
        disposable = buildObserver(context)
                .distinctUntilChanged()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ type -> onChange(type) }) { throwable -> onError?.invoke(throwable) ?: throwable.printStackTrace() }
    }

    fun dispose() {
        // Does nothing if subscribe was never called.
        disposable?.dispose()
    }


}
