/*
 * Provides Context shortcuts that fetch system services by casting getSystemService. It also maps
 * the active network to a ConnectivityType. getNetworkType handles the absent or disconnected
 * case, and getConnectivityType sorts the rest by network type and, for mobile, by subtype.
 */
package io.github.lanrero.reactiveconnectivity

import android.Manifest.permission
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_BLUETOOTH
import android.net.ConnectivityManager.TYPE_ETHERNET
import android.net.ConnectivityManager.TYPE_VPN
import android.net.ConnectivityManager.TYPE_WIMAX
import android.net.NetworkInfo
import android.os.PowerManager
import android.support.annotation.RequiresPermission
import android.telephony.TelephonyManager

fun Context.getConnectivityManager(): ConnectivityManager = this.getSystemService(
        Context.CONNECTIVITY_SERVICE) as ConnectivityManager

fun Context.getPowerManager(): PowerManager = this.getSystemService(Context.POWER_SERVICE) as PowerManager

@RequiresPermission(permission.ACCESS_NETWORK_STATE)
fun ConnectivityManager.getNetworkType(): ConnectivityType =
        if (this.activeNetworkInfo != null && this.activeNetworkInfo.isConnectedOrConnecting) {
            getConnectivityType(this.activeNetworkInfo)
        } else ConnectivityType.NOT_CONNECTED

private fun getConnectivityType(networkInfo: NetworkInfo): ConnectivityType =
        when (networkInfo.type) {
            ConnectivityManager.TYPE_WIFI -> ConnectivityType.WIFI
            // Mobile networks are ranked by radio subtype. For example, EDGE gives MOBILE_2G, HSPA
            // gives MOBILE_3G and LTE gives MOBILE_4G. Any subtype not listed gives
            // UNKNOWN_MOBILE_CONNECTION.
            ConnectivityManager.TYPE_MOBILE -> when (networkInfo.subtype) {
                TelephonyManager.NETWORK_TYPE_1xRTT,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_IDEN,
                TelephonyManager.NETWORK_TYPE_GPRS -> ConnectivityType.MOBILE_2G
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_B,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_EHRPD,
                TelephonyManager.NETWORK_TYPE_HSPAP -> ConnectivityType.MOBILE_3G
                TelephonyManager.NETWORK_TYPE_LTE -> ConnectivityType.MOBILE_4G
                else -> ConnectivityType.UNKNOWN_MOBILE_CONNECTION
            }
            TYPE_VPN -> ConnectivityType.VPN
            TYPE_BLUETOOTH -> ConnectivityType.BLUETOOTH
            TYPE_ETHERNET -> ConnectivityType.ETHERNET
            TYPE_WIMAX -> ConnectivityType.WIMAX
            else -> ConnectivityType.NOT_CONNECTED
        }
