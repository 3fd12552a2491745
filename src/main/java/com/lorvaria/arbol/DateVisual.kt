/*
 * Shows a raw digit string as a masked date in a Compose text field and maps cursor offsets
 * between the digits and the masked text via DateMask.
 */
package com.lorvaria.arbol

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Vista enmascarada de una fecha a partir de sus cifras. */
internal class DateVisual(private val precision: String) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        // Digits beyond the mask's slot count are not counted, so both offset mappings clamp to
        // the digits the mask can show.
        val rawLength = text.text.length.coerceAtMost(DateMask.slots(precision))
        return TransformedText(
            AnnotatedString(DateMask.display(text.text, precision)),
            object : OffsetMapping {
                override fun originalToTransformed(offset: Int): Int =
                    DateMask.visualOffset(offset.coerceIn(0, rawLength), precision)

                override fun transformedToOriginal(offset: Int): Int =
                    DateMask.boundedRawOffset(offset, precision, rawLength)
            },
        )
    }
}
