/*
 * Shows a note either as plain text or, when markdown is turned on in preferences, as a formatted
 * read-only rendering. setEnabled decides which of two views holds the text: mDataView for
 * editing, mDataCpyView for reading. For markdown, a coroutine on the main dispatcher calls
 * markdownToJson. showMarkdown then turns the resulting chunks into spans on a background
 * coroutine through the processChunks channel, and sets the joined result back on the main thread.
 * The nested span classes draw the code-block background, the horizontal rule and the quote stripe
 * that chunks ask for.
 */
package com.landeria.onepassword.control

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.InputType
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ReplacementSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.landeria.onepassword.R
import com.landeria.onepassword.activity.HelpActivity
import com.landeria.onepassword.core.XplatformUtils
import com.landeria.onepassword.core.generated.MarkdownToJsonResponse
import com.landeria.onepassword.core.generated.MdEvent
import com.landeria.onepassword.core.generated.MdFormatting
import com.landeria.onepassword.item.ItemProperty
import com.landeria.onepassword.mgr.MyPreferencesMgr

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.produce

/**
 * Gap in pixels between a quote stripe and the quoted text.
 */
const val gapWidth = 20

/**
 * Quote stripe width: 20 / 5 = 4 pixels, so a quote is indented 24 pixels in all.
 */
const val stripeWidth = gapWidth / 5

/**
 * Leading margin in pixels for list items.
 */
const val baseIndent = 75

@Suppress("PrivatePropertyName" )
abstract class NotesControlAbstract(topPanel: LinearLayout, itemProperty: ItemProperty) :
        EditNode(topPanel, itemProperty, InputType.TYPE_CLASS_TEXT
                or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) {

    private lateinit var mMarkdownIndicator: TextView
    /**
     * Last value passed to setEnabled. It is read again after the async steps, so a result that
     * arrives after the mode changed doesn't overwrite the wrong view.
     */
    private var mEnabled = false

    init {
        mDataView.isSingleLine = false

        mMarkdownIndicator = findViewById(R.id.markdownIndicator)
        // The help link is attached only if markdown was on when the control was built. The cast
        // requires the control's context to be an Activity.
        if (MyPreferencesMgr.isMarkdownEnabled(context))
            mMarkdownIndicator.setOnClickListener {
                context.startActivity(HelpActivity.getStartActivityIntent(context as Activity,
                        R.string.learn_more_button, R.string.url_markdown_support))
            }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        mEnabled = enabled
        val text = mItemProperty.value

        // The indicator shows only while editing with markdown on.
        mMarkdownIndicator.visibility =
                if (enabled && MyPreferencesMgr.isMarkdownEnabled(context)) View.VISIBLE else View.GONE

        // A null value leaves both views as they are.
        if (text != null) {
            if (MyPreferencesMgr.isMarkdownEnabled(context) ) {
                // The markdown path leaves both views to showMarkdown, which also handles the
                // editable case.
                CoroutineScope(Dispatchers.Main).launch {
                    val jsonResponse = XplatformUtils.markdownToJson(text)
                    showMarkdown(jsonResponse)
                }
            } else {
                // Plain mode: the note sits in the edit view when enabled and in the copy view
                // otherwise, and the other view is emptied.
                mDataView.text = if (enabled) text else ""
                mDataCpyView.text = if (!enabled) text else ""
            }
            // The read-only copy is made selectable so text can be copied from it.
            mDataCpyView.setTextIsSelectable(!enabled)
        }
    }

    //  Render the text of MarkdownToJsonResponse result on the second text view to show the formatting
    private fun showMarkdown(jsonResponse: MarkdownToJsonResponse?) {
        // Read-only mode: the edit view is blanked and the formatted text goes to the copy view.
        if (!mEnabled) {
            mDataView.text = ""

            val chunks = jsonResponse?.chunks

            // A null response or an empty chunk list falls back to the raw note text.
            if (chunks.isNullOrEmpty()) {
                mDataCpyView.text = mItemProperty.value
            } else {
                // Spans are built off the main thread. The producer from processChunks runs as a
                // child of this coroutine, and consumeEach appends each piece in the order sent
                // until the channel closes.
                CoroutineScope(Dispatchers.Default).launch {
                    val product = processChunks(this, chunks)
                    val formattedText = SpannableStringBuilder()
                    product.consumeEach { span ->
                        formattedText.append(span)
                    }
                    withContext(Dispatchers.Main) {
                        // Checked again on the main thread, because setEnabled(true) may have run
                        // while the text was being built.
                        if (!mEnabled) mDataCpyView.text = formattedText
                    }
                }
            }
            // Set at once, before the async text arrives, so the URLSpan links become clickable
            // once shown.
            mDataCpyView.movementMethod = LinkMovementMethod.getInstance()
        } else {
            mDataView.text = mItemProperty.value
            mDataCpyView.text = ""
            // Editable mode: the raw note goes back into the edit view, and link handling is
            // removed from the emptied copy view.
            mDataCpyView.movementMethod = null
        }
    }

    /**
     * Emits one SpannableString per chunk, in chunk order. Each is styled across its whole text by
     * every formatting entry the chunk carries. A Rule entry also sends a separate one-space
     * string carrying the bar span, ahead of the chunk's own text. The channel closes when the
     * loop ends.
     */
    fun processChunks(scope: CoroutineScope, chunks: List<MdEvent>) = scope.produce<SpannableString> {
        val cx = mDataCpyView.context

        for (chunk in chunks) {
            val formats = chunk.formatting
            val text = SpannableString(chunk.text)

            if (formats.isNotEmpty()) {
                val endRange = text.length
                // One theme color drives quote stripes, code-block backgrounds and rules.
                val markColor = ContextCompat.getColor(cx, R.color.pwd_generator_border_color)
                for (format in formats) {
                    when (format) {
                        is MdFormatting.Heading -> {
                            // Higher heading levels get smaller text
                            val mag = (1.7142857f - (format.content.level - 1) * 0.21428573f)
                            text.setSpan(RelativeSizeSpan(mag), 0, endRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        is MdFormatting.Strong -> {
                            text.setSpan(StyleSpan(Typeface.BOLD), 0, endRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        is MdFormatting.Emphasis -> {
                            text.setSpan(StyleSpan(Typeface.ITALIC), 0, endRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        is MdFormatting.Strikethrough -> {
                            text.setSpan(StrikethroughSpan(), 0, endRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        is MdFormatting.BlockQuote -> {
                            text.setSpan(CustomQuoteSpan(markColor, stripeWidth, gapWidth), 0, endRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        is MdFormatting.CodeBlock -> {
                            // Code blocks get both a monospace face and a full-line background;
                            // inline code gets only the face.
                            text.setSpan(TypefaceSpan("serif-monospace"), 0, endRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            text.setSpan(StandardLineBackgroundSpan(markColor), 0, endRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        is MdFormatting.InlineCode -> {
                            text.setSpan(TypefaceSpan("serif-monospace"), 0, endRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        is MdFormatting.Link -> {
                            // The link opens when tapped, given the LinkMovementMethod set in
                            // showMarkdown.
                            text.setSpan(URLSpan(format.content.url), 0, endRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        is MdFormatting.Rule -> {
                            // The rule needs a character to attach to; its span draws the bar in
                            // place of the space.
                            val horizontalLine =  SpannableString(" ")
                            horizontalLine.setSpan(HorizontalBarSpan(markColor), 0, horizontalLine.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                            send(horizontalLine)
                        }
                        is MdFormatting.List -> {
                            text.setSpan(LeadingMarginSpan.Standard(baseIndent), 0, endRange, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }

                }
            }
            send(text)
        }
    }

    /**
     * Fills the whole line box from left to right with the given color, then restores the paint
     * color so the text itself is drawn normally.
     */
    class StandardLineBackgroundSpan(val color: Int) : LineBackgroundSpan {

        override fun drawBackground(
            canvas: Canvas,
            paint: Paint,
            left: Int,
            right: Int,
            top: Int,
            baseline: Int,
            bottom: Int,
            text: CharSequence,
            start: Int,
            end: Int,
            lnum: Int
        ) {
            val paintColor = paint.color
            paint.color = this.color
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(),
                    bottom.toFloat(), paint)
            paint.color = paintColor
        }
    }

    /**
     * Draws a 3-pixel bar across the canvas width at the vertical middle of the line. getSize
     * returns 0, so the placeholder character takes no horizontal space.
     */
    class HorizontalBarSpan(val color: Int) : ReplacementSpan() {

        override fun draw(
            canvas: Canvas, text: CharSequence,
            start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int,
            paint: Paint
        ) {
            paint.setColor(color)
            val y = (top + bottom) / 2
            val rect =  RectF(x, y.toFloat(), x + canvas.width.toFloat(), (y + 3).toFloat())
            canvas.drawRect(rect, paint)
        }

        override fun getSize(
            paint: Paint, text: CharSequence,
            start: Int, end: Int,
            fm: Paint.FontMetricsInt?
        ): Int {
            return 0
        }
    }

    /**
     * Indents each quoted line by stripe plus gap and draws the stripe inside that margin.
     */
    class CustomQuoteSpan(private val color: Int, private val stripeWidth: Int,
                          private val gapWidth: Int) : LeadingMarginSpan {

        override fun getLeadingMargin( first: Boolean): Int {
            return stripeWidth + gapWidth
        }

        override fun drawLeadingMargin(
            c: Canvas, p: Paint,
            x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
            text: CharSequence?, start: Int, end: Int,
            first: Boolean, layout: Layout?
        ) {
            // Style and color are saved and restored because the same Paint draws the text
            // afterwards.
            val style = p.style
            val paintColor = p.color
            p.style = Paint.Style.FILL
            p.color = color
            // dir is +1 or -1 for the paragraph direction, so the stripe grows from x toward the
            // text on either side.
            c.drawRect(x.toFloat(), top.toFloat(), (x + dir * stripeWidth).toFloat(), bottom.toFloat(), p)
            p.style = style
            p.color = paintColor
        }
    }

}
