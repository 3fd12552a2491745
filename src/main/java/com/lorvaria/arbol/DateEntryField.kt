/*
 * Edits a date as bare digits while the parent holds the string that DateEntry.format builds from
 * them. A menu picks one of three precisions. The precision sets how many digits DateMask.slots
 * allows, how DateVisual draws them and which placeholder the hint shows. Each keystroke is
 * filtered to digits, capped, stored in local TextFieldValue state and sent up formatted, and a
 * SideEffect pulls the parent's value back in whenever its digits differ. Error and hint text
 * depend on the parent's value, not on the local digits.
 */
package com.lorvaria.arbol

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

@Composable
fun DateEntryField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Read from value only on first composition; after that only the menu changes it.
    var precision by remember { mutableStateOf(DateEntry.precision(value)) }
    var menuOpen by remember { mutableStateOf(false) }
    var field by remember {
        mutableStateOf(TextFieldValue(value.filter(Char::isDigit)))
    }
    // Incoming digits are capped to the current precision's slot count, the same cap the text
    // field applies to typed input, so the two can be compared directly.
    val outsideDigits = value.filter(Char::isDigit).take(DateMask.slots(precision))
    // Keep the edited digits in sync with the value coming from outside.
    SideEffect {
        // The effect runs after every composition, but only a real difference rewrites the state;
        // the cursor is then clamped to the new length instead of being reset, and any composition
        // is kept.
        if (outsideDigits != field.text) {
            field = field.copy(
                text = outsideDigits,
                selection = TextRange(field.selection.end.coerceAtMost(outsideDigits.length)),
                composition = field.composition
            )
        }
    }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
        Box {
            TextButton({ menuOpen = true }, enabled = enabled) {
                Text(
                    when (precision) {
                        DateEntry.FULL -> "Fecha completa ▾"
                        DateEntry.MONTH -> "Mes y año ▾"
                        else -> "Sólo año ▾"
                    },
                    style = MaterialTheme.typography.labelLarge
                )
            }
            DropdownMenu(menuOpen, { menuOpen = false }) {
                listOf(DateEntry.FULL, DateEntry.MONTH, DateEntry.YEAR).forEach { next ->
                    DropdownMenuItem(
                        text = { Text(next) },
                        onClick = {
                            if (precision != next) {
                                // Switching precision clears both the local digits and the
                                // parent's value so they never disagree; picking the current
                                // precision only closes the menu.
                                precision = next
                                field = TextFieldValue("")
                                onValueChange("")
                            }
                            menuOpen = false
                        }
                    )
                }
            }
        }
        // The stored text is bare digits, and the cursor lands after as many digits as preceded
        // it. For example, "12a3" with the cursor at 4 becomes "123" with the cursor at 3, clamped
        // further if the cap cut digits off. Composition is dropped because its range referred to
        // the unfiltered text. Error and hint state read the parent's value through
        // FamilyDates.valid, and a blank value shows the optional hint.
        OutlinedTextField(
            value = field,
            onValueChange = { next ->
                val digits = next.text.filter(Char::isDigit).take(DateMask.slots(precision))
                // Cursor goes after the same number of digits it followed before filtering.
                field = next.copy(
                    text = digits,
                    selection = TextRange(next.text.take(next.selection.end.coerceAtMost(next.text.length)).count(Char::isDigit).coerceAtMost(digits.length)),
                    composition = null
                )
                onValueChange(DateEntry.format(digits, precision))
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text(label) },
            supportingText = {
                if (!FamilyDates.valid(value)) Text("Revisa la fecha: ${DateEntry.placeholder(precision)}")
                else if (value.isBlank()) Text("Opcional · ${DateEntry.placeholder(precision)}")
            },
            isError = !FamilyDates.valid(value),
            visualTransformation = remember(precision) { DateVisual(precision) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true
        )
    }
}
