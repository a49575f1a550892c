// Stand-ins for the platform's APK package parser, so the framework's own signature check of a downloaded
// update runs on this host: ShadowMappedApkData reads the APK's bytes where Android maps them, and
// ShadowRealSigningInfo lets the real SigningInfo report the signers the parser found. Applied to every
// Robolectric run through robolectric.properties.
package ru.calrabex.diary.stubs

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * The framework's APK signature check maps the file and wraps it in a JDK-internal buffer class,
 * which the JVM refuses outside Android; this reads the same bytes into a plain buffer instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMappedApkData {
    @RealObject
    private lateinit var real: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val buffer = ByteBuffer.allocate(size)
        val channel = FileInputStream(ReflectionHelpers.getField<FileDescriptor>(real, "mFd")).channel
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) Unit
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, buffer.flip())
    }
}

/** Replaces Robolectric's SigningInfo shadow, which hides the signers the framework's parser finds. */
@Implements(android.content.pm.SigningInfo::class)
class ShadowRealSigningInfo
