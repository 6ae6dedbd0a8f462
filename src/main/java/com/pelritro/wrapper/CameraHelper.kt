/*
 * Takes a photo when the web page asks for one, uploads it, and reports the result back to the
 * page. handleWebkitMsgCameraPic stores the page's callback name and calls takePicture, which
 * either requests camera permission or goes on to dispatchTakePictureIntent. That method creates
 * the target file through createImageFile and starts the camera activity. actOnImageCapture then
 * uploads the file at mCurrentPhotoPath and calls window.<browserCallback>(status, text) with 0 on
 * success, 2 on transport failure, 3 on a non-2xx reply or 4 on an unreadable reply. Because
 * browserCallback and mCurrentPhotoPath are single shared fields, only one capture can be in
 * flight at a time.
 */
package com.pelritro.wrapper

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.pelritro.wrapper.WrapperActivity.Companion.screen
import com.pelritro.wrapper.WrapperActivity.Companion.shared
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

object CameraHelper {

    /**
     * Request code for startActivityForResult, so the camera result can be recognised by its code
     * of 101.
     */
    val CAMERAHELPER_REQUEST_IMAGE_CAPTURE = 101
    val MY_PERMISSIONS_REQUEST_CAMERA = 112
    /**
     * Set by createImageFile and read by actOnImageCapture, so a file must have been created
     * before any upload.
     */
    var mCurrentPhotoPath: String? = null
    var browserCallback : String? = null

    /**
     * An object's init runs on its first access, so cameraPic is registered only once something
     * has referenced CameraHelper.
     */
    init {

        log("Registering cameraPic")
        webViewClient.webViewJSONCmdHandlers.put("cameraPic", ::handleWebkitMsgCameraPic)
        log("KEYS NOW "+webViewClient.webViewJSONCmdHandlers.keys)
    }

    fun handleWebkitMsgCameraPic(msg: Map<String, Any?>) {
        // The as? cast gives null when the key is absent or holds a value that is not a String.
        browserCallback = msg.get("callback") as? String
        takePicture()
    }

        /**
         * When permission is missing, this only requests it and does not take a picture. The
         * capture goes ahead only if permission was already granted.
         */
        fun takePicture() {

        myApp!!.let { myApp ->
            if (ContextCompat.checkSelfPermission(myApp.applicationContext, Manifest.permission.CAMERA) != PERMISSION_GRANTED) {
                toast("Need permission to take pictures")
                // When no activity is available, the toast is the only feedback.
                shared?.let { shared ->
                    log("activity is there - permission will popup now")
                    try {
                        // This is true after the user has denied the permission before, so an
                        // explanation dialog comes first and the request is made from its button.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(shared, Manifest.permission.CAMERA)) {
                            log("CASE 1")
                            AlertDialog.Builder(shared)
                                    .setTitle("Permission Required")
                                    .setMessage("Please allow permission to camera. Cannot upload pictures without that")
                                    .setPositiveButton("I Understand") { dialog: DialogInterface, which: Int ->
                                        ActivityCompat.requestPermissions(shared,
                                                arrayOf(android.Manifest.permission.CAMERA),
                                                CameraHelper.MY_PERMISSIONS_REQUEST_CAMERA)
                                    }.create().show();

                        } else {
                            log("CASE 2")
                            ActivityCompat.requestPermissions(shared,
                                    arrayOf(android.Manifest.permission.CAMERA),
                                    CameraHelper.MY_PERMISSIONS_REQUEST_CAMERA)
                        }
                    } catch (e: Exception) {
                        log("ERROR $e")
                        e.printStackTrace()
                    }
                }
            } else {
                dispatchTakePictureIntent()
                // Permission has already been granted
            }
        }
    }

    /**
     * Requires myApp and WrapperActivity.shared to be set, because both are dereferenced with !!.
     */
    fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(myApp!!.packageManager) != null) {
                // Create the File where the photo should go
                val shared = shared!!

                // A false result ends the attempt here, and the user has to start the capture
                // again.
                val permStatus = httpHelper.checkAndRequestExternalStoragePermission("Permission required to save camera pictures",
                        "Thanks! Please try taking the picture again")
                if (!permStatus) {
                    return
                }


                // This directory only gates the capture, because the image itself is created by
                // createImageFile in the app's external pictures directory.
                val destDir = File(Environment
                        .getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS), myApp!!.prodName)
                destDir.mkdirs()
                if (destDir.exists() && destDir.isDirectory) {
                    val destFile = createImageFile()
                    log("Got destFile as $destFile")
                    if (myApp == null) {
                        log("myApp is NULLLLLL")
                    }
                    if (myApp != null) {
                        // The authority is the package name, so the manifest's FileProvider has to
                        // declare that same authority for the URI to resolve.
                        val photoURI = FileProvider.getUriForFile(myApp!!,
                                myApp!!.packageName,
                                destFile)
                        log("photoURI is $photoURI")
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        // The grant flags let the camera app write through the content URI into
                        // the app's file.
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        val shared = WrapperActivity.shared!!
                        shared.startActivityForResult(takePictureIntent, CAMERAHELPER_REQUEST_IMAGE_CAPTURE)
                    } else {
                        log("Could not launch camera as myApp is null")
                    }
                }
            } else {
                toast("No Camera App on your device to take picture")
            }
    }


    @Throws(IOException::class)
    fun createImageFile(): File {
        log("Need to create ImageFile")
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "Camera_" + timeStamp
        val myApp = myApp!!
        val storageDir = myApp.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        log("Stograge dir $storageDir")
        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        mCurrentPhotoPath = image.absolutePath
        log("mCurrentPhotoPath set to $mCurrentPhotoPath")
        return image
    }

    fun actOnImageCapture(bitmap:Bitmap?) {


        log("Inside actOnImageCapture, mCurrentPhotoPath is $mCurrentPhotoPath")

        var file = File(mCurrentPhotoPath)

        log("file exists? ${file.exists()}")
        if (file.exists()) {

            log("Got image in $mCurrentPhotoPath with ${file.length()} bytes")

            // The upload URL is serverURL passed through ensureSlash, then upload2/, then the
            // generated file name.
            val uploadURL = ensureSlash(appStateMachine.serverURL!!) + "upload2/" + file.name
            httpHelper.uploadFileToServer(file, uploadURL, { code: Int, resp: String ->
                log("CODE=$code")
                log("RESP = $resp")
                // Integer division groups the status codes, so 201 gives 2 and takes the success
                // branch, while 404 gives 4 and takes the else branch.
                when (code / 100) {
                    2 -> {
                        try {
                            val respMap = jsonHelper.parseMap(resp)
                            // The reply must have the form {"files":[{"name":...}]}. A missing
                            // key, an empty list or a wrong type throws, and the catch reports
                            // status 4.
                            val files: ArrayList<*> = respMap["files"] as ArrayList<*>
                            val first = files[0] as Map<String, *>
                            val url = first["name"] as String
                            (screen as? ScreenHome)?.webView?.let {
                                // The first file's name goes back to the page as the uploaded
                                // image URL, with status 0.
                                eval(it, "window.$browserCallback(0,'$url');")
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            (screen as? ScreenHome)?.webView?.let {
                                eval(it, "window.$browserCallback(4,'Bad Server Response');")
                            }
                        }
                    }
                    else -> {
                        (screen as? ScreenHome)?.webView?.let {
                            eval(it, "window.$browserCallback(3,'Server Error');")
                        }
                    }
                }

            }, { error:String ->
                toast( "Upload failed..."+error)
                (screen as? ScreenHome)?.webView?.let {
                    // A transport-level failure reports status 2 with the error text inside angle
                    // brackets.
                    eval(it, "window.$browserCallback(2,'Server Error <$error>');")
                }
            })
        }
    }

}
