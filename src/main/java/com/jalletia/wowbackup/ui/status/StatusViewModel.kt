/*
 * Builds the status screen's single UI state by combining the saved config, the backup scheduler's
 * state, a backup count and an update check into one StatusUiState flow. When the view model is
 * created, it starts one update check on the IO dispatcher and stores the result in updateInfo.
 * The backup count is recomputed only when the backup path or the last result changes. Both
 * derived flows keep their upstream work running for five seconds after the last subscriber
 * leaves.
 */
package com.jalletia.wowbackup.ui.status

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalletia.wowbackup.backup.BackupHistory
import com.jalletia.wowbackup.backup.BackupResult
import com.jalletia.wowbackup.backup.BackupScheduler
import com.jalletia.wowbackup.config.ConfigManager
import com.jalletia.wowbackup.update.UpdateChecker
import com.jalletia.wowbackup.update.UpdateInfo
import com.jalletia.wowbackup.update.UpdateService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock

class StatusViewModel(
    private val updateService: UpdateService = UpdateChecker()
) : ViewModel() {

    /**
     * Stays null until the startup check returns, and stays null if that check throws.
     */
    private val updateInfo = MutableStateFlow<UpdateInfo?>(null)

    init {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                updateInfo.value = updateService.checkForUpdate()
            } catch (_: Exception) {
                // Silently fail
            }
        }
    }

    /**
     * Counting reads the disk, so it is keyed only on the path and the last result. A new result
     * causes a recount even though its value is ignored. A null path gives 0.
     */
    private val totalBackups: StateFlow<Int> = combine(
        ConfigManager.config.map { it.backupPath }.distinctUntilChanged(),
        BackupScheduler.state.map { it.lastBackupResult }.distinctUntilChanged()
    ) { path, _ ->
        path?.let { BackupHistory.countBackups(File(it)) } ?: 0
    }
        .flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /**
     * Any change in the four sources rebuilds the whole state. The relative-time texts are
     * refreshed only when one of those sources emits.
     */
    val state: StateFlow<StatusUiState> = combine(
        ConfigManager.config,
        BackupScheduler.state,
        totalBackups,
        updateInfo
    ) { config, schedulerState, backups, update ->
        StatusUiState(
            isConfigured = config.isConfigured(),
            lastBackupTime = schedulerState.lastBackupTime?.let { formatRelativeTime(it) },
            lastBackupSuccess = schedulerState.lastBackupResult?.let {
                // A null result stays null, so the UI can tell "never ran" apart from a failure.
                it is BackupResult.Success
            },
            lastBackupResultText = formatBackupResult(schedulerState.lastBackupResult),
            nextBackupTime = schedulerState.nextBackupTime?.let { formatNextTime(it) },
            isWoWRunning = schedulerState.isWoWRunning,
            forceBackupWhileRunning = config.forceBackupWhileRunning,
            isBackupInProgress = schedulerState.isRunning,
            currentProgress = schedulerState.currentProgress,
            totalBackups = backups,
            backupPath = config.backupPath,
            updateAvailable = update
        )
    }.flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), StatusUiState())

    private fun formatBackupResult(result: BackupResult?): String? {
        return when (result) {
            is BackupResult.Success -> {
                // Converts bytes to binary megabytes, so 5,242,880 bytes shows as 5.0 MB.
                val sizeMB = result.sizeBytes / 1_048_576.0
                "Success (${result.fileCount} files, ${String.format("%.1f MB", sizeMB)})"
            }
            is BackupResult.Failure -> "Failed: ${result.reason}"
            null -> null
        }
    }

    private fun formatRelativeTime(time: LocalDateTime): String {
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        // The hour difference uses only day and hour fields and ignores minutes. For example,
        // 23:59 yesterday to 00:01 today gives 0 + 1×24 − 23 = 1, which shows "1h ago".
        val dayDiff = now.date.toEpochDays() - time.date.toEpochDays()
        val hourDiff = (now.hour - time.hour) + dayDiff * 24

        return when {
            hourDiff < 1 -> "Less than an hour ago"
            hourDiff < 24 -> "${hourDiff}h ago"
            // Differences of 24 to 47 hours show "Yesterday". From 48 on, integer division
            // applies, so 50 hours gives 50 / 24 = "2 days ago".
            hourDiff < 48 -> "Yesterday"
            else -> "${hourDiff / 24} days ago"
        }
    }

    private fun formatNextTime(time: LocalDateTime): String {
        val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())
        val timeStr = "%02d:%02d".format(time.hour, time.minute)
        return when {
            time.date == now.date -> "Today at $timeStr"
            // Dates other than today or tomorrow fall through and print the date in ISO form.
            time.date.toEpochDays() - now.date.toEpochDays() == 1L -> "Tomorrow at $timeStr"
            else -> "${time.date} at $timeStr"
        }
    }
}

/**
 * These defaults are shown until the combined flow first emits.
 */
data class StatusUiState(
    val isConfigured: Boolean = false,
    val lastBackupTime: String? = null,
    val lastBackupSuccess: Boolean? = null,
    val lastBackupResultText: String? = null,
    val nextBackupTime: String? = null,
    val isWoWRunning: Boolean = false,
    val forceBackupWhileRunning: Boolean = false,
    val isBackupInProgress: Boolean = false,
    val currentProgress: Float = 0f,
    val totalBackups: Int = 0,
    val backupPath: String? = null,
    val updateAvailable: UpdateInfo? = null
)
