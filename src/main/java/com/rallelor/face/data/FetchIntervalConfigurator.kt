/*
 * Applies a 2,000-second minimum fetch interval to a Firebase Remote Config settings builder
 * passed in by the caller.
 */
package com.rallelor.face.data

import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

object FetchIntervalConfigurator {
    fun applySettings(settings: FirebaseRemoteConfigSettings.Builder) {
        settings.setMinimumFetchIntervalInSeconds(2_000)
    }
}
