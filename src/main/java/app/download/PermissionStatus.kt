package app.download

/**
 * Each code equals its position in declaration order.
 */
enum class PermissionStatus(val code: Int) {
    Denied(0),             // User denied the permission
    DeniedForever(1),      // User denied the permission forever
    Granted(2),            // Permission is granted
    Unknown(3),
}
