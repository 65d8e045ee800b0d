/*
 * Resolves host names for OkHttp through the system resolver, drops loopback results and appends
 * alternativeIp, so a connection can still be tried when system lookup fails or yields only
 * loopback.
 */
package com.alravo.core.utils

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

internal class AlternativeIpDns(private val alternativeIp: String?) :
    Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // resolve with the system DNS, skip loopback addresses, then add the alternative ip
        var addresses: List<InetAddress>? = null
        try {
            addresses = Dns.SYSTEM.lookup(hostname)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
        }
        val inetAddresses: MutableList<InetAddress> = ArrayList()
        if (addresses != null && addresses.isNotEmpty()) {
            for (address in addresses) {
                if (!address.isLoopbackAddress) {
                    inetAddresses.add(address)
                }
            }
        }
        if (alternativeIp != null) {
            // A literal IP here is parsed without a lookup, while a host name is resolved by the
            // system.
            try {
                inetAddresses.add(InetAddress.getByName(alternativeIp))
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            }
        }
        return inetAddresses
    }
}
