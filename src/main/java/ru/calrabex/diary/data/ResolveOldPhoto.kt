package ru.calrabex.diary.data

import ru.calrabex.diary.domain.DayState
import ru.calrabex.diary.domain.DiaryRecord
import ru.calrabex.diary.domain.EntryPayload

private suspend fun RoomDiaryRepository.resolveOldPhoto(
    record: DiaryRecord,
    newEntity: RecordEntity
): PhotoEntity? {
    // Null when there was no prior record or the photo is unchanged, so a kept photo is never
    // returned.
    val oldPhotoId = dao.record(record.id)?.photoId?.takeIf { it != newEntity.photoId }
    val oldPhoto = oldPhotoId?.let { dao.photo(it) }
    // The day row must exist before the record is saved and before it is read below.
    dao.ensureDay(DayState(record.localDate).toEntity())
    val requiredNewPhotoId = newEntity.photoId
    if (requiredNewPhotoId != null) {
        requireNotNull(dao.photo(requiredNewPhotoId)) { "Фотография не зарегистрирована" }
    }
    dao.saveRecord(newEntity)
    // Logging a stool episode withdraws that day's no-stool confirmation.
    if (record.payload is EntryPayload.Stool) dao.saveDay(requireNotNull(dao.day(record.localDate)).copy(noStoolConfirmed = false))
    return oldPhoto
}
