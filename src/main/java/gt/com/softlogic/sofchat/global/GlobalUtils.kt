/*
 * Shared helpers for the app's screens: opening activities with extras, keyboard and shake
 * feedback, a progress HUD, connectivity checks, reading backend error bodies, telling media URLs
 * apart, loading pictures in the background, and starting the gallery (request code 2003) or the
 * camera (3003). Most helpers act only on the Context, Activity or View passed in. The HUD is kept
 * in activity.mKProgressHUD, so showProgressDialog and hideProgressDialog work on the same
 * instance. openCamera leaves the photo path in ApplicationClass.mFilePath for the handler of
 * result 3003. doRetrofitNotSuccessful hands the error body to parseErrorMessageFromErrorBody,
 * which falls back to a string resource.
 */
package gt.com.softlogic.sofchat.global

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.google.gson.JsonParser
import com.kaopiz.kprogresshud.KProgressHUD
import gt.com.softlogic.sofchat.ApplicationClass
import gt.com.softlogic.sofchat.R
import gt.com.softlogic.sofchat.activities.BaseActivity
import retrofit2.Response
import java.io.File
import java.net.URL

fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Opens the screen with each pair as an extra, e.g. "EXTRA_ID" to 5.
 */
fun gotoActivity(context: Context, cls: Class<*>, vararg extras: Pair<String, Any>) {
    val intent = Intent(context, cls)
    for ((key, value) in extras) {
        // Int and Boolean keep their types, so the receiver reads them with getIntExtra or
        // getBooleanExtra. Any other value is sent as its toString(), so 5L arrives as the string
        // "5" and must be read with getStringExtra.
        when (value) {
            is Int -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value.toString())
        }
    }
    context.startActivity(intent)
}

/**
 * Opens the screen as a new task, so there is nothing to go back to.
 */
fun gotoActivityClear(context: Context, cls: Class<*>) {
    val intent = Intent(context, cls)
    // CLEAR_TASK only works together with NEW_TASK. The task's existing activities are finished
    // before cls starts.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
    context.startActivity(intent)
}

fun showKeyboard(view: View) {
    view.requestFocus()
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

fun hideKeyboard(view: View) {
    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}

fun shakeAnimation(view: View) {
    // Moves up to 10 px along x. CycleInterpolator(5f) repeats the sine curve five times within
    // 500 ms, so the view swings five times between -10 and +10 px and ends where it started.
    val shake = TranslateAnimation(0f, 10f, 0f, 0f)
    shake.duration = 500
    shake.interpolator = CycleInterpolator(5f)
    view.startAnimation(shake)
}

fun showProgressDialog(activity: BaseActivity) {
    // Created lazily, once per activity, and kept in the field so later calls reuse it. It is not
    // cancellable, so back does not close it while a request runs.
    if (activity.mKProgressHUD == null) {
        activity.mKProgressHUD = KProgressHUD.create(activity).setCancellable(false)
    }
    activity.mKProgressHUD?.show()
}

fun hideProgressDialog(activity: BaseActivity) {
    // Calling this before any show does nothing.
    activity.mKProgressHUD?.dismiss()
}

fun isInternetConnected(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetworkInfo is null with no network; "== true" turns that null into false.
    return manager.activeNetworkInfo?.isConnected == true
}

/**
 * The backend's errors are {"message": "..."}; anything else gives the generic error.
 */
fun parseErrorMessageFromErrorBody(errorBody: String): String {
    return try {
        // If the body is not a JSON object, has no "message" key (get returns null, so asString
        // throws) or has a non-string value, the catch returns the generic text. Example:
        // {"message":"El monto no es válido"} gives that text.
        JsonParser.parseString(errorBody).asJsonObject.get("message").asString
    } catch (e: Exception) {
        ApplicationClass.instance.getString(R.string.unexpected_server_error)
    }
}

fun doRetrofitNotSuccessful(response: Response<Any>): String {
    // An OkHttp response body can be read only once, so the caller must not have consumed
    // errorBody() already.
    return parseErrorMessageFromErrorBody(response.errorBody()?.string() ?: "")
}

/**
 * An image or a PDF, judged by the URL's ending.
 */
fun isMedia(url: String): Boolean = url.isMedia()

/**
 * Anchored at the end and case-insensitive: "foto.JPG" matches, but "foto.jpg?x=1" does not
 * because of the query string.
 */
private val MEDIA_ENDING = Regex("\\.(jpe?g|png|gif|webp|bmp|pdf)$", RegexOption.IGNORE_CASE)

/**
 * The extension and isMedia(String) would both compile to a static isMedia(String), so this one
 * needs its own JVM name.
 */
@JvmName("isMediaUrl")
fun String.isMedia(): Boolean {
    return MEDIA_ENDING.containsMatchIn(trim())
}

/**
 * Loads the picture off the main thread and shows it when it arrives.
 */
fun showImage(context: Context, imageView: ImageView, url: String) {
    // The tag records the latest URL asked for this view; the posted block checks it.
    imageView.tag = url
    // A new thread is started for each call and never cancelled. A network or decode failure gives
    // null, and the view keeps its current picture.
    Thread {
        val bitmap = try {
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
        imageView.post {
            // A recycled row may show another message by now.
            if (bitmap != null && imageView.tag == url) imageView.setImageBitmap(bitmap)
        }
    }.start()
}

/**
 * Picks an image (request code 2003), asking first for the permission to read it when needed.
 */
fun openGallery(activity: Activity) {
    // From Android 13 on, images are read with READ_MEDIA_IMAGES instead of the general storage
    // permission.
    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
        // Returns without picking. The gallery opens only on a later call, made once the
        // permission has been granted.
        ActivityCompat.requestPermissions(activity, arrayOf(permission), 2003)
        return
    }
    val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
    intent.type = "image/*"
    activity.startActivityForResult(intent, 2003)
}

/**
 * Asks the camera for a photo (request code 3003) into a file whose path goes to
 * ApplicationClass.mFilePath.
 */
fun openCamera(activity: Activity) {
    // The millisecond timestamp gives each call its own file. mkdirs creates the photos folder if
    // it is missing.
    val file = File(File(activity.filesDir, "photos").apply { mkdirs() }, "photo_${System.currentTimeMillis()}.jpg")
    // Stored before the camera starts because, with EXTRA_OUTPUT set, the result intent need not
    // carry the image.
    ApplicationClass.mFilePath = file.absolutePath
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    // getUriForFile needs a FileProvider declared with this authority whose paths cover
    // filesDir/photos; otherwise it throws.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file))
    // Lets the camera app write to the content URI.
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    activity.startActivityForResult(intent, 3003)
}

fun showAlertDialog(context: Context, title: String, message: String, onClick: DialogInterface.OnClickListener) {
    // Not cancelable, so the dialog closes only through OK, and onClick runs.
    AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, onClick)
        .show()
}

fun showConfirmDialog(context: Context, message: String, onClick: DialogInterface.OnClickListener) {
    // Cancel has no listener and only closes the dialog.
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, onClick)
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
