package com.lorvaria.arbol

/**
 * Turns a Number index into an Int and returns the key that the stored key function computes for
 * that item.
 */
internal class SettingsItemsKey(
    private val key: Any,
    private val items: List<Any>
) : (Any) -> Any {
    override fun invoke(index: Any): Any = invoke((index as Number).toInt())

    private fun invoke(index: Int): Any = (key as (Any) -> Any).invoke(items[index])
}
