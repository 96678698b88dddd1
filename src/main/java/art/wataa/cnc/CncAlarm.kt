/*
 * Value describing one alarm by code and message, with an optional path that may be null.
 */
package art.wataa.cnc

data class CncAlarm(
    val code: String,
    val message: String,
    val path: String?
)
