package com.solmetor.util

import android.content.Context
import android.graphics.Canvas
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

/**
 * EditText that keeps its hint in view once text is typed: the hint is drawn at the end of the
 * field, in the hint colour, instead of disappearing.
 */
class KeepHintEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val hint = hint ?: return
        if (text.isNullOrEmpty()) return
        // This is the view's own paint, so its colour is put back below before any later draw.
        val hintPaint = paint.apply { color = currentHintTextColor }
        // The hint is right-aligned inside the padding; scrollX keeps it at the visible edge once
        // long text scrolls.
        val x = width - paddingRight - hintPaint.measureText(hint.toString()) + scrollX
        canvas.drawText(hint.toString(), x, baseline.toFloat(), hintPaint)
        hintPaint.color = currentTextColor
    }
}
