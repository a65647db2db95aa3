/*
 * Forwards log lines to DebugLogger: info and warn switch to logFailure when given a throwable,
 * error always uses logFailure, and xray, tun and socket lines are info lines prefixed with their
 * tag.
 */
package com.soltanex

import app.vpn.DebugLogger
import java.io.File

/** The service's log, tagged by part (XRAY, HEV, TUN, SOCKET); hands each line on to DebugLogger. */
object AppLogger {
    fun init(dir: File) = DebugLogger.init(dir)
    fun info(message: String, error: Throwable? = null) =
        if (error == null) DebugLogger.logInfo(message) else DebugLogger.logFailure(message, error)
    fun warn(message: String, error: Throwable? = null) =
        if (error == null) DebugLogger.logWarn(message) else DebugLogger.logFailure(message, error)
    /**
     * A null error is passed on to logFailure as it is.
     */
    fun error(message: String, error: Throwable? = null) = DebugLogger.logFailure(message, error)
    fun debug(message: String) = DebugLogger.logDebug(message)
    fun xray(message: String) = DebugLogger.logInfo("[XRAY] $message")
    /**
     * Unlike xray, tun and socket, hev lines get no prefix here and go to logHev.
     */
    fun hev(message: String) = DebugLogger.logHev(message)
    fun tun(message: String) = DebugLogger.logInfo("[TUN] $message")
    fun socket(message: String) = DebugLogger.logInfo("[SOCKET] $message")
}
