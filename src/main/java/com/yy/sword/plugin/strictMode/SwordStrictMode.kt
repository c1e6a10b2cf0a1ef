/*
 * Turns Android StrictMode violations into bug-report issues for a StrictModePlugin. install sets
 * thread and VM policies that detect everything, and each violation travels through three hops:
 * the policy's single-thread listener executor, then the background handler for whitelist and
 * blacklist filtering and getIssue, then the main handler to call plugin.onDetectIssue. getIssue
 * builds the issue and returns null when the violation's stack trace holds a configured keyword.
 * unInstall sets a permit-all thread policy and a VM policy from an empty builder, so neither
 * carries the listeners.
 */
package com.yy.sword.plugin.strictMode

import android.os.Build
import android.os.StrictMode
import android.os.strictmode.Violation
import android.util.Log
import androidx.annotation.RequiresApi
import com.yy.base.utils.json.JsonParser
import com.yy.sword.core.report.BugReportIssue
import com.yy.sword.core.report.Issue
import com.yy.sword.core.report.NotificationContent
import com.yy.sword.core.util.SwordLog
import com.yy.sword.plugin.PluginHelper
import org.json.JSONException
import java.util.concurrent.Executors

/**
 * 仅仅用于严苛模式
 *
 */
object SwordStrictMode {
    // One listener worker each for thread and VM violations, kept for every install.
    private val threadViolationExecutor = Executors.newSingleThreadExecutor()
    private val vmViolationExecutor = Executors.newSingleThreadExecutor()

    /**
     * setThreadPolicy acts on the calling thread, so this resets only the thread it is called
     * from, while the VM policy is process-wide.
     */
    fun unInstall() {
        val threadPolicy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        val vmPolicy = StrictMode.VmPolicy.Builder().build()
        StrictMode.setThreadPolicy(threadPolicy)
        StrictMode.setVmPolicy(vmPolicy)
    }

    fun install(plugin: StrictModePlugin) {
        // penaltyListener and android.os.strictmode.Violation exist only from API 28 (P), so older
        // devices return here and get no policies at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        // Posting to the main handler makes setThreadPolicy govern the main thread rather than
        // whichever thread called install.
        PluginHelper.mainHandler.post(object : Runnable {
            override fun run() {
                val threadPolicy = StrictMode.ThreadPolicy.Builder()
                        .detectAll()
                        .penaltyLog().penaltyListener(threadViolationExecutor, object : StrictMode.OnThreadViolationListener {
                            override fun onThreadViolation(violation: Violation) {
                                // Filtering and issue building run on the background handler, so
                                // the listener executor only forwards each violation.
                                PluginHelper.backgroundHandler.post(object : Runnable {
                                    override fun run() {
                                        // The filter key is the violation's simple class name, for
                                        // example DiskReadViolation.
                                        val needTrace = PluginHelper.isNeedTrace(plugin.config.whitelist,
                                                plugin.config.blacklist,
                                                violation.javaClass.simpleName)
                                        if (needTrace) {
                                            val issue = getIssue(violation, plugin)
                                            if (issue != null) {
                                                // onDetectIssue is always invoked on the main
                                                // handler, whichever thread produced the violation.
                                                PluginHelper.mainHandler.post(object : Runnable {
                                                    override fun run() {
                                                        plugin.onDetectIssue(issue)
                                                    }
                                                })
                                            }
                                        }
                                    }
                                })
                            }
                        })
                        .build()
                StrictMode.setThreadPolicy(threadPolicy)
                // Unlike the thread policy, this VM policy has no penaltyLog, so VM violations
                // reach only the listener.
                val vmPolicy = StrictMode.VmPolicy.Builder()
                        .detectAll()
                        .penaltyListener(vmViolationExecutor, object : StrictMode.OnVmViolationListener {
                            override fun onVmViolation(violation: Violation) {
                                PluginHelper.backgroundHandler.post(object : Runnable {
                                    override fun run() {
                                        val needTrace = PluginHelper.isNeedTrace(plugin.config.whitelist,
                                                plugin.config.blacklist,
                                                violation.javaClass.simpleName)
                                        if (needTrace) {
                                            val issue = getIssue(violation, plugin)
                                            if (issue != null) {
                                                PluginHelper.mainHandler.post(object : Runnable {
                                                    override fun run() {
                                                        plugin.onDetectIssue(issue)
                                                    }
                                                })
                                            }
                                        }
                                    }
                                })
                            }
                        })
                        .build()
                StrictMode.setVmPolicy(vmPolicy)
            }
        })
    }

    @RequiresApi(Build.VERSION_CODES.P)
    fun getIssue(violation: Violation, plugin: StrictModePlugin): Issue? {
        // desc stays null when the violation has no message.
        val issue = BugReportIssue("STRICT_MODE")
        val content = JsonParser.obtainJSONObject()
        issue.desc = violation.message
        try {
            val violationTrace = Log.getStackTraceString(violation)
            // The keyword match runs against the whole stack trace text, so any class or method
            // name in any frame can suppress the issue.
            if (isInkeyWordList(plugin.config.keyWordList, violationTrace)) {
                SwordLog.i(StrictModePlugin.TAG, violation.javaClass.simpleName + " is inkeyWordList skip")
                return null
            }
            // put comes before the notification is set, so a JSONException here leaves the issue
            // without notification content.
            content.put("violationTrace", violationTrace)
            // With a null message the title falls back to the class name, for example "StrictMode
            // DiskReadViolation".
            val message: String = if (violation.message == null) violation.javaClass.simpleName else violation.message!!
            val notificationContent = NotificationContent(String.format("StrictMode %s", message), null)
            issue.setNotificationContent(notificationContent)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        issue.setContent(content)
        return issue
    }

    /**
     * A null or empty list matches nothing. Otherwise the result is true when any entry is a
     * substring of matchName.
     */
    fun isInkeyWordList(keyWordList: List<String>?, matchName: String): Boolean {
        var inkeyWordList = false
        if (keyWordList != null && keyWordList.isNotEmpty()) {
            for (value in keyWordList) {
                // Matching is a case-sensitive substring test, and the first hit ends the loop.
                if (matchName.contains(value)) {
                    inkeyWordList = true
                    break
                }
            }
        }
        return inkeyWordList
    }
}
