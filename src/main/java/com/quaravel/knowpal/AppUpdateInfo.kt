package com.quaravel.knowpal

data class AppUpdateInfo(
    val latestVersionName: String,
    val latestVersionCode: Int,
    val updateAvailable: Boolean,
    val forceUpdate: Boolean,
    val downloadUrl: String,
    val releaseNotes: String,
)
