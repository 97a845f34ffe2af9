/*
 * Starts a file download through the system DownloadManager into the public Downloads folder and
 * streams its progress to Flutter over an EventChannel. startDownload enqueues the request, stores
 * its id in shared preferences, then polls the DownloadManager once a second on the IO dispatcher.
 * Each poll turns byte counts into a percentage, and notifyProgress forwards it on the main thread
 * through the sink that onListen stored. When a terminal status appears, the id is cleared and the
 * caller gets the download id paired with the final file path.
 */
package app.download

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.util.Log
import io.flutter.plugin.common.EventChannel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import util.DownloadStatusMapper

class DownloadStreamHandler : EventChannel.StreamHandler {

    /**
     * Set only by onListen with a non-null sink; until then notifyProgress drops every update.
     */
    private lateinit var eventSink: EventChannel.EventSink


    /**
     * Suspends until the download reaches a terminal status or polling throws, then returns a
     * one-entry map from the id's decimal string to an absolute file path.
     */
    suspend fun startDownload(
        context: Context,
        fileUrl: String,
        fileName: String
    ) = withContext(Dispatchers.IO) {
        val downloadManager =
            context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val request = DownloadManager.Request(Uri.parse(fileUrl))
            .setTitle(fileName)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION
            )
        // The stored id is overwritten by each new download and removed once a terminal status is
        // seen.
        val id = downloadManager.enqueue(request)
        saveDownloadId(context, id)

        val query = DownloadManager.Query().setFilterById(id)
        var isDownloading = true
        val destinationDir =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val filePathDir = File(destinationDir, fileName)
        // Starts as the requested name inside Downloads and is replaced only when a terminal
        // status is reached, so an early exit returns this guess.
        var filePath = filePathDir.absolutePath
        // Begins at -1 so the first computed percentage, even 0, always differs and gets sent.
        var previousDownloadProgress = -1
        try {
            // Polls the download once a second until it has succeeded or failed
            while (isDownloading) {
                delay(1_000)
                val cursor: Cursor? = downloadManager.query(query)

                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        val status =
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        val bytesDownloaded =
                            cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        val totalBytes =
                            cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))

                        // Integer percentage of bytes received so far; for example, 512 of 2048
                        // bytes gives 25. Nothing is sent while the total is unknown (-1) or 0.
                        if (totalBytes > 0) {
                            val downloadProgress = ((bytesDownloaded * 100) / totalBytes).toInt()
                            if (previousDownloadProgress != downloadProgress) {
                                previousDownloadProgress = downloadProgress
                                notifyProgress(previousDownloadProgress)
                            }
                        }

                        // Successful and failed codes map to an entry and every other code gives
                        // null before DownloadStatusMapper, so pending, running or paused
                        // downloads keep the loop going.
                        val downloadStatus = DownloadStatus.fromStatusCode(status)

                        if (downloadStatus != null) {
                            val localUri =
                                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                            // The DownloadManager may store the file under a different name than
                            // requested, so the name is read back from its local URI.
                            val fileNameFromUri = fileNameFromUri(context, localUri, fileName)
                            val filePathDir = File(destinationDir, fileNameFromUri)
                            filePath = filePathDir.absolutePath

                            // Sends 100 on success or -100 on failure, after any percentage update
                            // from this same poll.
                            notifyProgress(downloadStatus.progress)
                            isDownloading = false
                            clearDownloadId(context)
                        }
                    }
                } catch (e: Exception) {
                    // A failure while reading the cursor closes it and leaves the loop without
                    // clearing the saved id.
                    Log.e("Permission Exception", e.stackTraceToString())
                    cursor?.close()
                    break
                }

                cursor?.close()
            }

        } catch (e: Exception) {
            Log.e("Permission Exception", e.stackTraceToString())
        }

        return@withContext mapOf(id.toString() to filePath)
    }

    /**
     * A file URI gives its last path segment, and any other scheme is queried for its display
     * name. A null URI, an empty cursor, a missing column or a null segment all fall back to
     * defaultFileName.
     */
    private fun fileNameFromUri(context: Context, uri: String?, defaultFileName: String): String {
        return uri?.let { uriString ->
            val uri = Uri.parse(uriString)
            val fileNameFromUri = if (uri.scheme == "file") {
                uri.lastPathSegment
            } else {
                val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    if (it.moveToFirst()) {
                        val columnIndex = it.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                        if (columnIndex != -1) it.getString(columnIndex) else null
                    } else null
                }
            }
            fileNameFromUri
        } ?: defaultFileName
    }

    private suspend fun notifyProgress(progress: Int) {
        // Flutter event sinks are called on the main thread, hence the dispatcher switch.
        withContext(Dispatchers.Main) {
            if (!::eventSink.isInitialized) return@withContext
            when (progress) {
                // The failure value goes out as an error whose code is the string "-100"; every
                // other value, including 100, goes out as a success event.
                DownloadStatus.Failed.progress -> eventSink.error(
                    progress.toString(),
                    "Download Failed", null
                )

                else -> eventSink.success(progress)
            }
        }
    }

    /**
     * Holds a single key, so only the latest download id is kept across restarts.
     */
    companion object DownloadPrefs {
        private const val PREFS_NAME = "DownloadPrefs"
        private const val DOWNLOAD_ID_KEY = "download_id"

        fun saveDownloadId(context: Context, downloadId: Long) {
            val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            sharedPreferences.edit()
                .putLong(DOWNLOAD_ID_KEY, downloadId).apply()
        }

        fun getDownloadId(context: Context): Long {
            val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Returns -1 when no id is stored.
            return sharedPreferences.getLong(DOWNLOAD_ID_KEY, -1)
        }

        fun clearDownloadId(context: Context) {
            val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            sharedPreferences.edit().remove(DOWNLOAD_ID_KEY).apply()
        }
    }

    /**
     * Each progress value is what notifyProgress sends for that terminal state.
     */
    private enum class DownloadStatus(val progress: Int) {
        Success(100),
        Failed(-100);

        companion object DownloadStatusLookup {
            fun fromStatusCode(statusCode: Int): DownloadStatus? = DownloadStatusMapper.map(
                when (statusCode) {
                    DownloadManager.STATUS_SUCCESSFUL -> DownloadStatus.Success
                    DownloadManager.STATUS_FAILED -> DownloadStatus.Failed
                    else -> null
                }
            )
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        events?.let {
            eventSink = it
        }
    }

    /**
     * The stored sink is kept after cancel, so later updates still go to it.
     */
    override fun onCancel(arguments: Any?) {}
}
