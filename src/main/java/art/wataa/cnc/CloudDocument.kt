/*
 * Value pairing a Long id with a name; data-class equality compares both fields.
 */
package art.wataa.cnc

data class CloudDocument(val id: Long, val name: String)
