/*
 * Serves as PollingOpenCallback's onOpened hook, starting the first long poll.
 */
package com.alravo.core.signaling

internal class StartPollingAction(private val polling: HttpPolling) : () -> Unit {
    override fun invoke() {
        HttpPolling.poll(polling)
    }
}
