package ru.calrabex.diary.ui.food

/**
 * Turns a list index into the item's content type; an out-of-range index throws.
 */
private class SavedMealContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
