/*
 * Shows a confirmation dialog for a delivery address and reports the user's answer to the parent
 * through the fragment result API, as a Boolean under RESULT_KEY posted to REQUEST_KEY.
 * newInstance packs street, build number and the self-delivery flag into the arguments, onCreate
 * copies them into fields, and onViewCreated renders those fields, so arguments must be set before
 * the fragment is created. Accept posts true and dismisses, cancel posts false and calls
 * closeModal, and onDismiss posts true on each dismissal.
 */
package app.checkaddress

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.fragment.app.setFragmentResult
import ru.lifemart.android.R
import ru.lifemart.android.databinding.ModalCheckAddressBinding
import ui.BaseModalDialog
import ui.viewBinding

class CheckAddressModal : BaseModalDialog() {

    companion object {
        private const val ADDRESS_STREET = "ru.goulash.sibirimbir.CheckAddressModal.ADDRESS_STREET"
        private const val ADDRESS_BUILD_NUMBER = "ru.goulash.sibirimbir.CheckAddressModal.ADDRESS_BUILD_NUMBER"
        private const val IS_SELF_DELIVERY = "ru.goulash.sibirimbir.CheckAddressModal.IS_SELF_DELIVERY"

        const val REQUEST_KEY = "ru.goulash.sibirimbir.CheckAddressModal.REQUEST_KEY"
        const val RESULT_KEY = "ru.goulash.sibirimbir.CheckAddressModal.RESULT_KEY"

        /**
         * Values travel in the arguments Bundle, so they are restored from there in onCreate when
         * the fragment is recreated.
         */
        fun newInstance(addressStreet: String, addressBuildNumber: String, isSelfDelivery: Boolean): CheckAddressModal {
            return CheckAddressModal().apply {
                arguments = Bundle().apply {
                    putString(ADDRESS_STREET, addressStreet)
                    putString(ADDRESS_BUILD_NUMBER, addressBuildNumber)
                    putBoolean(IS_SELF_DELIVERY, isSelfDelivery)
                }
            }
        }
    }

    private val binding by viewBinding(ModalCheckAddressBinding::bind)

    override val layoutId: Int = R.layout.modal_check_address
    private var street: String? = null
    private var buildNumber: String? = null
    private var isSelfDelivery: Boolean = false

    /**
     * Chooses the hint text by delivery mode: true shows the self-delivery hint, false shows the
     * courier hint.
     */
    private fun updateDeliveryText(isSelfDelivery: Boolean) = with(binding) {
        tvBottomHint.setText(if (isSelfDelivery) R.string.address_check_self_delivery_hint else R.string.address_check_self_delivery_hint_courier)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.apply {
            street = getString(ADDRESS_STREET)
            buildNumber = getString(ADDRESS_BUILD_NUMBER)
            isSelfDelivery = getBoolean(IS_SELF_DELIVERY)
        }
    }

    /**
     * Runs on every dismissal, including the one triggered by accept and back or outside-touch
     * dismissals, so these also report true.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        with(Bundle()) {
            putBoolean(RESULT_KEY, true)
            setFragmentResult(REQUEST_KEY, this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Street "Lenina" with build "5" gives "Lenina 5". A null or empty build number gives just
        // "Lenina". A null street leaves tvAddress with the layout's own text.
        street?.let { street ->
            val address = StringBuilder(street).also { builder ->
                buildNumber?.let {
                    if (it.isNotEmpty()) {
                        builder.append(" ").append(buildNumber)
                    }
                }
            }.toString()
            binding.tvAddress.text = address
        }

        updateDeliveryText(isSelfDelivery)

        binding.btnAccept.setOnClickListener {
            with(Bundle()) {
                putBoolean(RESULT_KEY, true)
                setFragmentResult(REQUEST_KEY, this)
            }
            dismiss()
        }
        binding.btnCancel.setOnClickListener {
            with(Bundle()) {
                putBoolean(RESULT_KEY, false)
                setFragmentResult(REQUEST_KEY, this)
            }
            closeModal()
        }
    }
}
