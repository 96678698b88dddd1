/*
 * Grants one named feature; validUntil is a string and may be null.
 */
package art.wataa.cnc

data class Entitlement(val feature: String, val validUntil: String?)
