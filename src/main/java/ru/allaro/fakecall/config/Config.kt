/*
 * Colour ints for the action bar, tabs and tab indicator.
 */
package ru.allaro.fakecall.config

object Config {
    val accentColor = 0xFFFF4081.toInt()
    val primaryColor = 0xFF0288D1.toInt()
    val primaryDarkColor = 0xFF01579B.toInt()
}
