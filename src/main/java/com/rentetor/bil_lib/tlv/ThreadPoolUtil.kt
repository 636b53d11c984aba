package com.rentetor.bil_lib.tlv

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Runs work off the caller's thread, on one cached pool for the SDK. */
class ThreadPoolUtil {
    fun executeInCachePool(task: () -> Unit) {
        pool.execute(task)
    }

    companion object {
        private val pool: ExecutorService = Executors.newCachedThreadPool()
    }
}
