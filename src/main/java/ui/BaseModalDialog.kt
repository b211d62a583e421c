/*
 * Gives dialog fragments a base that inflates a layout, plus a view-binding property delegate.
 */
package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import kotlin.properties.ReadOnlyProperty

abstract class BaseModalDialog : DialogFragment() {
    abstract val layoutId: Int

    /**
     * attachToRoot is false because the fragment manager adds the returned view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(layoutId, container, false)

    fun closeModal() = dismiss()
}

/**
 * Binds again from requireView() on every access, so it works only while the view exists. It
 * throws before onCreateView or after onDestroyView.
 */
fun <T> Fragment.viewBinding(bind: (View) -> T) = ReadOnlyProperty<Fragment, T> { fragment, _ -> bind(fragment.requireView()) }
