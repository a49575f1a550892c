package ru.calrabex.diary.ui.food

/**
 * Gives every item a null content type, so all items share one type.
 */
private object SavedMealDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
