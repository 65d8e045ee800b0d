/*
 * Handles the asynchronous OkHttp reply to a peers request made for a P2pTracker. Both a failure
 * and an answered call zero the request, success and failure counters in currentStats. A 200 body
 * is parsed into a JsonObject and handed to tracker.onPeersResponse.
 */
package com.alravo.core.tracking

import com.google.gson.JsonObject
import com.orhanobut.logger.Logger
import com.alravo.core.logger.LogConfig
import com.alravo.core.utils.GsonHelper
import com.alravo.core.utils.ThrowableUtils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class PeersRequestCallback(private val tracker: P2pTracker) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        // A canceled call returns at once, so its counters are left as they are.
        if (call.isCanceled()) return
        Logger.e("doPeersReq fail", e.message)
        tracker.currentStats.run {
            requests = 0
            successes = 0
            failures = 0
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Once the tracker is stopped the response is only closed, leaving the stats untouched.
        if (tracker.stopped) {
            response.close()
            return
        }
        tracker.currentStats.run {
            requests = 0
            successes = 0
            failures = 0
        }
        // Any code other than 200 skips parsing and only closes the response.
        if (response.code == 200) {
            try {
                val data = GsonHelper.fromJson(response.body!!.string(), JsonObject::class.java) ?: return
                if (LogConfig.isDebugEnabled()) Logger.d(data)
                tracker.onPeersResponse(data)
            } catch (e: Exception) {
                // Exceptions from reading, parsing or the tracker's handler are logged here
                // instead of reaching OkHttp's callback thread.
                Logger.e(ThrowableUtils.getStackTraceString(e))
            }
        }
        response.close()
    }

}
