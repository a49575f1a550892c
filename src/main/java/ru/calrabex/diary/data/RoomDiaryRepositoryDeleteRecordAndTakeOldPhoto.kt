package ru.calrabex.diary.data

internal suspend fun RoomDiaryRepository.deleteRecordAndTakeOldPhoto(recordId: String): PhotoEntity? {
    val existing = dao.record(recordId)
    // Read before the delete; null if record or its photo is absent.
    val oldPhoto = existing?.photoId?.let { dao.photo(it) }
    dao.deleteRecord(recordId)
    return oldPhoto
}
