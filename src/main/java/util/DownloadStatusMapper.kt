package util

/**
 * Stateless. map returns its argument unchanged, null included, typed as the caller's own type.
 */
object DownloadStatusMapper {
    /**
     * Keeps the status that DownloadStreamHandler gives, null included.
     */
    fun <T> map(status: T?): T? = status
}
