/*
 * Provides the app-update helpers for a Flutter plugin: free storage space, progress of the stored
 * DownloadManager download, an MD5 file checksum, opening this app's settings page, and launching
 * the APK installer. Each helper answers through a callback instead of a return value. The helpers
 * that catch errors report them as 0, an empty string or false. queryDownloadProgress saves its
 * latest row in lastDownload and falls back to it when the query finds no row. Installing runs on
 * CallbackExecutor's background thread, and the result is posted back to the main thread.
 */
package app.download

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.plugin.common.PluginRegistry
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.concurrent.Callable

class AppUpdater(private val permission:String) : PluginRegistry.ActivityResultListener {
    /**
     * Latest row found by queryDownloadProgress, kept for the life of this instance and reused
     * when a later query finds nothing.
     */
    private var lastDownload: Map<String,Any>? = null
    /**
     * Runs install tasks one at a time on a single background thread and delivers their results on
     * the main looper.
     */
    private val callbackExecutor = CallbackExecutor()
    fun getFreeSpaceMb(context: Context, callback: (space: Int) -> Unit) {
        try {
            val freeBytes = File(context.getExternalFilesDir(null).toString()).freeSpace
            // Integer division rounds down, so 1,572,864 free bytes reports 1 MB.
            val free = freeBytes / (1024 * 1024)

            callback(free.toInt())
        }catch (e: Exception) {
            // Any failure reports 0 MB instead of propagating.
            callback(0)
            Log.e("UpdateAPP","Update error! ${e.message}")
            Log.e("UpdateAPP",e.stackTraceToString())
        }
    }

    fun queryDownloadProgress(context: Context, callback: (downloads: List<Map<String, Any>>?) -> Unit) {
        val downloadId = DownloadStreamHandler.getDownloadId(context)
        // -1 means no download id is stored, so there is nothing to query.
        if (downloadId == -1L) {
            callback(null)
            return
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Query only the specific download
        val query =  DownloadManager.Query().setFilterById(downloadId)
        // Define the result list
        val downloadList = mutableListOf<Map<String, Any>>()

        // If query returns null, the list stays empty and the cached-result branch below runs.
        downloadManager.query(query)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val id: Long = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))
                val status: Int = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val fileName: String = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)) ?: "Unknown"
                val bytesDownloaded: Long = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val bytesTotal: Long = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                // Calculate progress percentage
                val progress: Int = if (status == DownloadManager.STATUS_SUCCESSFUL || bytesDownloaded == bytesTotal) {
                    100
                } else if (bytesTotal > 0) {
                    ((bytesDownloaded * 100) / bytesTotal).toInt()
                } else {
                    0
                }
                // Any error while reading this column gives null, so the row is still returned.
                val localUriStr: String? = try {
                    cursor.getString(cursor.getColumnIndex("local_uri"))
                } catch (e: Exception) {
                    null
                }
                // The path of the parsed URI is used, and a placeholder is used when there is no
                // URI or it has no path.
                val filePath: String = localUriStr?.let { uriStr ->
                    Uri.parse(uriStr).path
                } ?: "Path not available"
                // Create a map to hold the download details
                val data: Map<String, Any> = mapOf(
                    "downloadId" to id,
                    "fileName" to fileName,
                    "progress" to progress,
                    "filePath" to filePath
                )

                // Add the map to the download list
                downloadList.add(data)
                // Update the last known download state for future use
                lastDownload = data
            }
        }
        // If no data was found, return the last known data
        if (downloadList.isEmpty()) {
            // When no row is found, the cached row is returned with progress forced to 100. A copy
            // is edited, so lastDownload itself keeps its old progress.
            lastDownload?.let {
                // If we found data previously, return it but with 100% progress
                callback(listOf(it.toMutableMap().apply { this["progress"] = 100 })) // Set progress to 100% if data exists
            } ?: callback(null) // If lastDownload is also null, return null
        } else {
            callback(downloadList) // Return the current download list if data exists
        }


    }

    /**
     * Hashes the file with MD5. An empty string means the file is missing or unreadable, or
     * hashing failed.
     */
    fun computeChecksum(filepath: String , callback: (checksum: String) -> Unit) {
        try {
            val file = File(filepath)
            if (!file.exists() || !file.canRead()) {
                Log.e(  "UpdateAPP", "File does not exist or is not readable: $filepath")
                callback("")
                return
            }

            val md = MessageDigest.getInstance("MD5")
            FileInputStream(file).use {fileInputStream ->
                val buffer = ByteArray(1024)
                var bytesRead: Int
                // also stores each read count, so only the bytes actually read are hashed. -1
                // marks end of stream.
                while (fileInputStream.read(buffer).also {
                        bytesRead = it

                    } != -1) {
                    md.update(buffer, 0, bytesRead)
                }
            }

            // Convert the checksum to a hex string
            val checksum = md.digest().joinToString("") { String.format("%02x", it) }
            // The result is lowercase hex, two characters per digest byte, 32 in all.
            callback(checksum)
        }catch (e: Exception) {
            callback("")
            Log.e("UpdateAPP","Error computing checksum: ${e.message}")
            Log.e("UpdateAPP",e.stackTraceToString())
        }
    }


    // Function to open app settings
    fun openAppSettings(context: Context, callback: (success: Boolean) -> Unit) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            // The package: URI points the settings screen at this app's own details page.
            intent.data = Uri.parse("package:" + context.packageName)
            // NEW_TASK lets the activity start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            context.startActivity(intent)

            callback(true)
        } catch (exception: Exception) {
            // Any failure, such as no activity handling the intent, reports false.
            callback(false)
        }
    }

    // Function to install APK
    fun installApk(context: Context , downloadApkLink: String, onComplete: (Boolean) -> Unit) {
        // The downloadApkLink value is used by InstallTask as a local file path. onComplete runs
        // on the main thread.
        val task = InstallTask(context,downloadApkLink)
        callbackExecutor.execute(task, onComplete)
    }

    /**
     * Returns true once the installer intent is started, not once installation succeeds.
     */
    class InstallTask(private val context: Context,private val filePath: String) : Callable<Boolean> {
        override fun call(): Boolean {

            val file = File(filePath)
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // The authority must match a declared provider. If it does not, getUriForFile
                    // throws and the task returns false.
                    val apkUri = FileProvider.getUriForFile(
                            context,
                            context.packageName + ".fileprovider",
                            file
                    )
                    val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                    context.startActivity(intent)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
                return true
            } catch (e: Exception) {
                Log.e("UpdateAPP","Update error! ${e.message}")
                Log.e("UpdateAPP",e.stackTraceToString())

                return false
            }

        }

    }

    /**
     * Logs both codes and returns true for every request, marking each result as handled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        Log.e("requestCode", requestCode.toString())
        Log.e("resultCode", resultCode.toString())
        return true
    }

    companion object
}
