/*
 * Mutable index range first..last whose mean is sum divided by weight.
 */
package com.lorvaria.arbol

private data class Block(
    var first: Int,
    var last: Int,
    var weight: Int,
    var sum: Double
) {
    val mean: Double
        get() = sum / weight
}
