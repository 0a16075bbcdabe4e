/*
 * A loading dialog styled with common_dialog, showing dialog_loading, with centre gravity, full
 * width and wrap-content height set on its window attributes; neither back nor an outside touch
 * dismisses it, so whoever shows it must dismiss it.
 */
package com.github.prirara

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import com.magic.vpn.plus.R

class LoadingDialog(private val mContext: Context) : Dialog(mContext, R.style.common_dialog) {

    init {
        setContentView(R.layout.dialog_loading)
        val window = window
        if (window != null) {
            val lp = window.attributes
            lp.gravity = Gravity.CENTER
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        initView()
    }

    private fun initView() {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }
}
