/*
 * Breaks text into display lines that fit a given width, using the caller's `fit` function to
 * count how many characters from `start` to `end` fit. Tabs become four spaces and control
 * characters other than newlines are dropped. Each hard line is then wrapped on its own, and empty
 * hard lines are kept as blank lines.
 */
package ru.calrabex.diary.export

fun reportTextLines(
    text: String,
    width: Float,
    fit: (String, Int, Int, Float) -> Int,
): Sequence<String> = sequence {
    val normalized = text
        .replace("\t", "    ")
        .filter { it == '\n' || !it.isISOControl() }
    normalized.split('\n').forEach { rawLine ->
        if (rawLine.isEmpty()) {
            yield("")
            return@forEach
        }

        var start = 0
        while (start < rawLine.length) {
            val count = fit(rawLine, start, rawLine.length, width)
            // Forcing a count of at least 1 makes the loop advance even when `fit` returns zero or
            // less.
            var end = (start + count.coerceAtLeast(1)).coerceAtMost(rawLine.length)
            // Do not split a surrogate pair across lines.
            if (end < rawLine.length && rawLine[end - 1].isHighSurrogate()) {
                end -= 1
            }
            // Moving back off a high surrogate can leave `end` at `start`, so one whole code point
            // is taken instead.
            if (end == start) end = start + Character.charCount(rawLine.codePointAt(start))
            // Prefer breaking after the last space that fits.
            if (end < rawLine.length) {
                val space = rawLine.lastIndexOf(' ', end - 1)
                // The space stays at the end of the line. For example, with "ab cd" and a fit of
                // 4, the space at 2 gives "ab " then "cd".
                if (space > start) end = space + 1
            }
            yield(rawLine.substring(start, end))
            start = end
        }
    }
}
