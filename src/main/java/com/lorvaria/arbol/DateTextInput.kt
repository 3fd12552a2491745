package com.lorvaria.arbol

/**
 * Estado del contenido numérico de una fecha. El usuario edita el texto
 * visible, pero el sistema sólo conserva y reformatea las cifras.
 */
internal object DateTextInput {
    fun initial(value: String, precision: String): String =
        DateEntry.format(value.filter(Char::isDigit), precision)

    fun normalize(
        previous: String,
        edited: String,
        selectionEnd: Int,
        precision: String,
    ): Edit {
        val slots = DateMask.slots(precision)
        // Counting digits, not characters, before the cursor lets the cursor keep its place after
        // the hyphens are rebuilt.
        val editedDigitsBeforeCursor = edited
            .take(selectionEnd.coerceIn(0, edited.length))
            .count(Char::isDigit)
        // Digits beyond the mask's slots are dropped, so an overlong paste is truncated.
        val editedDigits = edited.filter(Char::isDigit).take(slots)
        val previousDigits = previous.filter(Char::isDigit).take(slots)

        var digits = editedDigits
        var digitsBeforeCursor = editedDigitsBeforeCursor
        // Borrar un guion sin tocar cifras elimina la cifra anterior al cursor.
        if (
            edited.length < previous.length &&
            edited.count('-'::equals) < previous.count('-'::equals) &&
            digits == previousDigits &&
            digitsBeforeCursor > 0
        ) {
            // Example: digits 12345 with four before the cursor lose index 3, leaving 1235 and the
            // cursor after 123.
            digitsBeforeCursor -= 1
            val removeAt = digitsBeforeCursor.coerceIn(0, digits.lastIndex)
            digits = digits.removeRange(removeAt, removeAt + 1)
        }

        digitsBeforeCursor = digitsBeforeCursor.coerceIn(0, digits.length)
        val text = DateEntry.format(digits, precision)
        val cursor = DateMask.visualOffset(digitsBeforeCursor, precision).coerceIn(0, text.length)
        return Edit(text, cursor)
    }

    data class Edit(val text: String, val cursor: Int)
}
