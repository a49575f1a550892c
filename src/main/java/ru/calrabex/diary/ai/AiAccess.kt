package ru.calrabex.diary.ai

/** Параметры доступа к ИИ. */
class AiAccess(
    val mode: AiMode,
    val modelId: String?,
    /** Общее подключение устройства. */
    val shared: DeviceConnection? = null,
    /** Личный ключ, если подключение не общее. */
    val personalKey: String? = null,
) {
    /**
     * Equality covers all four fields, the key included, even though toString leaves it out.
     */
    override fun equals(other: Any?): Boolean =
        other is AiAccess &&
            mode == other.mode &&
            modelId == other.modelId &&
            shared == other.shared &&
            personalKey == other.personalKey

    /**
     * Hashes the same fields equals compares, so equal objects hash alike.
     */
    override fun hashCode(): Int = listOf(mode, modelId, shared, personalKey).hashCode()

    // Ключ и подключение в строку не попадают.
    override fun toString(): String = "AiAccess(mode=$mode, modelId=$modelId)"
}
