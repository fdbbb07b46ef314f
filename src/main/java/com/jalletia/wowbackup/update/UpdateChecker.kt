/*
 * Reads a properties feed with version and url, and reports an update only when that version is
 * newer than CURRENT_VERSION.
 */
package com.jalletia.wowbackup.update

import java.lang.module.ModuleDescriptor.Version
import java.net.URL
import java.util.Properties

private const val CURRENT_VERSION = "1.0.0"

interface UpdateService {
    fun checkForUpdate(): UpdateInfo?
}

data class UpdateInfo(val version: String, val downloadUrl: String)

class UpdateChecker(
    private val feedUrl: String? = System.getProperty("wowbackup.updateUrl")
) : UpdateService {

    // Version compares number by number: 1.0.10 > 1.0.9.
    override fun checkForUpdate(): UpdateInfo? {
        // The return inside apply skips the fetch and reports no update when no feed URL is set.
        val feed = Properties().apply { URL(feedUrl ?: return null).openStream().use(::load) }
        val version = feed.getProperty("version")
        return if (Version.parse(version) > Version.parse(CURRENT_VERSION)) UpdateInfo(version, feed.getProperty("url")) else null
    }
}
