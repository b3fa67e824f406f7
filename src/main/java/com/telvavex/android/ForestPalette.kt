/*
 * Holds two fixed colour schemes, dark and light, whose colours are packed ARGB ints parsed from
 * hex strings when the companion object is initialised. Callers pick Dark or Light and read each
 * colour by role; light records which scheme it is.
 */
package com.telvavex.android

import android.graphics.Color

data class ForestPalette(
    val light: Boolean,
    val canvas: Int,
    val surface: Int,
    val raised: Int,
    val border: Int,
    val text: Int,
    val muted: Int,
    val action: Int,
    val success: Int,
    val warning: Int,
    val danger: Int,
    val onAction: Int,
    val controlBorder: Int,
    val primaryFill: Int,
    val onPrimary: Int,
    val pressed: Int,
) {
    companion object {
        private fun hex(value: String) = Color.parseColor(value)

        /**
         * Arguments are positional, so each hex value must sit in the same order as the
         * constructor's properties.
         */
        val Dark = ForestPalette(
            false, hex("#0c1b1c"), hex("#17302f"), hex("#244b45"),
            hex("#5f8172"), hex("#edf5f1"), hex("#abc1b9"), hex("#75e3cc"),
            hex("#8ae4b3"), hex("#fcd34d"), hex("#fda4af"), hex("#0c1b1c"),
            hex("#829e92"), hex("#244b45"), hex("#edf5f1"), hex("#243f33")
        )

        val Light = ForestPalette(
            true, hex("#edf0ec"), hex("#fbfdfb"), hex("#e5efea"),
            hex("#789087"), hex("#21302b"), hex("#4e635a"), hex("#176d6e"),
            hex("#246a49"), hex("#805800"), hex("#a52b45"), hex("#ffffff"),
            hex("#789087"), hex("#176d6e"), hex("#ffffff"), hex("#104e4f")
        )
    }
}
