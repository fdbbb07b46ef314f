/*
 * Keeps the app settings in a StateFlow that load replaces as a whole from a properties file; a
 * backup needs both paths set.
 */
package com.jalletia.wowbackup.config

import java.io.File
import java.util.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class AppConfig(val wowPath: String?, val backupPath: String?, val forceBackupWhileRunning: Boolean) {
    fun isConfigured() = wowPath != null && backupPath != null
}

object ConfigManager {
    private val _config = MutableStateFlow(AppConfig(null, null, false))
    val config: StateFlow<AppConfig> = _config

    // A missing file or key leaves that value unset.
    fun load(file: File) {
        val props = Properties().apply { if (file.isFile) file.reader().use(::load) }
        // Absent keys give null, and toBoolean is true only for the text true, in any case.
        _config.value = AppConfig(props.getProperty("wowPath"), props.getProperty("backupPath"),
            props.getProperty("forceBackupWhileRunning").toBoolean())
    }
}
