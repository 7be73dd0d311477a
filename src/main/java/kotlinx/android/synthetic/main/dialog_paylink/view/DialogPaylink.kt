package kotlinx.android.synthetic.main.dialog_paylink.view

import android.view.View
import android.widget.Button
import android.widget.EditText
import gt.com.softlogic.sofchat.R

// The views of dialog_paylink, looked up in the inflated dialog view.

val View.btnPaylink: Button get() = findViewById(R.id.btnPaylink)
val View.editAmount: EditText get() = findViewById(R.id.editAmount)
