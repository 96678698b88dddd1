/*
 * Describes a stored import by display name, byte count and lowercase hex SHA-256.
 */
package art.wataa.cnc

internal data class LadderFile(
    val name: String,
    val size: Long,
    val sha256: String,
)
