/*
 * Contract for fetching the current entitlement list; suspending lets implementations run slow
 * work.
 */
package art.wataa.cnc

interface EntitlementService {
  suspend fun fetchEntitlements(): List<Entitlement>
}
