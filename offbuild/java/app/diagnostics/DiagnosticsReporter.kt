/*
 * Builds a ReportConfig tagged for one report type and keeps it with the environment and its
 * settings. The first constructor reads the app's package info and uses the environment's limits
 * for "PERFORMANCE_METRICS"; the second takes limits from the caller for "CRASH_REPORT".
 */
package app.diagnostics

import android.content.pm.PackageManager
import android.os.Build
import compat.getPackageInfoCompat
import prefs.ReporterSettings
import quota.ReportLimits
import reporting.ReporterEnvironment
import reports.ReportConfig

class DiagnosticsReporter {
    val environment: ReporterEnvironment
    val settings: ReporterSettings
    val report: ReportConfig

    /**
     * Declared because looking up this app's own package info can fail with NameNotFoundException.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    constructor(environment: ReporterEnvironment) {
        this.environment = environment
        val context = environment.context
        val packageManager = context.packageManager
        val packageName = context.packageName
        val packageInfo = packageManager.getPackageInfoCompat(packageName)
        // A missing version name or package name fails here.
        val versionName: String = packageInfo.versionName
        // longVersionCode exists only from API 28, so it is read only on those versions.
        if (Build.VERSION.SDK_INT >= 28) {
            packageInfo.longVersionCode
        }
        val appPackageName: String = packageInfo.packageName
        settings = environment.settings
        val limits = environment.limits
        val config = ReportConfig()
        config.limits = limits
        config.type = "PERFORMANCE_METRICS"
        report = ReportConfig(config)
    }

    /**
     * Skips the package lookup entirely, so this constructor declares no exception.
     */
    constructor(environment: ReporterEnvironment, limits: ReportLimits) {
        this.environment = environment
        settings = environment.settings
        val config = ReportConfig()
        config.type = "CRASH_REPORT"
        config.limits = limits
        report = ReportConfig(config)
    }
}
