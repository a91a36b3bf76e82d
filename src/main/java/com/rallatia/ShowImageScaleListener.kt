/*
 * Applies pinch gestures to an image's scale, keeping the factor in a shared FloatRef so it
 * carries across gestures.
 */
package com.rallatia

import android.view.ScaleGestureDetector
import android.widget.ImageView
import kotlin.jvm.internal.Ref

/** Pinch-zoom for an [ImageView], scale clamped to 1.0x..5.0x. */
class ShowImageScaleListener(
    private val scale: Ref.FloatRef,
    private val image: ImageView,
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // E.g. 4.0 times 1.5 gives 6.0, clamped to 5.0.
        scale.element = (scale.element * detector.scaleFactor).coerceIn(1f, 5f)
        image.scaleX = scale.element
        image.scaleY = scale.element
        return true
    }
}
