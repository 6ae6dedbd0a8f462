/*
 * Opens a local file in another app through a chooser. The file name's extension is looked up in a
 * lowercase extension-to-MIME table, and a view intent with a file URI and that type becomes the
 * chooser. Every activity that answers an edit intent for the same URI and type is added as an
 * extra labeled entry. Both the package manager and the final start go through myApp, which must
 * be non-null or the !! throws.
 */
package com.pelritro.wrapper

import android.content.ComponentName
import android.content.Intent
import android.content.pm.LabeledIntent
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan

import java.io.File

object fileUtils {
    /**
     * Keys are lowercase extensions without the dot; lookups lowercase the name first, so "PDF"
     * matches "pdf".
     */
    val extension2Mime = HashMap<String, String>().apply {
        put("pdf", "application/pdf")
        put("txt", "text/plain")
        put("svg", "image/svg+xml")
        put("htm", "text/html")
        put("html", "text/html")
        put("jpg", "image/jpeg")
        put("jpeg", "image/jpeg")
        put("gif", "image/gif")
        put("bmp", "image/bmp")
        put("tif", "image/tif")
        put("tiff", "image/tif")
        put("wav", "audio/x-wav")
        put("swf", "application/x-shockwave-flash")
        put("zip", "application/zip")
        put("xml", "application/xml")
        put("css", "text/css")
        put("js", "text/javascript")
        put("doc", "application/msword")
        put("dot", "application/msword")
        put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
        put("dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template")
        put("xls", "application/vnd.ms-excel")
        put("xlt", "application/vnd.ms-excel")
        put("xla", "application/vnd.ms-excel")
        put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
        put("ppt", "application/vnd.ms-powerpoint")
        put("pps", "application/vnd.ms-powerpoint")
        put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation")
        put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow")
        put("mdb", "application/vnd.ms-access")
        put("au", "audio/basic")
        put("gz", "application/x-gzip")
        put("jar", "application/java-archive")
        put("csv", "text/csv")
    }

    fun openFile(file: File) {
        // Following is the way to open a file through a suitable app or
        // let the user to select from a number of applications
        val pm = myApp!!.packageManager
        val viewIntent = Intent(Intent.ACTION_VIEW)
        val editIntent = Intent(Intent.ACTION_EDIT)
        val fileURI = Uri.fromFile(file)
        val mimeType: String = getMimeTypeViaFileName(file.name)
        viewIntent.setDataAndType(fileURI, mimeType)
        editIntent.setDataAndType(fileURI, mimeType)
        // The chooser lists view handlers. FLAG_ACTIVITY_NEW_TASK is required by Android when an
        // activity is started from a context that is not an Activity.
        val targetIntent = Intent.createChooser(viewIntent, "Open in...")
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The span colors the whole suffix cyan, so edit entries stand apart from the plain view
        // entries.
        val editExplain = SpannableString(" (for editing)")
        editExplain.setSpan(
                ForegroundColorSpan(Color.CYAN),
                0, editExplain.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Each matching edit activity becomes an explicit intent to its package and class, labeled
        // with the app label plus the suffix. If none match, the array is empty and only viewers
        // appear.
        val activities = pm.queryIntentActivities(editIntent, 0)
        val intentArray = arrayOfNulls<Intent>(activities.size)
        for (n in activities.indices) {
            val info = activities[n]
            val pack = info.activityInfo.packageName
            val intent = Intent()
            intent.component = ComponentName(pack, info.activityInfo.name)
            intent.action = Intent.ACTION_EDIT
            intent.setDataAndType(fileURI, mimeType)
            val titleCharSeq = TextUtils.concat(info.loadLabel(pm), editExplain)
            intentArray[n] = LabeledIntent(intent, pack, titleCharSeq, info.icon)
        }

        // EXTRA_INITIAL_INTENTS shows these entries alongside the view handlers in the chooser.
        targetIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
        myApp!!.startActivity(targetIntent)
    }

    /**
     * Takes the text after the last dot, so "report.Final.DOCX" looks up "docx". With no dot the
     * whole name is used, so "README" looks up "readme". Unknown extensions return "application".
     */
    private fun getMimeTypeViaFileName(filename: String): String {
        var extension: String = filename
        val lastDot = filename.lastIndexOf(".")
        if (lastDot >= 0) {
            extension = filename.substring(lastDot + 1)
        }
        val extensionLower = extension.toLowerCase()
        return extension2Mime[extensionLower] ?: "application"
    }
}
