/*
 * Pairs a signal address with a nullable value, its data quality and its receipt time.
 */
package art.wataa.cnc

data class SignalReading(
    val address: SignalAddress,
    val value: Long?,
    val quality: DataQuality,
    val receivedAt: String,
)
