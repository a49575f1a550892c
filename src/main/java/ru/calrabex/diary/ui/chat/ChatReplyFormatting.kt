/*
 * Turns raw reply text into an AnnotatedString, one line at a time, keeping the line breaks.
 * formatChatReply carries an open code fence across lines and chooses fenced, indented, heading,
 * bullet or plain handling for each line. Lines that are not code go through appendInline, which
 * cuts out backtick spans and passes the remaining text to appendStrong for bold runs. Code keeps
 * its markers, while headings, bullets and bold drop theirs.
 */
package ru.calrabex.diary.ui.chat

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.em

/**
 * Converts a small Markdown subset (code fences, indented code, headings, bullets, inline code and
 * bold) into styled text.
 */
fun formatChatReply(raw: String): AnnotatedString = buildAnnotatedString {
    // Holds the opening fence character and its run length while inside a fence; null means
    // outside any fence.
    var fence: Char? = null
    var fenceRun = 0
    raw.split('\n').forEachIndexed { index, source ->
        if (index > 0) append('\n')
        val fenceMatch = FENCE.matchEntire(source)
        when {
            fence != null -> {
                withStyle(CodeStyle) { append(source) }
                // Closes only on the same character with an equal or longer run and a blank tail,
                // so after a four-backtick opener a three-backtick line stays code.
                if (
                    fenceMatch != null &&
                    fenceMatch.groupValues[1].first() == fence &&
                    fenceMatch.groupValues[1].length >= fenceRun &&
                    fenceMatch.groupValues[2].isBlank()
                ) {
                    fence = null
                    fenceRun = 0
                }
            }
            fenceMatch != null -> {
                fence = fenceMatch.groupValues[1].first()
                fenceRun = fenceMatch.groupValues[1].length
                withStyle(CodeStyle) { append(source) }
            }
            source.startsWith("    ") || source.startsWith('\t') ->
                withStyle(CodeStyle) { append(source) }
            else -> {
                val heading = HEADING.matchEntire(source)
                // RULE is checked first so that a line like "- - -" is not read as a bullet with
                // the text "- -".
                val bullet = if (RULE.matches(source)) null else BULLET.matchEntire(source)
                when {
                    heading != null -> withStyle(
                        SpanStyle(fontWeight = FontWeight.SemiBold, fontSize = 1.08.em),
                    ) { appendInline(heading.groupValues[1]) }
                    bullet != null -> {
                        // Keeps up to three leading spaces as the indent before the bullet glyph.
                        append(bullet.groupValues[1])
                        append("• ")
                        appendInline(bullet.groupValues[2])
                    }
                    else -> appendInline(source)
                }
            }
        }
    }
}

private fun AnnotatedString.Builder.appendInline(line: String) {
    var position = 0
    while (position < line.length) {
        val open = line.indexOf('`', position)
        if (open < 0) {
            appendStrong(line.substring(position))
            return
        }
        appendStrong(line.substring(position, open))
        var run = open + 1
        while (run < line.length && line[run] == '`') run += 1
        val delimiter = line.substring(open, run)
        // For ``a`b`` the span closes at index 5, so the lone inner backtick stays inside the
        // code.
        val close = line.indexOf(delimiter, run)
        if (close < 0) {
            // An unclosed span is appended raw, without bold handling.
            append(line.substring(open))
            return
        }
        withStyle(CodeStyle) {
            append(line.substring(open, close + delimiter.length))
        }
        position = close + delimiter.length
    }
}

private fun AnnotatedString.Builder.appendStrong(text: String) {
    var position = 0
    STRONG.findAll(text).forEach { match ->
        append(text.substring(position, match.range.first))
        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(match.groupValues[1]) }
        position = match.range.last + 1
    }
    append(text.substring(position))
}

private val HEADING = Regex("^ {0,3}#{1,6}[ \\t]+(?=\\S)(.*)$")
private val BULLET = Regex("^( {0,3})[-+*][ \\t]+(?=\\S)(.*)$")
private val RULE = Regex("^ {0,3}([-*+])(?:[ \\t]*\\1){2,}[ \\t]*$")
private val FENCE = Regex("^ {0,3}(`{3,}|~{3,})(.*)$")
/**
 * "**a**" bolds "a", while "** a**", "\**a**" and "***a***" stay plain.
 */
private val STRONG = Regex("(?<![\\\\*])\\*\\*(?![\\s*])([^*\\s](?:[^*]*?[^*\\s])?)(?<!\\\\)\\*\\*(?!\\*)")
private val CodeStyle = SpanStyle(fontFamily = FontFamily.Monospace)
