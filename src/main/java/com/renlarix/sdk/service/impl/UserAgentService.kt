/*
 * Obtains the WebView user agent when the service initializes and keeps it in a process-wide field
 * that only this object can write. Initialization reports completion to the caller only after a
 * successful result has been stored, and resetImpl returns the field to the empty string it starts
 * with.
 */
package com.renlarix.sdk.service.impl

import com.renlarix.sdk.AppLifecycleHelper
import com.renlarix.sdk.Utils
import com.renlarix.sdk.concurrency.Schedulers
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.sdk.rx.Flow
import com.renlarix.sdk.rx.catchElse
import com.renlarix.sdk.rx.collectResult
import com.renlarix.sdk.rx.emitOn
import com.renlarix.sdk.rx.flow
import com.renlarix.sdk.rx.runOn
import com.renlarix.sdk.service.RenlaRixService

object UserAgentService : RenlaRixService() {
    @JvmStatic
    var userAgent: String = ""
        private set

    override fun initServiceImpl(completeAction: (RenlaRixService, Boolean) -> Unit) {
        val getUserAgentFlow: Flow<String> = flow {
            emit(SuccessResult(Utils.getWebViewUserAgent(AppLifecycleHelper.getGlobalContext()) ?: ""))
        }

        // Read the user agent on the IO thread, fall back to an empty one on error, deliver on the main thread
        getUserAgentFlow.emitOn(Schedulers.IO).catchElse { error ->
            ""
        }.runOn(Schedulers.MAIN).collectResult { result ->
            if (result is SuccessResult) {
                // Stored before completeAction so that code reading userAgent inside the callback
                // sees the new value.
                userAgent = result.value
                completeAction(this@UserAgentService, true)
            }
        }
    }

    override fun resetImpl() {
        userAgent = ""
    }
}
