/*
 * Cycles through seven colours by index: index 9 gives colors[2], since 9 % 7 = 2.
 */
package ru.allaro.fakecall.util

object ColorPicker {
    private val colors = intArrayOf(0xFFE53935.toInt(), 0xFF8E24AA.toInt(), 0xFF3949AB.toInt(),
            0xFF00897B.toInt(), 0xFF7CB342.toInt(), 0xFFFB8C00.toInt(), 0xFF6D4C41.toInt())

    fun getColor(index: Int) = colors[index % colors.size]
}
