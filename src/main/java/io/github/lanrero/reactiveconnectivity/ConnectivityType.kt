/*
 * Kinds of connection a device can have, with NOT_CONNECTED for none.
 */
package io.github.lanrero.reactiveconnectivity

enum class ConnectivityType {
    WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, UNKNOWN_MOBILE_CONNECTION, VPN, BLUETOOTH, ETHERNET, WIMAX, NOT_CONNECTED
}
