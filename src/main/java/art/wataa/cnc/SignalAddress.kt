/*
 * Holds a signal location as a path, an area, an offset and an optional bit.
 */
package art.wataa.cnc

data class SignalAddress(val path: String, val area: String, val offset: Int, val bit: Int?)
