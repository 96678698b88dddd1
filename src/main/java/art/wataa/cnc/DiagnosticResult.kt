/*
 * Diagnosis output that keeps the evidence items apart from hypothesis and verification strings.
 */
package art.wataa.cnc

data class DiagnosticResult(
  val facts: List<DiagnosticEvidence>,
  val hypotheses: List<String>,
  val verification: List<String>,
)
