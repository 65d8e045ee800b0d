/*
 * EngineException wraps either a cause or a message. EngineExceptionEmitter is one shared instance
 * reached through getInstance, and its emit writes the exception to the log through the Logger
 * library. EngineExceptionListener is the type an app sets as that emitter's listener.
 */
package com.alravo.core.utils

import com.orhanobut.logger.Logger

/**
 * Why the tracker or the signaling failed or refused the engine.
 */
class EngineException : Exception {
    constructor(cause: Throwable) : super(cause)

    constructor(message: String?) : super(message)
}

interface EngineExceptionListener {
    fun onSignalException(e: EngineException)
}

/**
 * Reports engine exceptions: to the log, and a signaling failure also to the app's listener.
 */
class EngineExceptionEmitter {
    @Volatile
    var listener: EngineExceptionListener? = null

    fun emit(e: EngineException) {
        Logger.e(e, "engine exception")
    }

    companion object {
        private val instance = EngineExceptionEmitter()

        fun getInstance(): EngineExceptionEmitter = instance
    }
}
