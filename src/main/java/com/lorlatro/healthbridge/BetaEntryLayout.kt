/*
 * Builds a full-screen entry screen: a backdrop sits behind a scroll view whose vertical wrapper
 * stacks a header with a language toggle, a hero image, a caller-filled panel and a footer with a
 * signature image. On every measure pass, onMeasure recomputes the side padding and the hero
 * height so the column stays centred and in proportion to the screen. When the view's height
 * changes, onSizeChanged passes the focused EditText to revealInput so it scrolls back into view.
 * The cover method switches between a bare welcome layout and a framed panel. Language text is
 * repainted after every global layout and after each toggle.
 */
package com.lorlatro.healthbridge

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

/** Entry screen with hero artwork, a language toggle, a content panel and a signature footer. */
class BetaEntryLayout(context: Context, style: String?) : FrameLayout(context) {
    val ink = Ink(0xFF101827.toInt(), 0xFF182437.toInt(), 0xFFFCF4E6.toInt(), 0xFFAFBCCC.toInt(), 0xFFEDCA91.toInt(), 0xFF3B4C62.toInt(), 0xFF282333.toInt(), 18)
    /**
     * Public so callers can add the screen's content; cover restyles it but never touches its
     * children.
     */
    val panel = LinearLayout(context)
    /**
     * Its paint is run over this whole layout after each layout pass and each language toggle.
     */
    val language = EntryLanguage(context)
    private val scroll = ScrollView(context)
    private val wrapper = LinearLayout(context)
    private val header = LinearLayout(context)
    private val hero = FrameLayout(context)
    /**
     * Kept as a field so cover can show or hide it.
     */
    private val signature = studioSignature(context)
    private val footer = LinearLayout(context)

    init {
        setBackgroundColor(ink.bg)
        // Added before the scroll view so it draws underneath the scrolling content.
        addView(AuthBackdrop(context), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Stretches the wrapper to at least the viewport height when the content is shorter than
        // the screen.
        scroll.isFillViewport = true
        scroll.isVerticalScrollBarEnabled = false
        scroll.overScrollMode = OVER_SCROLL_NEVER
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        wrapper.orientation = LinearLayout.VERTICAL
        wrapper.gravity = Gravity.CENTER_HORIZONTAL
        scroll.addView(wrapper)

        header.gravity = Gravity.CENTER_VERTICAL
        header.addView(TextView(context).apply {
            text = "✦"
            textSize = 23f
            setTextColor(ink.accent)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(30), LinearLayout.LayoutParams.WRAP_CONTENT))
        header.addView(TextView(context).apply {
            text = "Home OS"
            textSize = 22f
            setTextColor(ink.text)
            typeface = Typeface.create("serif", Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(TextView(context).apply {
            text = "ЛИЧНОЕ\nПРОСТРАНСТВО"
            textSize = 8.5f
            letterSpacing = 0.14f
            setLineSpacing(dp(2).toFloat(), 1f)
            setTextColor(ink.muted)
            gravity = Gravity.END
        })
        header.addView(Button(context).apply {
            tag = "entry-language"
            text = EntryLanguage.current(context).uppercase(Locale.ROOT)
            contentDescription = "Русский / English"
            isAllCaps = false
            textSize = 12f
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            setTextColor(ink.accent)
            background = surface(ink.paper, 12, ink.line)
            setOnClickListener {
                // Only an exact "ru" switches to "en"; any other stored value switches to "ru".
                EntryLanguage.choose(context, if (EntryLanguage.current(context) == "ru") "en" else "ru")
                text = EntryLanguage.current(context).uppercase(Locale.ROOT)
                // The label is refreshed first, then every language-aware view under this layout
                // is repainted.
                language.paint(this@BetaEntryLayout)
            }
        }, LinearLayout.LayoutParams(dp(44), dp(42)).apply { marginStart = dp(12) })
        wrapper.addView(header, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(42)).apply { bottomMargin = dp(18) })

        hero.background = surface(0xFF141F30.toInt(), 30, 0xFF374355.toInt())
        // Clips the cropped image to the rounded outline of the hero background.
        hero.clipToOutline = true
        hero.addView(ImageView(context).apply {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            scaleType = ImageView.ScaleType.CENTER_CROP
            setImageBitmap(context.assets.open("phone/auth-sanctuary.png").use(BitmapFactory::decodeStream))
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        hero.addView(View(context).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x00101827, 0x00101827, 0x80101827.toInt()),
            )
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // This 210dp height is only a starting value, because onMeasure replaces it on every pass.
        wrapper.addView(hero, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(210)).apply { bottomMargin = dp(23) })

        panel.orientation = LinearLayout.VERTICAL
        wrapper.addView(panel, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        footer.orientation = LinearLayout.VERTICAL
        footer.gravity = Gravity.CENTER_HORIZONTAL
        footer.addView(TextView(context).apply {
            text = "Профиль на вашем устройстве"
            textSize = 11f
            setTextColor(ink.muted)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(15))
        })
        footer.addView(signature, LinearLayout.LayoutParams(dp(156), dp(28)))
        wrapper.addView(footer, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(22) })
        // Fires on every layout pass, not just the first one, so views added later also get
        // painted.
        viewTreeObserver.addOnGlobalLayoutListener { language.paint(this) }
    }

    /**
     * Truncates toward zero, so at density 2.75, dp(22) gives 60.5, which becomes 60px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun surface(color: Int, radius: Int, line: Int = 0) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
        // A line value of 0 means no border at all.
        if (line != 0) setStroke(dp(1), line)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // At 1080px wide and density 2, (1080 - 860) / 2 = 110, which beats dp(22) = 44. On a
        // phone narrower than 430dp plus margins, the 22dp minimum applies instead.
        val side = maxOf(dp(22), (width - dp(430)) / 2)
        wrapper.setPadding(side, dp(18), side, dp(22))
        // Edited before super.onMeasure so this same pass uses it. For example, at density 2 and
        // 2000px tall, 580 is clamped down to dp(260) = 520.
        hero.layoutParams.height = (height * .29f).toInt().coerceIn(dp(150), dp(260))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun revealInput(input: EditText) {
        input.post {
            // Posted so the check runs after layout with current sizes. The rectangle reaches 28dp
            // above and 16dp below the field, and false asks for a non-immediate scroll.
            if (input.hasFocus() && input.isAttachedToWindow) input.requestRectangleOnScreen(Rect(0, -dp(28), input.width, input.height + dp(16)), false)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Width-only changes are ignored; only a height change re-reveals the focused field.
        if (h != oldh) (findFocus() as? EditText)?.let(::revealInput)
    }

    /**
     * A welcome screen shows the hero and leaves the panel unframed with slim padding. Otherwise
     * the hero is removed and the panel becomes a rounded, bordered card.
     */
    fun cover(welcome: Boolean, showSignature: Boolean) {
        hero.visibility = if (welcome) View.VISIBLE else View.GONE
        signature.visibility = if (showSignature) View.VISIBLE else View.GONE
        if (welcome) {
            panel.background = null
            panel.setPadding(dp(5), 0, dp(5), 0)
        } else {
            panel.background = surface(0xE9182437.toInt(), 28, 0xFF34445B.toInt())
            panel.setPadding(dp(22), dp(25), dp(22), dp(22))
        }
        requestLayout()
        // Posted so the scroll resets to the top after the requested relayout.
        scroll.post { scroll.scrollTo(0, 0) }
    }
}

/**
 * With adjustViewBounds and FIT_CENTER, the image keeps its aspect ratio inside the 156×28dp slot
 * the footer gives it.
 */
fun studioSignature(context: Context) = ImageView(context).apply {
    contentDescription = "Example Studio"
    scaleType = ImageView.ScaleType.FIT_CENTER
    adjustViewBounds = true
    setImageBitmap(context.assets.open("site/assets/studio/nooby-elderworks-ivory.png").use(BitmapFactory::decodeStream))
}
