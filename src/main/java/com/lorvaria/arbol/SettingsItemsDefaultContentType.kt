package com.lorvaria.arbol

/**
 * Content-type function that returns null for any item it gets.
 */
internal object SettingsItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
