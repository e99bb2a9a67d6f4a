/*
 * Shows the user's stored faces in a grid and lets them delete one face or all of them after a
 * confirmation dialog. The activity observes the view model's face list, drops the entry with id
 * "Original", and hands the rest to a FacesAdapter, which calls back into onDelete when an item's
 * delete button is tapped. Confirmed deletions are logged to analytics and passed to the view
 * model, and the grid changes only when the view model emits its next list.
 */
package com.elmerio.faceswap.videoeditor.profile

import android.os.Bundle
import android.view.View
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.R
import com.google.android.material.button.MaterialButton

class EditFacesActivity : BaseActivity(), FacesAdapter.Listener {
    private lateinit var model: EditFacesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_faces)

        findViewById<View>(R.id.buttonBack).setOnClickListener {
            finish()
        }

        // The dialog's positive action can only run after onCreate has returned, so model is
        // already set by then even though it is assigned further down.
        findViewById<MaterialButton>(R.id.buttonDeleteAll).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.edit_faces_confirm_del_all_title)
                .setPositiveButton(R.string.edit_faces_confirm_yes) { _, _ ->
                    analytics.logEvent("delete_face", "from" to "profile")
                    model.deleteAll()
                }
                .setNegativeButton(R.string.edit_faces_confirm_no) { _, _ -> }
                .create()
                .show()
        }

        model = ViewModelProvider(this).get(EditFacesViewModel::class.java)
        model.faces.observe(this) { faces ->
            val displayedFaces = faces.filterNot { it.id == "Original" }

            val gridView = findViewById<GridView>(R.id.gridView)

            // The adapter is built on the first emission and reused afterwards, so later emissions
            // only swap its list instead of replacing the adapter.
            if (gridView.adapter == null) {
                gridView.adapter = FacesAdapter(this, displayedFaces)
            } else {
                (gridView.adapter as FacesAdapter).update(displayedFaces)
            }
        }
    }

    override fun onDelete(faceId: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.edit_faces_confirm_del_one_title)
            .setPositiveButton(R.string.edit_faces_confirm_yes) { _, _ ->
                analytics.logEvent("delete_face", "from" to "profile")
                model.delete(faceId)
            }
            .setNegativeButton(R.string.edit_faces_confirm_no) { _, _ -> }
            .create()
            .show()
    }
}
