/*
 * Turns a Number index into an Int and applies the stored contentType function to items at that
 * index.
 */
package com.lorvaria.arbol

internal class SettingsItemsContentType(
    private val contentType: Any,
    private val items: List<Any>
) : (Any) -> Any? {
    override fun invoke(index: Any): Any? = invoke((index as Number).toInt())

    private fun invoke(index: Int): Any? = (contentType as (Any) -> Any?).invoke(items[index])
}
