/*
 * Holds one titled group of item labels, with value-based equality.
 */
package art.wataa.cnc

data class FeatureGroup(val title: String, val items: List<String>)
