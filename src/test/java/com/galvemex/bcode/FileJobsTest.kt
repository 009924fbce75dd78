/*
 * Tests the file-handling paths of MainActivity through the clients and JavaScript interfaces it
 * installs on its WebView: the file chooser for uploads, zipping a picked folder, downloads of
 * http, data and blob URLs, sharing, and the clipboard. Each test starts a fresh activity with
 * launchMain. It then plays the other side by hand: it calls the chrome client or the download
 * listener, answers permission prompts with answerPermissions, and answers started activities with
 * answer. It checks what the page got back through PageInput and the scripts recorded by
 * HostWebViewShadow. FolderDocumentsProvider stands in for the documents UI, so the folder upload
 * reads real files.
 */
package com.galvemex.bcode

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.MediaStore
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Serves a folder on disk under the documents contract, as Android's documents UI hands a picked
 * tree to the app; document ids are paths.
 */
class FolderDocumentsProvider : ContentProvider() {
    /**
     * Needs no setup; each call works straight from the path held in the document id.
     */
    override fun onCreate() = true
    /**
     * The document id is a filesystem path. A URI ending in "children" lists that directory's
     * entries, sorted so the rows come in a fixed order; any other URI gives a single row for the
     * document itself.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val file = File(DocumentsContract.getDocumentId(uri))
        // Values are added by column name, and MatrixCursor drops those whose column is not in the
        // projection, so callers get only the columns they asked for.
        return MatrixCursor(projection).apply {
            (if (uri.lastPathSegment == "children") file.listFiles()!!.sorted() else listOf(file)).forEach {
                // Only two kinds are reported: directories carry the documents-contract directory
                // type, and everything else is reported as plain text.
                newRow().add(Document.COLUMN_DOCUMENT_ID, it.path).add(Document.COLUMN_DISPLAY_NAME, it.name)
                    .add(Document.COLUMN_MIME_TYPE, if (it.isDirectory) Document.MIME_TYPE_DIR else "text/plain")
            }
        }
    }
    /**
     * The requested mode is ignored; every file is opened read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * The provider supports only reading, so type, insert, delete and update all answer with
     * nothing.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * Runs with HostWebViewShadow so each script injected into the page can be inspected, not only the
 * last.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebViewShadow::class])
class FileJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The permissions the app asks for together before it opens the chooser for an image input.
     */
    private val uploadPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)

    /** What the page passes when a file input is clicked. */
    private fun params(accept: String, mode: Int = FileChooserParams.MODE_OPEN) = object : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(accept.ifEmpty { "*/*" })
    }

    /**
     * Stands in for the page's file input callback. Each delivery is kept in order, and a null
     * entry means the page was told that nothing was chosen, so tests can check that exactly one
     * answer came back.
     */
    private class PageInput : ValueCallback<Array<Uri>> {
        val answers = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { answers += value?.toList() }
    }

    /**
     * Asserts the chrome client returned true, meaning the app took the request and will itself
     * answer the callback.
     */
    private fun MainActivity.chooseFiles(accept: String, mode: Int = FileChooserParams.MODE_OPEN) = PageInput().also {
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, it, params(accept, mode)))
    }

    private fun MainActivity.answer(resultCode: Int, data: Intent?) {
        // nextStartedActivityForResult removes the pending launch from the queue, so each call
        // answers one launch. Tests that only peek leave it in place for this.
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, resultCode, data)
        // Runs work that the result posts to the main thread before the test checks the page's
        // answer.
        idleMain()
    }

    /**
     * The object the app exposed to the page as "Android", cast so its methods can be called as
     * page script would call them.
     */
    private val MainActivity.android get() = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.JavaScriptInterface
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    @Test
    fun fileUploadReturnsThePickedFiles() {
        val activity = launchMain()
        val asked = activity.chooseFiles("image/*")
        // An image input first triggers a permission request, before any chooser starts.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(uploadPermissions.toSet(), request.requestedPermissions.toSet())
        activity.answerPermissions(granted = true)

        // peek leaves the chooser in the queue, so answer() can still deliver its result below.
        val chooser = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera writes to a FileProvider URI under the app's authority. The backing file in
        // external Pictures must already exist, named by the URI's last segment.
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.galvemex.bcode.fileprovider", photo.authority)
        val photoFile = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.lastPathSegment!!)
        assertTrue(photoFile.exists())
        val picked = Uri.parse("content://media/external/images/1")
        // A picked item comes back as the result's data URI and reaches the page unchanged as a
        // one-element list.
        activity.answer(Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(listOf(picked)), asked.answers)

        // With MODE_OPEN_MULTIPLE, the inner GET_CONTENT intent must carry EXTRA_ALLOW_MULTIPLE.
        val several = activity.chooseFiles("*/*", FileChooserParams.MODE_OPEN_MULTIPLE)
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult().intent
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // Several picks arrive as ClipData rather than data, and the page gets them in clip order.
        val clip = ClipData.newRawUri("", Uri.parse("content://a/1")).apply { addItem(ClipData.Item(Uri.parse("content://a/2"))) }
        activity.answer(Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf(listOf(Uri.parse("content://a/1"), Uri.parse("content://a/2"))), several.answers)

        val photographed = activity.chooseFiles("image/*")
        val shot = shadowOf(activity).peekNextStartedActivityForResult().intent
            .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        val shotFile = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        // RESULT_OK with no data is read as the camera having taken the shot. The page then gets a
        // file: URI of the photo file created for this chooser.
        activity.answer(Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(Uri.parse("file:" + shotFile.absolutePath))), photographed.answers)

        val cancelled = activity.chooseFiles("image/*")
        // Cancelling answers the page with null, which lets the input be used again.
        activity.answer(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), cancelled.answers)

        // The media permissions stay granted from the earlier answer, so after denying only the
        // camera the app asks for the camera alone.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val denied = activity.chooseFiles("image/*")
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Refusing the permission answers the page with null, without a chooser being opened.
        activity.answerPermissions(granted = false)
        assertEquals(listOf(null), denied.answers)
    }

    @Test
    fun folderUploadZipsThePickedTree() {
        val folder = File(app.cacheDir, "picked").apply { File(this, "sub").mkdirs() }
        File(folder, "a.txt").writeText("alpha")
        File(folder, "sub/b.txt").writeText("beta")
        val authority = "com.example.documents"
        // Registers the provider under the authority used in the tree URIs below, so the app's
        // documents queries reach it.
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(authority)
        // Granted up front, so picking a file shows the app's own choice dialog instead of a
        // permission prompt.
        shadowOf(app).grantPermissions(*uploadPermissions)
        val activity = launchMain()

        // An empty accept type shows a dialog offering files or a folder, instead of going
        // straight to the system chooser.
        val page = activity.chooseFiles("")
        val chooser = ShadowDialog.getLatestDialog()
        chooser.findViewById<TextView>(R.id.btn_upload_folder).performClick()
        val pick = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.action)
        // The tree's document id is the folder's path, which FolderDocumentsProvider reads back
        // directly.
        activity.answer(Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri(authority, folder.path)))
        // The folder is read and zipped off the main thread, so the test polls until the page has
        // its answer.
        assertTrue(waitFor { page.answers.isNotEmpty() })

        // The file input itself receives null; the folder reaches the page through the injected
        // script instead.
        assertEquals(listOf(null), page.answers)
        val script = activity.webView.host.scripts.last()
        // The injected script carries the full text of the bundled pako and jszip assets, so the
        // page needs no network access to unpack the zip.
        assertTrue(script.contains(activity.assets.open("pako.min.js").bufferedReader().readText()))
        assertTrue(script.contains(activity.assets.open("jszip.min.js").bufferedReader().readText()))
        // The zip travels as base64, passed as the single-quoted argument to base64ToUint8Array in
        // the script.
        val zip = Base64.decode(Regex("base64ToUint8Array\\('([^']+)'\\)").find(script)!!.groupValues[1], Base64.DEFAULT)
        val entries = mutableMapOf<String, String>()
        ZipInputStream(zip.inputStream()).use { z ->
            generateSequence { z.nextEntry }.forEach { entries[it.name] = z.readBytes().decodeToString() }
        }
        // Entry names are relative to the picked folder and use "/" between levels, for example
        // "sub/b.txt".
        assertEquals(mapOf("a.txt" to "alpha", "sub/b.txt" to "beta"), entries)

        val files = activity.chooseFiles("")
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_upload_files).performClick()
        // The files button falls through to the system chooser used for ordinary inputs.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        activity.answer(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), files.answers)

        val notAFolder = activity.chooseFiles("")
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.btn_upload_folder).performClick()
        // A plain file given as the tree root is refused: the page gets null and a toast reports
        // the error.
        activity.answer(Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri(authority, File(folder, "a.txt").path)))
        assertTrue(waitFor { notAFolder.answers.isNotEmpty() })
        assertEquals(listOf(null), notAFolder.answers)
        assertEquals("Error: La selección no es una carpeta válida.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadsAreSaved() {
        val activity = launchMain()
        val listener = shadowOf(activity.webView).downloadListener

        // An http download first asks for the notification permission, then queues exactly one
        // DownloadManager request titled with the Content-Disposition file name.
        listener.onDownloadStart("http://localhost:8765/files/r", "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.answerPermissions(granted = true)
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val queued = shadowOf(manager.getRequest(0))
        assertEquals("report.pdf", queued.title)
        assertEquals(Uri.parse("http://localhost:8765/files/r"), queued.uri)

        // A data URI is decoded and written straight to public Downloads. With an empty
        // Content-Disposition, the name is generated with an extension taken from text/plain.
        listener.onDownloadStart("data:text/plain;base64," + Base64.encodeToString("uno".toByteArray(), Base64.NO_WRAP), "agent", "", "text/plain", 3)
        assertEquals("uno", downloads.listFiles()!!.single { it.name.endsWith(".txt") }.readText())

        // A blob URL can only be read inside the page, so the app shows a progress dialog and
        // injects a fetch script. The quote in "it's.txt" is escaped as \' inside the script's
        // single-quoted string.
        listener.onDownloadStart("blob:http://localhost:8765/abc", "agent", "attachment; filename=\"it's.txt\"", "text/plain", 3)
        idleMain()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Descargando: it's.txt", dialog.findViewById<TextView>(R.id.tvDownloadTitle).text)
        val fetch = activity.webView.host.scripts.last()
        assertTrue(fetch.contains("fetch('blob:http://localhost:8765/abc')"))
        assertTrue(fetch.contains("Android.onBlobConverted(reader.result, 'it\\'s.txt')"))

        // Calls back as the injected script would on success. The dialog closes and the bytes are
        // saved under the given name.
        activity.android.onBlobConverted("data:text/plain;base64," + Base64.encodeToString("dos".toByteArray(), Base64.NO_WRAP), "it's.txt")
        idleMain()
        assertFalse(dialog.isShowing)
        assertEquals("dos", File(downloads, "it's.txt").readText())

        listener.onDownloadStart("blob:http://localhost:8765/def", "agent", "", "text/plain", 3)
        idleMain()
        // The page's error callback also closes the dialog and reports the failure in a toast.
        activity.android.onBlobError("TypeError: Failed to fetch")
        idleMain()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fallo en la descarga: "))
    }

    @Test
    fun shareOpensAChooser() {
        val activity = launchMain()
        // While a page from another site is current, share and shareFile do nothing: no chooser
        // starts and no file is written to the share cache.
        activity.startPage("https://example.com/")
        activity.android.share("T", "t", "https://example.com/")
        activity.android.shareFile(Base64.encodeToString("x".toByteArray(), Base64.NO_WRAP), "x.txt", "text/plain", "T", "t")
        idleMain()
        assertNull("other sites' pages can't share", shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER })
        assertFalse(File(activity.cacheDir, "share_cache/x.txt").exists())

        activity.startPage("http://localhost:8765/")
        // On a backend page, share starts a chooser around an ACTION_SEND text intent.
        activity.android.share("Título", "Mira esto", "http://localhost:8765/p")
        idleMain()
        val text = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, text.action)
        // The body and the link are joined with a blank line between them.
        assertEquals("Mira esto\n\nhttp://localhost:8765/p", text.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Título", text.getStringExtra(Intent.EXTRA_SUBJECT))

        // Path parts in the name are dropped, so "../../notes.txt" becomes "notes.txt" inside
        // share_cache. The file is exposed through the FileProvider with a read grant.
        activity.android.shareFile(Base64.encodeToString("tres".toByteArray(), Base64.NO_WRAP), "../../notes.txt", "text/plain", "T", "t")
        idleMain()
        val file = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("tres", File(activity.cacheDir, "share_cache/notes.txt").readText())
        assertEquals(Uri.parse("content://com.galvemex.bcode.fileprovider/share_cache/notes.txt"),
            file.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals("text/plain", file.type)
        assertTrue(file.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun clipboardCopiesAndReads() {
        val activity = launchMain()
        val clipboard = shadowOf(activity.webView).getJavascriptInterface("Clipboard") as MainActivity.ClipboardInterface
        // An empty clipboard reads as the empty string, not null.
        assertEquals("", clipboard.getClipboardText())
        clipboard.copyToClipboard("copiado")
        assertEquals("copiado", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // Reading is allowed only while a backend page is current. Copying needed no page at all.
        activity.startPage("http://localhost:8765/")
        assertEquals("copiado", clipboard.getClipboardText())
        activity.startPage("https://example.com/")
        assertEquals("other sites' pages can't read it", "", clipboard.getClipboardText())
    }
}
