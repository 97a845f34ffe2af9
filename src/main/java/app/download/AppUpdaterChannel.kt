/*
 * Wires one activity to Flutter: when built, it registers itself for APP_UPDATER calls and a
 * DownloadStreamHandler for DOWNLOAD_PROGRESS events, then routes each call by method name. Five
 * methods go straight to AppUpdater and answer through the callback each one takes. startDownload
 * instead runs in a coroutine on the main scope and answers with whatever the handler returns,
 * while progress travels as stream events. A required argument that is absent throws at its !!,
 * and an unknown method answers notImplemented.
 */
package app.download

import android.Manifest
import android.app.Activity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Joins one activity's AppUpdater and DownloadStreamHandler to Flutter: the APP_UPDATER method
 * channel and the DOWNLOAD_PROGRESS event channel.
 */
class AppUpdaterChannel(private val activity: Activity, messenger: BinaryMessenger) : MethodChannel.MethodCallHandler {
    val appUpdater = AppUpdater(Manifest.permission.REQUEST_INSTALL_PACKAGES)
    private val downloadStreamHandler = DownloadStreamHandler()
    private val scope = MainScope()

    /**
     * Registering in init makes both channels live as soon as the object exists; a handler set
     * later on the same channel name replaces these.
     */
    init {
        MethodChannel(messenger, "APP_UPDATER").setMethodCallHandler(this)
        EventChannel(messenger, "DOWNLOAD_PROGRESS").setStreamHandler(downloadStreamHandler)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getFreeSpaceMb" -> appUpdater.getFreeSpaceMb(activity) { result.success(it) }
            "queryDownloadProgress" -> appUpdater.queryDownloadProgress(activity) { result.success(it) }
            "computeChecksum" -> appUpdater.computeChecksum(call.argument("filepath")!!) { result.success(it) }
            "openAppSettings" -> appUpdater.openAppSettings(activity) { result.success(it) }
            "installApk" -> appUpdater.installApk(activity, call.argument("downloadApkLink")!!) { result.success(it) }
            // startDownload polls on an IO thread; the reply comes back on the main thread.
            "startDownload" -> scope.launch {
                result.success(downloadStreamHandler.startDownload(activity, call.argument("fileUrl")!!, call.argument("fileName")!!))
            }
            else -> result.notImplemented()
        }
    }
}
