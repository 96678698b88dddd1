/*
 * One observation with its source and collection time, all kept as plain strings.
 */
package art.wataa.cnc

data class DiagnosticEvidence(val source: String, val collectedAt: String, val observation: String)
