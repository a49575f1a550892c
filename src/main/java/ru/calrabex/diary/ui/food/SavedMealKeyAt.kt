package ru.calrabex.diary.ui.food

/**
 * Turns a list index into the caller's key for the item there; an out-of-range index throws.
 */
private class SavedMealKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
