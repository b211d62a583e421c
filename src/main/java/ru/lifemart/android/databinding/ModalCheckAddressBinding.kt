/*
 * Looks up the address modal's four views once from a root view. Each !! makes binding fail at
 * once if the layout lacks that view, and bind simply calls the constructor.
 */
package ru.lifemart.android.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import ru.lifemart.android.R

class ModalCheckAddressBinding(val root: View) {
    val tvAddress = root.findViewById<TextView>(R.id.tvAddress)!!
    val tvBottomHint = root.findViewById<TextView>(R.id.tvBottomHint)!!
    val btnAccept = root.findViewById<Button>(R.id.btnAccept)!!
    val btnCancel = root.findViewById<Button>(R.id.btnCancel)!!

    companion object {
        fun bind(view: View) = ModalCheckAddressBinding(view)
    }
}
