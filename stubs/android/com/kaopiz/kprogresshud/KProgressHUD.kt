// Stand-in for com.kaopiz.kprogresshud KProgressHUD (not served here): a modal dialog with a
// spinning progress bar.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ProgressBar

class KProgressHUD private constructor(context: Context) {

    private val dialog = Dialog(context).apply {
        // A bare ProgressBar on a clear window, not the library's spinner in a dark box.
        setContentView(ProgressBar(context))
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    companion object {
        fun create(context: Context) = KProgressHUD(context)
    }

    fun setCancellable(cancellable: Boolean): KProgressHUD {
        dialog.setCancelable(cancellable)
        return this
    }

    fun show(): KProgressHUD {
        if (!dialog.isShowing) dialog.show()
        return this
    }

    fun isShowing() = dialog.isShowing

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
