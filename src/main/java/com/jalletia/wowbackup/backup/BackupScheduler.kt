/*
 * Checks once a minute whether a WoW client is running and whether a backup is due, then zips the
 * game's WTF and Interface folders into a timestamped file in the backup folder. Progress and
 * outcome go into one SchedulerState flow that callers observe, and runBackup can also be called
 * on its own. Each backup, failed or not, sets the next one 24 hours after it ended.
 */
package com.jalletia.wowbackup.backup

import com.jalletia.wowbackup.config.ConfigManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

data class SchedulerState(
    val isRunning: Boolean = false,
    val currentProgress: Float = 0f,
    val isWoWRunning: Boolean = false,
    val lastBackupTime: LocalDateTime? = null,
    val lastBackupResult: BackupResult? = null,
    val nextBackupTime: LocalDateTime? = null
)

// Not data classes: each backup's result must differ, so that distinctUntilChanged passes it.
sealed class BackupResult {
    /**
     * fileCount is the number of files zipped, and sizeBytes is the length of the finished zip.
     */
    class Success(val fileCount: Int, val sizeBytes: Long) : BackupResult()
    class Failure(val reason: String) : BackupResult()
}

object BackupHistory {
    // Only the zips that BackupScheduler writes.
    private val backupName = Regex("""WoWBackup_[\d-]+_[\d-]+\.zip""")

    /**
     * When listFiles gives null, as for a missing folder, the count is zero.
     */
    fun countBackups(dir: File): Int = dir.listFiles()?.count { backupName.matches(it.name) } ?: 0
}

object BackupScheduler {
    private val _state = MutableStateFlow(SchedulerState())
    val state: StateFlow<SchedulerState> = _state

    fun start(scope: CoroutineScope) = scope.launch(Dispatchers.IO) {
        while (true) {
            // A hidden command becomes an empty name that never matches. The check uses the
            // lowercased file name without extension, so WoW.exe counts as wow.
            val wowRunning = ProcessHandle.allProcesses().map { it.info().command().orElse("") }
                .anyMatch { File(it).nameWithoutExtension.lowercase() in setOf("wow", "wowclassic") }
            _state.update { it.copy(isWoWRunning = wowRunning) }
            val config = ConfigManager.config.value
            // This is null until the first backup ends, so the first configured round backs up at
            // once.
            val next = _state.value.nextBackupTime
            // While WoW runs, unforced, the backup waits for a later round.
            if (config.isConfigured() && (next == null || next <= local(Clock.System.now())) &&
                (!wowRunning || config.forceBackupWhileRunning)
            ) runBackup()
            delay(1.minutes)
        }
    }

    fun runBackup() {
        val config = ConfigManager.config.value
        // Both paths must be set; these !! throw before the try, leaving state untouched.
        val wow = File(config.wowPath!!)
        // A missing folder yields no files, and empty folders get no entry.
        val files = listOf("WTF", "Interface").flatMap { File(wow, it).walk().filter(File::isFile).toList() }
        _state.update { it.copy(isRunning = true, currentProgress = 0f) }
        val t = local(Clock.System.now())
        val result = try {
            if (files.isEmpty()) error("No WTF or Interface folder in $wow")
            // Time parts are zero-padded, e.g. 9:05:03 gives 09-05-03, so the name fits
            // BackupHistory's pattern.
            val zip = File(config.backupPath!!, "WoWBackup_${t.date}_%02d-%02d-%02d.zip".format(t.hour, t.minute, t.second))
            zip.parentFile.mkdirs()
            ZipOutputStream(zip.outputStream()).use { out ->
                files.forEachIndexed { i, file ->
                    out.putNextEntry(ZipEntry(file.relativeTo(wow).invariantSeparatorsPath))
                    out.write(file.readBytes())
                    // Progress is the share of files written, e.g. the 3rd of 4 gives 0.75.
                    _state.update { it.copy(currentProgress = (i + 1f) / files.size) }
                }
            }
            BackupResult.Success(files.size, zip.length())
        } catch (e: Exception) {
            // An exception without a message is reported by its toString.
            BackupResult.Failure(e.message ?: "$e")
        }
        val ended = Clock.System.now()
        _state.update {
            it.copy(isRunning = false, lastBackupTime = local(ended), lastBackupResult = result, nextBackupTime = local(ended + 24.hours))
        }
    }

    private fun local(time: Instant) = time.toLocalDateTime(TimeZone.currentSystemDefault())
}
