/*
 * Suspending read-only controller contract; capabilities lists the supported reads, and connect
 * returns a CncIdentity.
 */
package art.wataa.cnc

interface CncReadOnlyDriver {
    val capabilities: Set<ReadCapability>

    suspend fun connect(profile: DeviceProfile): CncIdentity

    suspend fun readSignals(addresses: List<SignalAddress>): List<SignalReading>

    suspend fun readAlarms(): List<CncAlarm>

    suspend fun disconnect()
}
