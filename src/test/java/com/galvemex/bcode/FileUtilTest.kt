/*
 * Checks FileUtil's pure helpers: decoding base64 and percent-encoded data URIs and the file names
 * derived for them, extensions from MIME types, file names from Content-Disposition, and creating
 * a camera image file in external Pictures.
 */
package com.galvemex.bcode

import android.os.Environment
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileUtilTest {

    @Test
    fun decodeDataUriNamesAndDecodesThePayload() {
        val bytes = byteArrayOf(1, 2, 3, 4)
        val uri = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)

        val derived = FileUtil.decodeDataUri(uri)
        assertArrayEquals(bytes, derived.data)
        // With no name given, one is made from "bcode_", digits and the extension for the MIME
        // type.
        assertTrue(derived.fileName, Regex("bcode_\\d+\\.png").matches(derived.fileName))

        // A "+" in the given name is decoded as a space, and since the name has no dot, ".png"
        // from the MIME type is appended.
        assertEquals("my file.png", FileUtil.decodeDataUri(uri, "my+file").fileName)
        // "%2B" decodes to a literal "+", and the existing ".txt" is kept without another
        // extension being added.
        assertEquals("a+b.txt", FileUtil.decodeDataUri(uri, "a%2Bb.txt").fileName)
        // A name that already holds a dot is kept as it is, even when the text after the dot is
        // not a real extension.
        assertEquals("v1.2 notes", FileUtil.decodeDataUri(uri, "v1.2 notes").fileName)
    }

    @Test
    fun decodeDataUriReadsAPlainTextPayload() {
        // A payload without ";base64" is percent-decoded as UTF-8, and here "+" stays a "+",
        // unlike in the name argument.
        val plain = FileUtil.decodeDataUri("data:text/plain;charset=utf-8,Hola%20a+b%2C%20y%C3%A1")
        assertEquals("Hola a+b, yá", String(plain.data))
        assertTrue(plain.fileName, plain.fileName.endsWith(".txt"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun decodeDataUriRejectsABadPayload() {
        // One base64 character cannot form a byte, so Android's decoder throws
        // IllegalArgumentException.
        FileUtil.decodeDataUri("data:text/plain;base64,A")
    }

    @Test
    fun extensionFallsBackToBin() {
        assertEquals("png", FileUtil.getExtensionFromMimeType("image/png"))
        assertEquals("bin", FileUtil.getExtensionFromMimeType(null))
    }

    @Test
    fun fileNameFromContentDisposition() {
        assertEquals("a b.pdf", FileUtil.getFileNameFromContentDisposition("attachment; filename=\"a b.pdf\""))
        // For the filename* form, the value after the charset prefix is returned still
        // percent-encoded.
        assertEquals("r%C3%A9sum%C3%A9.pdf",
            FileUtil.getFileNameFromContentDisposition("attachment; filename*=UTF-8''r%C3%A9sum%C3%A9.pdf"))
        // A header without any filename parameter, or no header at all, gives null.
        assertNull(FileUtil.getFileNameFromContentDisposition("attachment"))
        assertNull(FileUtil.getFileNameFromContentDisposition(null))
    }

    @Test
    fun createImageFileMakesAJpegInExternalPictures() {
        val context = RuntimeEnvironment.getApplication()
        val file = FileUtil.createImageFile(context)
        assertTrue(file.exists())
        assertEquals(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), file.parentFile)
        assertTrue(file.name, Regex("JPEG_\\d{8}_\\d{6}_.*\\.jpg").matches(file.name))
    }
}
