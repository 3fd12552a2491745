/*
 * Maps between digit counts and positions in a masked date such as "__-__-____", so the cursor
 * moves over digits only.
 */
package com.lorvaria.arbol

object DateMask {
    fun slots(precision: String): Int = when (precision) {
        DateEntry.FULL -> 8
        DateEntry.MONTH -> 6
        else -> 4
    }

    fun display(digits: String, precision: String): String {
        val layout = when (precision) {
            DateEntry.FULL -> "__-__-____"
            DateEntry.MONTH -> "__-____"
            else -> "____"
        }.toCharArray()
        val slotIndices = layout.indices.filter { layout[it] != '-' }
        digits.filter(Char::isDigit).take(slotIndices.size).forEachIndexed { index, digit ->
            layout[slotIndices[index]] = digit
        }
        return String(layout)
    }

    /**
     * Skips past each dash: FULL raw 2 maps to 3 and raw 4 to 6, MONTH raw 3 maps to 4.
     */
    fun visualOffset(position: Int, precision: String): Int {
        val raw = position.coerceIn(0, slots(precision))
        if (precision == DateEntry.YEAR || raw < 2) return raw
        return when (precision) {
            DateEntry.MONTH -> raw + 1
            else -> if (raw < 4) raw + 1 else raw + 2
        }
    }

    fun rawOffset(position: Int, precision: String): Int {
        val maximum = slots(precision)
        if (precision == DateEntry.YEAR) return position.coerceIn(0, maximum)
        var raw = position
        // Inverse of visualOffset: in FULL, position 4 gives 3 and 7 gives 5, and a position just
        // before a dash gives the digit count before it.
        if (raw > 2) raw -= if (precision == DateEntry.MONTH || raw <= 5) 1 else 2
        return raw.coerceIn(0, maximum)
    }

    /**
     * Keeps the cursor at or before the last typed digit: FULL position 9 with 3 digits typed
     * gives 3.
     */
    fun boundedRawOffset(position: Int, precision: String, typedDigits: Int): Int =
        rawOffset(position, precision).coerceIn(0, typedDigits.coerceIn(0, slots(precision)))
}
