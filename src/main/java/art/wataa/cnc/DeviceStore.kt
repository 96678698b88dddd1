/*
 * Persists one DeviceProfile in the private "device" preferences, one string key per field, and
 * rebuilds it from those keys on load.
 */
package art.wataa.cnc

import android.content.Context

class DeviceStore(context: Context) {
  private val preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE)

  fun load() = DeviceProfile(
    name = preferences.getString("name", "") ?: "",
    host = preferences.getString("host", "") ?: "",
    port = preferences.getString("port", "") ?: "",
    system = preferences.getString("system", "FANUC 31i-B") ?: "",
  )

  fun save(profile: DeviceProfile) {
    preferences.edit()
      .putString("name", profile.name)
      .putString("host", profile.host)
      .putString("port", profile.port)
      .putString("system", profile.system)
      .apply()
  }
}
