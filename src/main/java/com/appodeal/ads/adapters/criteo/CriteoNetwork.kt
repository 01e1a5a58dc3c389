/*
 * Adapts the Criteo publisher SDK to the mediation AdNetwork contract. Server JSON becomes
 * CriteoInitParams in getInitializeParams, and initialize checks it before building the SDK with
 * the stored debug-logs flag and consent values from the mediation params. setLogging only has an
 * effect if it is called before initialize, because the flag is read once when the SDK is built.
 * isInitialized is true whenever Criteo holds an instance.
 */
package com.appodeal.ads.adapters.criteo

import android.app.Application
import com.appodeal.ads.AdNetwork
import com.appodeal.ads.AdNetworkBuilder
import com.appodeal.ads.AdNetworkInitializationListener
import com.appodeal.ads.AdNetworkMediationParams
import com.appodeal.ads.AdUnit
import com.appodeal.ads.RestrictedData
import com.appodeal.ads.ext.logInternal
import com.appodeal.ads.modules.common.internal.context.ContextProvider
import com.appodeal.ads.networking.LoadingError
import com.criteo.publisher.Criteo
import org.json.JSONObject

class CriteoNetwork private constructor(builder: AdNetworkBuilder) :
    AdNetwork<CriteoInitParams, CriteoAdUnitParams>(builder) {

    private var isDebugLogsEnabled = false

    override val version: String = Criteo.getVersion()

    override val recommendedVersion: String = "4.9.2"

    override fun getAdUnitParams(
        contextProvider: ContextProvider,
        adUnit: AdUnit,
        mediationParams: AdNetworkMediationParams,
    ): CriteoAdUnitParams {
        return CriteoAdUnitParams()
    }

    override fun getInitializeParams(jsonObject: JSONObject?): CriteoInitParams? {
        // Any exception while building the params yields null instead of propagating. A null
        // jsonObject still produces params with an empty publisherId, which initialize then
        // rejects.
        return runCatching {
            CriteoInitParams(
                publisherId = jsonObject?.optString("publisher_id").orEmpty(),
                adUnits = CriteoAdUnitsParser.parse(jsonObject?.optJSONArray("ad_units"))
            )
        }.getOrNull()
    }

    override fun initialize(
        contextProvider: ContextProvider,
        initParams: CriteoInitParams,
        mediationParams: AdNetworkMediationParams,
        listener: AdNetworkInitializationListener,
    ) {
        val publisherId = initParams.publisherId
        // Each validation failure reports IncorrectAdunit and returns before the SDK is touched,
        // so the listener gets exactly one callback.
        if (publisherId.isEmpty()) {
            logInternal("Criteo Init", "publisherId was not provided")
            listener.onInitializationFailed(LoadingError.IncorrectAdunit)
            return
        }

        val adUnits = initParams.adUnits
        if (adUnits.isEmpty()) {
            logInternal("Criteo Init", "adUnits was not provided")
            listener.onInitializationFailed(LoadingError.IncorrectAdunit)
            return
        }

        // Criteo.Builder takes an Application, and the cast assumes the provided application
        // context is one.
        val context = contextProvider.applicationContext as Application

        Criteo.Builder(
            context,
            publisherId
        )
            .debugLogsEnabled(isDebugLogsEnabled)
            .adUnits(adUnits)
            .applyConsent(restrictedData = mediationParams.restrictedData)
            .init()

        // Success is reported as soon as init() returns; no SDK callback is awaited.
        listener.onInitializationFinished()
    }

    private fun Criteo.Builder.applyConsent(restrictedData: RestrictedData): Criteo.Builder {
        //US_privacy parameter use only for US States
        if (restrictedData.isUserInCcpaScope) {
            // Opt-out is the inverse of consent, so consent true sends opt-out false. Outside CCPA
            // scope no US privacy value is set at all.
            usPrivacyOptOut(!restrictedData.isUserHasConsent)
        }
        //COPPA parameter
        tagForChildDirectedTreatment(restrictedData.isUserAgeRestricted)
        return this
    }

    override val isInitialized: Boolean
        get() = Criteo.getInstance() != null

    /**
     * Only an SDK built by a later initialize sees this value.
     */
    override fun setLogging(isDebugLogsEnabled: Boolean) {
        this.isDebugLogsEnabled = isDebugLogsEnabled
    }

    class builder : AdNetworkBuilder("criteo", "0") {

        override fun build(): CriteoNetwork {
            return CriteoNetwork(this)
        }

        override val adActivities: List<String> = listOf("com.criteo.publisher.CriteoInterstitialActivity")
    }
}
