/*
 * Builds short, single-line labels for an Android device from raw manufacturer, model and release
 * values. Each input passes through the shared cleaner, and each result falls back to a generic
 * text when the value is blank or "unknown".
 */
package com.telvavex.android

object DeviceLabelPolicy {
    /**
     * Null becomes empty. Control characters and whitespace runs collapse to single spaces, then
     * the text is trimmed and cut to the limit.
     */
    private fun clean(value: String?, limit: Int): String = value.orEmpty()
        .replace(Regex("[\\p{Cntrl}]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(limit)

    fun modelName(manufacturer: String?, model: String?): String {
        val maker = clean(manufacturer, 32).takeUnless { it.equals("unknown", true) }.orEmpty()
        val product = clean(model, 72).takeUnless { it.equals("unknown", true) }.orEmpty()
        val name = when {
            product.isBlank() -> maker.takeIf { it.isNotBlank() }
                ?.replaceFirstChar { it.titlecase() }
                ?.plus(" Android device")
                ?: "Android device"
            // A model that already begins with the maker is not prefixed again, so "Google" with
            // "google Pixel" yields "google Pixel", while "samsung" with "SM-G991B" yields
            // "Samsung SM-G991B".
            maker.isBlank() || product.startsWith(maker, ignoreCase = true) -> product
            else -> "${maker.replaceFirstChar { it.titlecase() }} $product"
        }
        return name.take(100)
    }

    fun operatingSystem(release: String?): String =
        clean(release, 16).takeIf { it.isNotBlank() && !it.equals("unknown", true) }
            ?.let { "Android $it" } ?: "Android"

    /**
     * The two parts are joined with " · ", and the joined text is capped at 120 characters.
     */
    fun enrollmentName(manufacturer: String?, model: String?, release: String?): String =
        "${modelName(manufacturer, model)} · ${operatingSystem(release)}".take(120)
}
