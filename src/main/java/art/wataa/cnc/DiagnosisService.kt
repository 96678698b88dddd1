/*
 * Contract for turning a device's collected evidence into a diagnostic result; suspending lets
 * implementations run slow work.
 */
package art.wataa.cnc

interface DiagnosisService {
  suspend fun diagnose(deviceId: String, evidence: List<DiagnosticEvidence>): DiagnosticResult
}
