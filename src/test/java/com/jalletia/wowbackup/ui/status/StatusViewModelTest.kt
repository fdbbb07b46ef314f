/*
 * Drives StatusViewModel against the real ConfigManager and BackupScheduler objects, writing the
 * config, game folders and an update feed into one temp directory. Each check waits up to five
 * seconds for a matching state rather than reading the state once.
 */
package com.jalletia.wowbackup.ui.status

import com.jalletia.wowbackup.backup.BackupScheduler
import com.jalletia.wowbackup.config.ConfigManager
import com.jalletia.wowbackup.update.UpdateChecker
import com.jalletia.wowbackup.update.UpdateInfo
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class StatusViewModelTest {
    private val dir = createTempDirectory().toFile()

    /**
     * Every call overwrites the same file, so any setting left out becomes unset.
     */
    private fun load(config: String) = ConfigManager.load(File(dir, "c").apply { writeText(config) })

    /**
     * When no matching state arrives in time, withTimeout throws and the test fails.
     */
    private fun await(vm: StatusViewModel = StatusViewModel(), until: (StatusUiState) -> Boolean) =
        runBlocking { withTimeout(5000) { vm.state.first(until) } }

    @Test
    fun showsConfig() {
        load("wowPath=$dir\nbackupPath=$dir/b\nforceBackupWhileRunning=true")
        await { it.isConfigured && it.backupPath == "$dir/b" && it.forceBackupWhileRunning }
        load("wowPath=$dir")
        await { !it.isConfigured }
    }

    @Test
    fun showsBackupResultAndCountsOnlyZips() {
        load("wowPath=$dir\nbackupPath=$dir/b")
        BackupScheduler.runBackup()
        // No game folders exist yet, so this first backup fails.
        await { it.lastBackupSuccess == false && it.lastBackupResultText == "Failed: No WTF or Interface folder in $dir" }
        // b/c sits in the backup folder, so totalBackups must skip it, and it lies outside WTF and
        // Interface, so only two files are zipped.
        for (f in listOf("WTF/a", "Interface/A/b", "b/c")) File(dir, f).apply { parentFile.mkdirs(); writeText(f) }
        BackupScheduler.runBackup()
        await { it.totalBackups == 1 && it.lastBackupTime == "Less than an hour ago" && it.lastBackupSuccess == true &&
            it.lastBackupResultText!!.startsWith("Success (2 files, ") }
    }

    @Test
    fun showsOnlyNewerVersion() {
        val feed = File(dir, "f").apply { writeText("version=1.0.10\nurl=u") }
        val url = "${feed.toURI()}"
        await(StatusViewModel(UpdateChecker(url))) { it.updateAvailable == UpdateInfo("1.0.10", "u") }
        feed.writeText("version=1.0.0\nurl=u")
        // An equal version reports no update.
        assertNull(UpdateChecker(url).checkForUpdate())
    }
}
