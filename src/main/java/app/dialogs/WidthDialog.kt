package app.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import com.ixnonor.crafts.R

/** The premium pop-up, as wide as the given width in pixels. */
class WidthDialog(context: Context, private val activity: Activity, private val widthPx: Int) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_width)
        window?.setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
