/*
 * Holds HTTP helpers that move data between the app and a server. A plain GET delivers the status
 * and UTF-8 body to callbacks, and the work is moved off the main thread when needed. Downloads
 * and uploads always run in the background. They send webViewClient.sessionCookie as the DTSESS
 * cookie and report progress with toasts. A download first checks the write-storage permission; if
 * it is missing, the permission is requested and the download is skipped, so the user has to start
 * it again after granting.
 */
package com.pelritro.wrapper

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.jetbrains.anko.doAsync

object httpHelper {

    /**
     * The callbacks never run on the main thread: a call from the main thread is handed to
     * doAsync, and any other thread runs the fetch inline on itself.
     */
    fun fetchURLSimple(url:String, onFetch: ((responseCode: Int, data: String) -> Unit ), onNotFetch: (() -> Unit )) {

        // We're on the main thread... Deal accordingly!

        if (Looper.myLooper() == Looper.getMainLooper()) {
            doAsync {
                _fetchURLSimple(url, onFetch, onNotFetch)
            }
        } else {
            _fetchURLSimple(url, onFetch, onNotFetch)
        }

    }


    /**
     * Reads the whole body into memory as UTF-8. Reading the input stream of an HttpURLConnection
     * throws for status 400 and above, so those responses reach onNotFetch rather than onFetch. An
     * exception thrown inside onFetch is also caught and then triggers onNotFetch.
     */
    fun _fetchURLSimple(url:String, onFetch: ((responseCode: Int, data: String) -> Unit ), onNotFetch: (() -> Unit )) {

        val connection = URL(url).openConnection() as HttpURLConnection

        try {

            val data: String = BufferedInputStream(connection.inputStream).readBytes().toString(Charsets.UTF_8)
            onFetch.invoke(connection.responseCode, data)

        } catch (e: Exception) {
            log("ERROR " + e + " while FETCHING  " + url )
            e.printStackTrace()

            onNotFetch.invoke()

        } finally {
            connection.disconnect()
        }

    }

    /**
     * Always returns true, even when the permission is missing and nothing is downloaded. The
     * transfer runs asynchronously, so the return value says nothing about whether it succeeded.
     */
    fun downloadToFileAndOpen(url:String) : Boolean {

        if (!checkAndRequestExternalStoragePermission("Required to save downloaded files",
                    "Thanks! Please try downloading the file again now")) {
            return true
        }

        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

        // The first lambda handles exceptions thrown outside the inner try, so the user sees the
        // same message for those failures.
        doAsync({ toast("Error downloading, maybe your network is down?") }) {

            toast("Downloading...")

            // Throws if serverURL or myApp is null; the error is told as for a failed fetch.
            var fullUrl = ensureNoSlash(appStateMachine.serverURL!!) + url
            log("FULLURL: " + fullUrl)
            // Takes the text after the last '/', so "files/a/report.pdf" gives "report.pdf"; with
            // no '/' at all, lastIndexOf gives -1 and the whole url is used.
            var fileName = url.substring(url.lastIndexOf('/')+1)


            val myAppDir = File(downloads,myApp!!.prodName)
            // A failure to create the folder is only logged; the next line then saves straight
            // into Downloads.
            if (!myAppDir.exists() && !myAppDir.mkdirs()) {
                log("Could not create dir " + myAppDir.absolutePath)
            }

            val dir = if (myAppDir.exists() && myAppDir.isDirectory) myAppDir else downloads
            val fileToSave = File(dir, fileName)

            val connection = URL(fullUrl).openConnection() as HttpURLConnection

            try {

                connection.useCaches = true

                connection.setRequestProperty("Cookie", "DTSESS=" + webViewClient.sessionCookie)


                // Reading responseCode sends the request and waits for the status line.
                val responseCode = connection.responseCode

                // Integer division keeps the whole 2xx range: 204/100 is 2, while 304/100 is 3 and
                // goes to the else branch.
                if (responseCode / 100 == 2) {


                    val inputStream = connection.inputStream
                    val bytes: ByteArray = BufferedInputStream(inputStream).readBytes()

                    log("DOWNLOADED " + bytes.size + " bytes and will save to " + fileToSave.absolutePath)

                    // Overwrites any existing file with the same name; use closes the stream even
                    // if the write fails.
                    FileOutputStream(fileToSave).use { it.write(bytes) }

                    log("Saved to " + fileToSave.absolutePath + " and opening...")


                    // The file is opened only after it has been fully written.
                    fileUtils.openFile(fileToSave)

                } else {
                    log("Ooops... received status code " + responseCode)
                    toast("Server didn't serve the file...")

                }


            } catch (e: Exception) {

                toast("Error downloading, maybe your network is down?")
                log("ERROR FETCHING e = " + e)
            } finally {
                log("fetch3")
                connection.disconnect()
            }

        }

        return true
    }


    /**
     * Identifies this permission request when Android returns the result to the activity.
     */
    val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 12345

    /**
     * Stays null until a check finds the permission missing; it then holds that call's msgOnGrant.
     */
    var REQGRANT_MSG_EXTERNAL_STORAGE: String? = null

    /**
     * Returns true only when the permission is already granted. Otherwise it asks for it and
     * returns false at once without waiting for the user. If WrapperActivity.shared is null, no
     * request is made, but the result is still false.
     */
    fun checkAndRequestExternalStoragePermission(msg: String,
                                                 msgOnGrant: String) : Boolean {

        if (ContextCompat.checkSelfPermission(myApp!!.applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            REQGRANT_MSG_EXTERNAL_STORAGE = msgOnGrant
            toast("Need permission to save files and images to Downloads folder")

            WrapperActivity.shared?.let { act ->

                log("LocationHelper: startTracking B")

                // If this is true, the explanation dialog is shown first and the request is made
                // only after "I Understand" is tapped.
                if (ActivityCompat.shouldShowRequestPermissionRationale(act,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ) {

                    AlertDialog.Builder(act)
                            .setTitle("Permission Required")
                            .setMessage(msg)
                            .setPositiveButton("I Understand") { dialog, which ->
                                ActivityCompat.requestPermissions(act,
                                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)

                            }
                            .create().show()

                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.

                } else {

                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(act,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
                }
            }

            return false

        }

        return true
    }




    /**
     * Sends the file as a single multipart part named "uploadFile" on a background thread.
     * onFailure receives the exception text, whether it is thrown inside the try or, through the
     * doAsync handler, before it.
     */
    fun uploadFileToServer(
        file: File,
        url: String,
        onUpload: ((responseCode: Int, data: String) -> Unit ),
        onFailure: ( (failureCode: String) -> Unit )) {

        doAsync({ onFailure.invoke(it.toString()) }) {

            toast("Uploading...")
            log("URL <" + url + ">")
            log("FileName: <" + file.name + ">")

            val connection = URL(url).openConnection() as HttpURLConnection



            val boundary = "qwqwqwqwqw273232u"

            try {

                    connection.useCaches = false
                    connection.doOutput = true
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("Connection", "Keep-Alive")
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    connection.setRequestProperty("Cookie", "DTSESS=" + webViewClient.sessionCookie)


                    connection.setRequestProperty(
                        "Content-Type",
                        "multipart/form-data; boundary=" + boundary
                    )


                // Start content wrapper
                val request = connection.outputStream

                var fileName: String = file.name

                // The body is an opening delimiter line, the part headers, a blank line, the raw
                // file bytes, a CRLF, and then the closing delimiter ending in "--".
                request.write(("--" + boundary + "\r\n").toByteArray())
                request.write(
                    ("Content-Disposition: form-data; name=\"uploadFile\"; filename=\"" + fileName + "\"" + "\r\n").toByteArray()
                )
                // "image" is sent as the part type whatever the file actually contains.
                request.write(
                    ("Content-Type: " + "image" + "\r\n\r\n").toByteArray()
                )
                // The whole file is read into memory; use closes the input stream afterwards.
                request.write(FileInputStream(file).use { it.readBytes() })
                request.write("\r\n".toByteArray())

                // End content wrapper
                request.write(("--" + boundary + "--" + "\r\n").toByteArray())
                request.flush()


                // The body is sent here. A status of 400 or higher makes the next inputStream read
                // throw, which leads to onFailure instead of onUpload.
                val responseCode = connection.responseCode

                val stream = BufferedInputStream(connection.inputStream)
                val contentBytes = stream.readBytes()


                val contentString = contentBytes.toString(Charsets.UTF_8)

                // If onUpload throws, the catch below also calls onFailure after it.
                onUpload.invoke(responseCode, contentString)


            } catch (e: Exception) {
                log("ERROR FETCHING e = " + e)
                e.printStackTrace()
                onFailure.invoke(e.toString())

            } finally {
                connection.disconnect()
            }

        }

    }

}
