/*
 * Three-level quality marker; ordinals follow the declared order Good, Stale, Unavailable.
 */
package art.wataa.cnc

enum class DataQuality { Good, Stale, Unavailable }
