/*
 * Draws a round power button by hand: an outer ring, a gradient-filled disc with an accent
 * outline, and a power glyph. Colours come from the current ForestPalette combined with the
 * active, warning, enabled, focused and pressed states. Each state setter and applyPalette calls
 * invalidate, so the next onDraw reflects the change. drawableStateChanged does the same for press
 * and focus changes. Accessibility services are told it is a button.
 */
package com.telvavex.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.min

class ConnectionPowerView(context: Context) : View(context) {
    var active: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    var warning: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var palette = ForestPalette.Dark

    init {
        // Clickable and focusable, so press and focus states reach drawableStateChanged and the
        // focus ring drawn in onDraw.
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun applyPalette(value: ForestPalette) {
        palette = value
        invalidate()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        invalidate()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.Button"
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val centerX = width / 2f
        val centerY = height / 2f
        // The ring is inset 4dp from the smaller side so its stroke stays inside the view; for
        // example, 220px wide at density 2 gives 110 − 8 = 102.
        val ringRadius =
            min(width, height) / 2f - 4f * density
        // The disc is 174/220 of the ring radius; a ring of 102 gives about 80.7.
        val fillRadius =
            ringRadius * 174f / 220f
        // Disabled takes priority over warning, which takes priority over the normal action
        // colour.
        val accent =
            when {
                !isEnabled -> palette.controlBorder
                warning -> palette.warning
                else -> palette.action
            }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = (if (isFocused) 3f else 1f) * density
        paint.color = if (isFocused) palette.action else palette.border
        canvas.drawCircle(centerX, centerY, ringRadius, paint)

        paint.style = Paint.Style.FILL
        // Pressed only counts while enabled; otherwise an active button is filled with the action
        // colour.
        paint.color =
            when {
                isPressed && isEnabled -> palette.pressed
                active -> palette.action
                else -> palette.raised
            }
        // The gradient starts from a lighter tint: each channel becomes c × 0.8 + 51, so 0 becomes
        // 51, 100 becomes 131 and 255 stays 255, keeping the result within 0–255.
        val centerColor = paint.color
        paint.shader =
            LinearGradient(
                centerX - fillRadius,
                centerY - fillRadius,
                centerX + fillRadius,
                centerY + fillRadius,
                intArrayOf(
                    Color.rgb(
                        (Color.red(centerColor) * 0.8f + 51f).toInt(),
                        (Color.green(centerColor) * 0.8f + 51f).toInt(),
                        (Color.blue(centerColor) * 0.8f + 51f).toInt(),
                    ),
                    centerColor,
                ),
                null,
                Shader.TileMode.CLAMP,
            )
        canvas.drawCircle(centerX, centerY, fillRadius, paint)
        // The shader is cleared so the outline and glyph below are stroked in flat colours rather
        // than the gradient.
        paint.shader = null

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f * density
        paint.color = accent
        canvas.drawCircle(centerX, centerY, fillRadius, paint)

        paint.strokeWidth = 4.5f * density
        paint.strokeCap = Paint.Cap.ROUND
        // On the active fill, the glyph switches to onAction for contrast, but falls back to the
        // accent while pressed.
        paint.color =
            if (active && !isPressed) {
                palette.onAction
            } else {
                accent
            }
        val iconRadius = fillRadius * 0.27f
        val iconBounds =
            RectF(
                centerX - iconRadius,
                centerY - iconRadius,
                centerX + iconRadius,
                centerY + iconRadius,
            )
        // Starting at −48° and sweeping 276° leaves an 84° gap centred on the top (−90°), where
        // the line is drawn.
        canvas.drawArc(iconBounds, -48f, 276f, false, paint)
        // The stem runs from just above the arc (1.18 × radius) down toward the centre, through
        // the gap.
        canvas.drawLine(
            centerX,
            centerY - iconRadius * 1.18f,
            centerX,
            centerY - iconRadius * 0.12f,
            paint,
        )
        // The Paint is reused on every draw, so the round cap is reset after the glyph.
        paint.strokeCap = Paint.Cap.BUTT
    }
}
