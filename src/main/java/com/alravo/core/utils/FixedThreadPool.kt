/*
 * Runs tasks on one shared fixed-size pool obtained through the LazyValue companion. The pool's
 * threads are non-daemon, run at normal priority and are named P2P-threadpool-thread-N. execute
 * prints and swallows any exception thrown on submission, such as a rejected or null task.
 */
package com.alravo.core.utils

import com.orhanobut.logger.Logger
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class FixedThreadPool private constructor() {
    private val executor: ExecutorService

    fun execute(runnable: Runnable?) {
        try {
            executor.execute(runnable)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private class NameableThreadFactory(name: String) : ThreadFactory {
        private val group: ThreadGroup
        private val threadNumber = AtomicInteger(1)
        private val namePrefix: String

        init {
            val s = System.getSecurityManager()
            // Threads join the security manager's group when one is installed, otherwise the
            // creating thread's group.
            group = if (s != null) s.threadGroup else Thread.currentThread().threadGroup
            namePrefix = name + "-thread-"
        }

        override fun newThread(r: Runnable): Thread {
            // Stack size 0 lets the JVM choose; the atomic counter starting at 1 gives each thread
            // a distinct number even when threads are created concurrently.
            val t = Thread(
                group, r,
                namePrefix + threadNumber.getAndIncrement(),
                0
            )
            // Daemon status and priority are inherited from the creating thread, so they are reset
            // so pool threads keep the JVM alive and run at normal priority.
            if (t.isDaemon) t.isDaemon = false
            if (t.priority != Thread.NORM_PRIORITY) t.priority = Thread.NORM_PRIORITY
            return t
        }
    }

    init {
        // For example, 2 processors give 3, raised to the minimum of 5, while 8 processors give
        // 15.
        var corePoolSize = 2 * Runtime.getRuntime().availableProcessors() - 1
        if (corePoolSize < 5) {
            corePoolSize = 5
        }
        Logger.i("Create FixedThreadPool with corePoolSize $corePoolSize")
        executor = Executors.newFixedThreadPool(corePoolSize, NameableThreadFactory("P2P-threadpool"))
    }

    companion object : LazyValue<FixedThreadPool>() {
        override fun getCreator(): () -> FixedThreadPool = { FixedThreadPool() }
    }
}
