package com.rallelor.face.data

import com.rallelor.face.data.MmkvHolder.getMmkv
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import timber.log.Timber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MiniData {
    /**
     * Both counts stay -1 until a remote fetch succeeds, and they keep -1 if it fails.
     */
    var reklamCount: Long = -1L
    var appFlowCount: Long = -1L

    init {
        val settings =
            remoteConfigSettings(FetchIntervalConfigurator::applySettings)
        val config: FirebaseRemoteConfig =
            Firebase.remoteConfig.apply {
                setConfigSettingsAsync(settings)
            }
        config.fetchAndActivate().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                reklamCount = config.getLong("reklam")
                appFlowCount = config.getLong("appFlowCount")
                Timber.d("şşşş fr $reklamCount")
                Timber.d("şşşş appFlowCount $appFlowCount")
            }

        }
    }

    // Coroutine scope for launching coroutines
    companion object {
        val scope = CoroutineScope(Dispatchers.IO)

        // Shared instance of MiniData
        lateinit var instance: MiniData
            private set

        init {
            val miniData = MiniData()
            val mmkv = getMmkv()

            // The instance is assigned before this coroutine runs, so callers can see it before
            // these setters execute.
            scope.launch {
                // Initialize instance with values from MMKV
                miniData.setDarkModeEnabled(mmkv.decodeBool("isDarkModeEnabled"))
                miniData.setRunCount(mmkv.decodeInt("runCount"))
            }

            // Assign the instance
            instance = miniData
        }

        // Function to encode any type of value to MMKV
        private fun encodeAny(key: String, value: Any?): Job {
            val mmkv = getMmkv()
            return scope.launch {
                // Values of any other type, including null, are not written.
                when (value) {
                    is String -> mmkv.encode(key, value)
                    is Int -> mmkv.encode(key, value)
                    is Boolean -> mmkv.encode(key, value)
                    is Float -> mmkv.encode(key, value)
                    is Double -> mmkv.encode(key, value)
                    is Long -> mmkv.encode(key, value)

                }
            }
        }

        val textSize: Int
            get() = getMmkv().decodeInt("textSizeKey", 60)

        // Checks whether the stored flow count matches the remote appFlowCount
        fun isFlowSynced(): Boolean {
            // Read the current flow count from the key-value pair
            val flowCount = readFlowCount()

            // Check if appFlowCount is equal to flowCount
            val areEqual = instance.appFlowCount.toInt() == flowCount

            // Increment the stored flow count asynchronously
            upgradeFlowCount()

            // Return true if appFlowCount and flowCount were equal, false otherwise
            return areEqual
        }

        // Function to read flow count
        private fun readFlowCount(): Int {
            // This returns 0 when the key is absent.
            return getMmkv().decodeInt("flow", 0)
        }

        // Function to read dark mode
        val isDarkModeEnabled: Boolean
            get() {
                return getMmkv().decodeBool("isDarkModeEnabled")
            }

        // Function to toggle dark mode
        fun toggleDarkMode() = scope.launch {
            // This value is read inside the IO coroutine, not at the moment the toggle is called;
            // the read and the write share one lock, so two toggles at once both count.
            synchronized(this@Companion) {
                val currentValue = isDarkModeEnabled
                writeDarkMode(!currentValue)
            }
        }

        // Function to write dark mode
        private fun writeDarkMode(isDarkModeEnabled: Boolean) {
            getMmkv().encode("isDarkModeEnabled", isDarkModeEnabled)
        }

        // Function to set text size
        fun setTextSize(size: Int) {
            encodeAny("textSizeKey", size)
        }

        // Function to increment flow count
        private fun upgradeFlowCount(): Job {
            return scope.launch {
                // The read and the write share one lock, so two calls at once both count.
                synchronized(this@Companion) {
                    val nextFlowCount = readFlowCount() + 1
                    getMmkv().encode("flow", nextFlowCount)
                }
            }
        }
    }

    fun setDarkModeEnabled(isDarkModeEnabled: Boolean) {
    }

    fun setRunCount(runCount: Int) {
    }

}
