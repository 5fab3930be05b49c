// Stand-in for Firebase Remote Config: the real library is not served by any registry reachable here and needs
// the Firebase backend. The "server" is a local java.util.Properties file named by the system property
// "remoteconfig.file"; every fetch re-reads it (the minimum fetch interval is kept but not applied).
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.util.Properties

class FirebaseRemoteConfig internal constructor() {
    @Volatile private var settings: FirebaseRemoteConfigSettings? = null
    @Volatile private var active: Map<String, String> = emptyMap()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult<Void>(null)
    }

    /** Reads the file and activates its values; the result tells whether they changed. Fails if unreadable. */
    fun fetchAndActivate(): Task<Boolean> = try {
        val path = System.getProperty("remoteconfig.file") ?: throw IOException("remoteconfig.file is not set")
        val props = Properties().apply { File(path).inputStream().use { load(it) } }
        val fetched = props.stringPropertyNames().associateWith { props.getProperty(it) }
        Tasks.forResult(synchronized(this) { (fetched != active).also { active = fetched } })
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** The activated value as a long; 0 when absent or not a number. */
    fun getLong(key: String): Long = active[key]?.trim()?.toLongOrNull() ?: 0L

    internal companion object {
        /**
         * Built without a FirebaseApp here, unlike the real getInstance, which throws until the
         * default app is initialized.
         */
        val instance by lazy { FirebaseRemoteConfig() }
    }
}

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 12 * 60 * 60L

        fun setMinimumFetchIntervalInSeconds(duration: Long): Builder {
            require(duration >= 0) { "negative fetch interval" }
            interval = duration
            return this
        }

        fun build() = FirebaseRemoteConfigSettings(interval)
    }
}
