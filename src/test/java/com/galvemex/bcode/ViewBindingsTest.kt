/*
 * Checks under Robolectric that each generated view binding inflates its layout with the expected
 * root view type and child ids. It also checks that inflate with a parent and the attach flag
 * places the root under that parent, and that bind on a view lacking the required children throws
 * a NullPointerException naming the first absent id.
 */
package com.galvemex.bcode

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import org.robolectric.RuntimeEnvironment
import com.galvemex.bcode.databinding.ActivityMainBinding
import com.galvemex.bcode.databinding.AuthPopupLayoutBinding
import com.galvemex.bcode.databinding.DialogAuthWebviewBinding
import com.galvemex.bcode.databinding.DialogDownloadProgressBinding
import com.galvemex.bcode.databinding.DialogErrorsBinding
import com.galvemex.bcode.databinding.DialogUploadChooserBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ViewBindingsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The inflater is cloned into a ContextThemeWrapper over R.style.AppTheme, so every inflation
     * below resolves theme attributes against that theme rather than the bare application context.
     */
    private val inflater = LayoutInflater.from(context).cloneInContext(
        android.view.ContextThemeWrapper(context, R.style.AppTheme))

    @Test
    fun eachBindingInflatesItsLayout() {
        val main = ActivityMainBinding.inflate(inflater)
        assertTrue(main.root is RelativeLayout)
        assertEquals(R.id.webView, main.webView.id)
        assertEquals(R.id.webViewPopupContainer, main.webViewPopupContainer.id)
        assertEquals(R.id.splashScreenImage, main.splashScreenImage.id)

        val popup = AuthPopupLayoutBinding.inflate(inflater)
        assertTrue(popup.root is FrameLayout)
        assertEquals(R.id.scrim_view, popup.scrimView.id)

        // Only the root type is checked for the auth webview dialog, and the download and upload
        // dialogs are checked through one id each.
        assertTrue(DialogAuthWebviewBinding.inflate(inflater).root is LinearLayout)
        assertEquals(R.id.tvDownloadTitle, DialogDownloadProgressBinding.inflate(inflater).tvDownloadTitle.id)
        val errors = DialogErrorsBinding.inflate(inflater)
        assertTrue(errors.root is ScrollView)
        assertEquals(R.id.tvErrors, errors.tvErrors.id)
        assertEquals(R.id.btn_upload_folder, DialogUploadChooserBinding.inflate(inflater).btnUploadFolder.id)
    }

    @Test
    fun inflateAttachesToAGivenParent() {
        val parent = FrameLayout(context)
        // With attachToParent true, the root is added to the given FrameLayout, so its parent is
        // that same instance.
        val binding = DialogUploadChooserBinding.inflate(inflater, parent, true)
        assertSame(parent, binding.root.parent)
    }

    @Test
    fun bindNamesTheFirstMissingView() {
        // An empty LinearLayout has no children, so findChildViewById returns null for every id;
        // the expected message shows downloadProgressBar is the first view bind looks up.
        val view = LinearLayout(context)
        val error = runCatching { DialogDownloadProgressBinding.bind(view) }.exceptionOrNull()
        assertTrue(error is NullPointerException)
        assertEquals("Missing required view with ID: com.galvemex.bcode:id/downloadProgressBar", error!!.message)
    }
}
