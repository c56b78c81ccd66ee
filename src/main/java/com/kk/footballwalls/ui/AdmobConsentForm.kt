package com.kk.footballwalls.ui

import android.app.AlertDialog
import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import com.kk.footballwalls.R

/**
 * This class is responsible for showing an AdMob consent form
 */
class AdmobConsentForm(var mContext: Context) {

    /**
     * Assigned in show() before the dialog appears, so click listeners can dismiss it.
     */
    private lateinit var mDialog: AlertDialog

    /**
     * Show the AdMob consent form
     * @param callback A callback called with the user's answer once the form is dismissed
     * @see [UserResponseStatus]
     */
    fun show(callback: (UserResponseStatus) -> Unit) {
        //Create the dialog view
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // With a null root, the layout's root layout params are not resolved against any parent.
        val layout = inflater.inflate(R.layout.request_constent_form, null)

        //Get our buttons from the view
        val dpcAgreeBtn = layout.findViewById<Button>(R.id.dpc_agree_btn)
        // Looked up as a TextView, so this control need not be a Button in the layout.
        val dpcDesagreeBtn = layout.findViewById<TextView>(R.id.dpc_desagree_btn)
        val tvSponsor = layout.findViewById<TextView>(R.id.body_textview)

        //set tvSponsor to be clickable
        tvSponsor.movementMethod = LinkMovementMethod.getInstance()

        dpcAgreeBtn.setOnClickListener {
            mDialog.dismiss()
            callback(UserResponseStatus.AGREE)
        }
        dpcDesagreeBtn.setOnClickListener {
            mDialog.dismiss()
            callback(UserResponseStatus.DESAGREE)
        }

        /*Create the dialog*/
        mDialog = AlertDialog.Builder(mContext)
            .setView(layout)
            .setCancelable(false)
            .create()

        // The dialog is not cancelable, so back presses and outside taps cannot close it. Only the
        // two controls dismiss it, and each of them reports an answer to the callback.
        mDialog.show()
    }

    /**
     * The [UserResponseStatus] contains all
     * possible answers of the consent form
     */
    enum class UserResponseStatus {
        AGREE, DESAGREE
    }
}
