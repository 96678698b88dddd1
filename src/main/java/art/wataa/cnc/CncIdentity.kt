/*
 * Value naming a controller's vendor and model, with an optional software version and its path
 * names.
 */
package art.wataa.cnc

data class CncIdentity(
    val vendor: String,
    val model: String,
    val softwareVersion: String?,
    val paths: List<String>
)
