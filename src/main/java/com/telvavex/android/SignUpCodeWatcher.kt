package com.telvavex.android

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/** Re-evaluates the sign-up dialog's create button after each edit of the code or password field. */
class SignUpCodeWatcher internal constructor(
    private val codeField: EditText,
    private val activity: MainActivity,
    private val passwordRule: TextView,
    private val create: Button,
) : TextWatcher {
    /**
     * Only the settled text matters, so the before and during callbacks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    /**
     * Also fires on programmatic setText calls, so the button always follows the field.
     */
    override fun afterTextChanged(s: Editable?) = refreshCreateButton(codeField, activity, passwordRule, create)
}
