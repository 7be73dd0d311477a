/*
 * Extension properties that find activity_detail's views on any Activity by id. Each read calls
 * findViewById again, with nothing cached. The declared types are non-null, so reading one on an
 * activity whose layout lacks that id throws instead of returning null.
 */
package kotlinx.android.synthetic.main.activity_detail

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import gt.com.softlogic.sofchat.R

// The views of activity_detail that DetailActivity uses, looked up by id.

val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.txtTopTitle: TextView get() = findViewById(R.id.txtTopTitle)
val Activity.btnBack: View get() = findViewById(R.id.btnBack)
val Activity.txtAssignMe: TextView get() = findViewById(R.id.txtAssignMe)
val Activity.layoutSend: View get() = findViewById(R.id.layoutSend)
val Activity.editMessage: EditText get() = findViewById(R.id.editMessage)
val Activity.btnSend: ImageView get() = findViewById(R.id.btnSend)
val Activity.btnPlus: View get() = findViewById(R.id.btnPlus)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
