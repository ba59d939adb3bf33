package uts.sdk.modules.tordenixFileshare

import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import io.dcloud.uts.startHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileshareTest {
    @Before
    fun setUp() {
        startHost()
        // Robolectric's MimeTypeMap knows no extensions until told, so this mapping is the only
        // source of application/pdf in these tests.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
    }

    private fun sharedIntent(): Intent {
        // nextStartedActivity removes the next intent passed to startActivity, so each call uses
        // one up; if nothing was started it gives null and the next line fails.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the real share intent under EXTRA_INTENT; this two-argument
        // getParcelableExtra needs API 33 or later.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun sharesADocumentThroughTheChooser() {
        // The extension is upper case but the mapping from setUp is lower case, so this passes
        // only if the lookup ignores case.
        shareDocumentUriByJs("content://com.tordenix.ai.files/docs/Report.PDF")

        val send = sharedIntent()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        assertEquals(Uri.parse("content://com.tordenix.ai.files/docs/Report.PDF"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // Masking keeps only the read-grant bit, so other flags on the intent don't affect the
        // result.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun unknownExtensionIsSharedAsAnyType() {
        shareDocumentUriByJs("content://com.tordenix.ai.files/docs/data.zzq")
        // zzq has no mapping, so the test expects the wildcard type.
        assertEquals("*/*", sharedIntent().type)
    }
}
