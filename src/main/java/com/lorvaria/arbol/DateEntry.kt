/*
 * Three date precisions, with helpers that guess a precision from typed text, shape digits into a
 * dashed date and give an empty-field hint.
 */
package com.lorvaria.arbol

object DateEntry {
    const val FULL = "Día, mes y año"
    const val MONTH = "Mes y año"
    const val YEAR = "Sólo año"

    /**
     * For example "03/1990" gives MONTH, "1990" gives YEAR, and anything else, empty text
     * included, gives FULL.
     */
    fun precision(value: String): String {
        val clean = value.trim()
        return when {
            Regex("\\d{2}[-/]\\d{4}").matches(clean) -> MONTH
            Regex("\\d{4}").matches(clean) -> YEAR
            else -> FULL
        }
    }

    fun format(digits: String, precision: String): String {
        val value = digits.filter(Char::isDigit).take(
            when (precision) {
                FULL -> 8
                MONTH -> 6
                else -> 4
            },
        )
        // Dashes appear only once digits reach them, so FULL "150" becomes "15-0" and "15031990"
        // becomes "15-03-1990"; an unknown precision is kept to four digits like YEAR.
        return when (precision) {
            FULL -> value.take(2) +
                (if (value.length > 2) "-${value.drop(2).take(2)}" else "") +
                (if (value.length > 4) "-${value.drop(4)}" else "")
            MONTH -> value.take(2) +
                if (value.length > 2) "-${value.drop(2)}" else ""
            else -> value
        }
    }

    fun placeholder(precision: String): String =
        when (precision) {
            FULL -> "dd-mm-aaaa"
            MONTH -> "mm-aaaa"
            else -> "aaaa"
        }
}
