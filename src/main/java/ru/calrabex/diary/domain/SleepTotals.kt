/*
 * Sums sleep minutes after merging overlapping intervals, so shared time counts once; returns null
 * if there is no valid sleep or the sum overflows.
 */
package ru.calrabex.diary.domain

/**
 * Объединяет продолжительность с учётом перекрытий, чтобы один и тот же промежуток сна
 * не учитывался дважды.
 */
fun Iterable<DiaryRecord>.sleepTotalMinutes(): Long? =
    mapNotNull { record -> (record.payload as? EntryPayload.Sleep) }
        .filter { sleep -> sleep.endMillis > sleep.startMillis }
        .sortedBy(EntryPayload.Sleep::startMillis)
        .fold(mutableListOf<Pair<Long, Long>>()) { merged, sleep ->
            val previous = merged.lastOrNull()
            // Touching intervals merge too: 22:00–06:00 and 06:00–07:00 become 22:00–07:00.
            if (previous == null || sleep.startMillis > previous.second) {
                merged.add(sleep.startMillis to sleep.endMillis)
            } else {
                merged[merged.lastIndex] = previous.first to maxOf(previous.second, sleep.endMillis)
            }
            merged
        }.takeIf { it.isNotEmpty() }
        ?.let { intervals ->
            runCatching {
                // Overflow throws, which runCatching turns into null; division drops leftover
                // seconds.
                intervals.fold(0L) { total, (start, end) ->
                    Math.addExact(total, Math.subtractExact(end, start))
                } / 60_000L
            }.getOrNull()
        }
