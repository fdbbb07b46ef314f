/*
 * Loads settings from the first argument or wowbackup.properties, starts the backup loop, then
 * prints every status state.
 */
package com.jalletia.wowbackup

import com.jalletia.wowbackup.backup.BackupScheduler
import com.jalletia.wowbackup.config.ConfigManager
import com.jalletia.wowbackup.ui.status.StatusViewModel
import java.io.File
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    ConfigManager.load(File(args.getOrElse(0) { "wowbackup.properties" }))
    runBlocking {
        BackupScheduler.start(this)
        // Collecting a StateFlow never completes, so this keeps the process running.
        StatusViewModel().state.collect { println(it) }
    }
}
