/*
 * Helpers for files: creating a temporary JPEG in the app's external pictures directory, turning a
 * data URI into a file name plus bytes, and pulling a file name out of a Content-Disposition
 * header. decodeDataUri relies on getExtensionFromMimeType whenever it needs to add an extension.
 */
package com.galvemex.bcode

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Base64
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FileUtil {

    @Throws(IOException::class)
    fun createImageFile(context: Context): File {
        // This timestamp only has seconds. createTempFile adds its own unique digits before
        // ".jpg", so two calls within the same second still get distinct files.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // getExternalFilesDir returns null when shared storage is unavailable, and the !! turns
        // that into an exception.
        val storageDir: File = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir)
    }

    /**
     * Result of decodeDataUri: the name to save under and the decoded bytes.
     */
    data class FileInfo(val fileName: String, val data: ByteArray)

    @Throws(UnsupportedEncodingException::class)
    fun decodeDataUri(dataUri: String, suggestedFileName: String? = null): FileInfo {
        /**
         * For "data:image/png;base64,iVBOR...", the payload is everything after the first comma,
         * the header is "data:image/png;base64", and mimeType becomes "image/png".
         */
        val payload = dataUri.substringAfter(',')
        val header = dataUri.substringBefore(',')
        val mimeType = header.substringAfter(':').substringBefore(';')
        val extension = getExtensionFromMimeType(mimeType)

        /**
         * A blank suggestion gives "bcode_<millis>.png" for a PNG. Otherwise the suggestion is
         * URL-decoded, so "my%20report+v2" becomes "my report v2".
         */
        val fileName = if (suggestedFileName.isNullOrBlank()) {
            "bcode_${System.currentTimeMillis()}.$extension"
        } else {
            val decodedName = URLDecoder.decode(suggestedFileName.replace("+", " "), "UTF-8")
            // An extension is added only when the name has no dot: "report" becomes "report.png",
            // while "report.pdf" is kept as is.
            if (decodedName.contains('.')) decodedName else "$decodedName.$extension"
        }

        // Without ";base64" the payload is percent-encoded text
        val data = if (header.endsWith(";base64", ignoreCase = true)) Base64.decode(payload, Base64.DEFAULT)
        else Uri.decode(payload).toByteArray()
        return FileInfo(fileName, data)
    }

    // Returns the extension without a leading dot, like MimeTypeMap does
    fun getExtensionFromMimeType(mimeType: String?): String =
        MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"

    /**
     * Matches "filename=" or "filename*=", with an optional "UTF-8''" prefix, and takes the text
     * up to the next semicolon with double quotes stripped. For example, 'attachment;
     * filename="doc.pdf"' gives "doc.pdf". Returns null for null or empty input or when nothing
     * matches.
     */
    fun getFileNameFromContentDisposition(contentDisposition: String?): String? {
        if (contentDisposition.isNullOrEmpty()) return null
        val filenameMatch =
            Regex("filename\\*?=(?:UTF-8'')?([^;]+)", RegexOption.IGNORE_CASE).find(contentDisposition)
        return filenameMatch?.groupValues?.get(1)?.replace("\"", "")
    }
}
