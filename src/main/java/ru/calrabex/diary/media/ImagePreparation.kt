package ru.calrabex.diary.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.max
import kotlin.math.roundToInt

/** A JPEG ready to send, with the SHA-256 of its bytes. */
class PreparedImage(val bytes: ByteArray, val sha256: String)

object ImagePreparation {
    /** 5 MiB, the most a prepared JPEG may hold. */
    private const val MAX_BYTES = 5 * 1024 * 1024

    /** Decodes [file] with its longer side scaled down to at most [maxPx]; throws if it is no image. */
    fun bitmap(file: File, maxPx: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Файл не является изображением" }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPx) sample *= 2
        val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("Не удалось открыть снимок")
        val scale = maxPx.toFloat() / max(decoded.width, decoded.height)
        if (scale >= 1f) return decoded
        return Bitmap.createScaledBitmap(decoded, (decoded.width * scale).roundToInt().coerceAtLeast(1), (decoded.height * scale).roundToInt().coerceAtLeast(1), true)
            .also { if (it !== decoded) decoded.recycle() }
    }

    /** Re-encodes [file] as a JPEG of at most 1600 px and 5 MiB, lowering the quality until it fits. */
    fun prepare(file: File): PreparedImage {
        val bitmap = bitmap(file, 1600)
        try {
            var quality = 90
            while (true) {
                val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()
                if (bytes.size <= MAX_BYTES) return PreparedImage(bytes, PhotoStore.sha256(bytes))
                require(quality > 30) { "Снимок слишком большой" }
                quality -= 20
            }
        } finally {
            bitmap.recycle()
        }
    }
}
