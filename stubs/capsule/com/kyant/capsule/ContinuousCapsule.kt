/*
 * Stand-in for the capsule library's ContinuousCapsule, which no registry serves: a plain capsule
 * (fully rounded corners) rather than the library's continuous-curvature one. It must stay a
 * CornerBasedShape, the only kind of shape that backdrop's lens effect accepts.
 */
package com.kyant.capsule

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.RoundedCornerShape

val ContinuousCapsule: CornerBasedShape = RoundedCornerShape(50)
