// Stand-in for the two calls this app makes into Anko (org.jetbrains.anko), which no registry here
// serves: doAsync runs a block on a background thread and hands what it throws to the
// exception handler, if one is given; runOnUiThread runs one on the main looper.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val background = Executors.newCachedThreadPool()

fun doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: () -> Unit): Future<*> = background.submit {
    try {
        task()
    } catch (t: Throwable) {
        exceptionHandler?.invoke(t) ?: t.printStackTrace()
    }
}

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post { f() }
}
