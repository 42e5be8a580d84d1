/*
 * Scales the drawable by one uniform factor so it fills the padded area along its tighter axis,
 * with no translation. The top-left corner stays put and any overflow is cut off at the right or
 * bottom. The matrix is recomputed in setFrame and again after every layout.
 */
package com.drarerex.frame.provider.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

class TopCropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        // MATRIX scale type makes the view draw through imageMatrix.
        scaleType = ImageView.ScaleType.MATRIX
    }

    private fun applyTopCropMatrix() {

        val d = drawable ?: return

        val matrix = imageMatrix
        val scale: Float
        val viewWidth = width - paddingLeft - paddingRight
        val viewHeight = height - paddingTop - paddingBottom
        val drawableWidth = d.intrinsicWidth
        val drawableHeight = d.intrinsicHeight

        // Cross-multiplied aspect comparison: a 200x100 drawable in a 100x100 view is relatively
        // wider, so it is scaled by height (1.0), and 100 px spill past the right edge.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = viewHeight.toFloat() / drawableHeight.toFloat()
        } else {
            scale = viewWidth.toFloat() / drawableWidth.toFloat()
        }
        matrix.setScale(scale, scale)
        imageMatrix = matrix
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        applyTopCropMatrix()
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        // Runs before super updates the frame, so width and height still hold the old size here.
        // onLayout recomputes the matrix with the new size.
        applyTopCropMatrix()
        return super.setFrame(l, t, r, b)
    }

}
