/*
 * ICE server settings; the port defaults to 0, while the other optional fields default to null.
 */
package com.alravo.core.p2p

data class IceServer(
    val url: String?,
    val hostname: String? = null,
    val port: Short? = 0,
    val username: String? = null,
    val password: String? = null
)
