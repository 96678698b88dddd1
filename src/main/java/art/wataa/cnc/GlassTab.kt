/*
 * Pairs a tab's title text with its icon as a plain value.
 */
package art.wataa.cnc

import androidx.compose.ui.graphics.vector.ImageVector

data class GlassTab(val title: String, val icon: ImageVector)
