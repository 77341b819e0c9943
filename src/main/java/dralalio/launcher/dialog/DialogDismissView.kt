package dralalio.launcher.dialog

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** The full-screen dim layer behind a dialog. */
class DialogDismissView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
