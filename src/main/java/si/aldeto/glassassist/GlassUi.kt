/*
 * Builds a dark green themed UI in code, one view at a time. Each builder creates its view, styles
 * it with the shared palette and `dp` sizes, and adds it to the given parent before returning it,
 * so callers only keep the result when they must change it later. `card` returns a vertical panel
 * that later calls take as their parent, and `buttonRow` reuses `button`, then replaces the layout
 * each button got from it.
 */
package si.aldeto.glassassist

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity

internal class GlassUi(private val activity: ComponentActivity) {
    val background = 0xFF071F1B.toInt()
    val panel = 0xFF12352B.toInt()
    val field = 0xFF20483B.toInt()
    val ink = 0xFFF0FAEF.toInt()
    val muted = 0xFFB8D4C2.toInt()
    val accent = 0xFFBFFA79.toInt()

    /**
     * Turns density-independent units into pixels, rounded to the nearest whole pixel. For
     * example, 17 at density 2.75 gives 46.75 + 0.5 = 47.25, which truncates to 47.
     */
    fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Rounded rectangle in `fill`, with a 1dp border only when `line` is given.
     */
    fun drawable(fill: Int, radius: Int = 17, line: Int? = null) =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radius).toFloat()
            if (line != null) setStroke(dp(1), line)
        }

    fun heading(parent: LinearLayout, value: String, size: Float = 20f) =
        label(parent, value, size, true)

    fun label(
        parent: LinearLayout,
        value: String,
        size: Float = 14f,
        bold: Boolean = false
    ) = TextView(activity).apply {
        this.text = value
        textSize = size
        // Bold text uses the brighter `ink` colour and plain text uses `muted`, so bold marks
        // headings.
        setTextColor(if (bold) ink else muted)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setPadding(0, dp(5), 0, dp(7))
        parent.addView(this)
    }

    fun card(parent: LinearLayout, heading: String, description: String? = null): LinearLayout {
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Rounded panel with a thin border, so each card stands apart from the page
            // background.
            background = drawable(panel, 19, 0xFF47735C.toInt())
            setPadding(dp(16), dp(15), dp(16), dp(14))
        }
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = dp(14) }
        parent.addView(card, params)
        this.heading(card, heading, 18f)
        // Without a description the card holds only its heading, and callers add their own content
        // below it.
        if (description != null) label(card, description, 13f, false)
        return card
    }

    fun input(
        parent: LinearLayout,
        hintValue: String,
        multiline: Boolean = false
    ) = EditText(activity).apply {
        this.hint = hintValue
        setTextColor(ink)
        setHintTextColor(0xFFA8C2AF.toInt())
        background = drawable(field, 13)
        setPadding(dp(13), dp(10), dp(13), dp(10))
        // A multiline field starts taller (94dp), shows 2 to 5 lines and then scrolls. A
        // single-line field stays 50dp high.
        minHeight = dp(if (multiline) 94 else 50)
        if (multiline) {
            minLines = 2
            maxLines = 5
        } else {
            setSingleLine(true)
        }
        parent.addView(
            this,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = dp(12) }
        )
    }

    fun button(
        parent: LinearLayout,
        label: String,
        prominent: Boolean = false,
        onTap: () -> Unit
    ) = Button(activity).apply {
        this.text = label
        isAllCaps = false
        textSize = 14f
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextColor(0xFFF7FCFF.toInt())
        // Clears any theme tint so the custom ripple background below keeps its own colours.
        backgroundTintList = null
        val fill = if (prominent) 0xFF316B44.toInt() else 0xFF285744.toInt()
        val strokeColor = if (prominent) accent else 0xFF55806A.toInt()
        // A translucent white ripple shows touch feedback over the rounded fill and border. With a
        // null mask, the fill serves as the ripple's bounds.
        background = RippleDrawable(
            ColorStateList.valueOf(0x55FFFFFF),
            drawable(fill, 16, strokeColor),
            null
        )
        minHeight = dp(50)
        setOnTouchListener { view, event ->
            if (ValueAnimator.areAnimatorsEnabled()) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> view.animate()
                        .scaleX(0.965f)
                        .scaleY(0.965f)
                        .setDuration(90)
                        .start()
                    // CANCEL also restores full size, so a button isn't left shrunk when a gesture
                    // is taken away, for example by a scrolling parent.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(140)
                        .start()
                }
            }
            // Returning false leaves the event unconsumed, so normal press and click handling
            // still runs after the animation starts.
            false
        }
        setOnClickListener {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            onTap()
        }
        parent.addView(
            this,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(50)
            ).apply { bottomMargin = dp(8) }
        )
    }

    fun buttonRow(
        parent: LinearLayout,
        left: String,
        right: String,
        leftAction: () -> Unit,
        rightAction: () -> Unit
    ): Pair<Button, Button> {
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        parent.addView(row)
        // The left button is drawn prominent with the accent border, and the right one uses the
        // plain style.
        val first = button(row, left, true, leftAction)
        val second = button(row, right, false, rightAction)
        // Replaces the full-width layout set inside `button`. Zero width with weight 1 makes both
        // buttons share the row equally, and 5dp on each facing side leaves a 10dp gap.
        first.layoutParams = LinearLayout.LayoutParams(0, dp(50), 1f).apply {
            rightMargin = dp(5)
            bottomMargin = dp(8)
        }
        second.layoutParams = LinearLayout.LayoutParams(0, dp(50), 1f).apply {
            leftMargin = dp(5)
            bottomMargin = dp(8)
        }
        return first to second
    }
}
