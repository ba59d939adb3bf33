/*
 * Shares one document URI through the Android share sheet: it works out a MIME type, builds an
 * ACTION_SEND intent that grants read access to the URI, and starts a chooser from the app
 * context. shareDocumentUriByJs only forwards to it.
 */
package uts.sdk.modules.tordenixFileshare

import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.toLowerCase

fun shareDocumentUri(uriStr: String) {
  val uri = Uri.parse(uriStr)
  val context = UTSAndroid.appContext!!
  val contentResolver = context.contentResolver
  // The content resolver's type comes first. When it returns null, the type is guessed from the
  // URI's file extension, lowercased.
  var mime = contentResolver.getType(uri)
  if (mime == null) {
      val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
      if (extension != null) {
          mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase())
      }
  }

  val shareIntent = Intent(Intent.ACTION_SEND)
  shareIntent.setType(mime ?: "*/*")
  shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
  shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

  // 弹出系统分享面板，用户可以选择具体分享到哪个应用
  val chooser = Intent.createChooser(shareIntent, "选择一个应用分享")
  // NEW_TASK is needed because the chooser is started from the application context, not an
  // Activity.
  chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  context.startActivity(chooser) 
}

fun shareDocumentUriByJs(uriStr: String) {
  shareDocumentUri(uriStr)
}
