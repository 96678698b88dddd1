/*
 * Names the kinds of data that can be read, one constant for each.
 */
package art.wataa.cnc

enum class ReadCapability {
    Identity,
    Alarms,
    Signals,
    Parameters,
    LadderExport,
    IoAllocation,
}
