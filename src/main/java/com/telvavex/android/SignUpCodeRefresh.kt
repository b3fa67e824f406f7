/*
 * A () -> Unit function object; each invocation reruns refreshCreateButton with the four views
 * captured at construction.
 */
package com.telvavex.android

import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/** Re-evaluates the sign-up dialog's create button when invoked. */
internal class SignUpCodeRefresh(
    private val codeField: EditText,
    private val activity: MainActivity,
    private val passwordRule: TextView,
    private val create: Button,
) : () -> Unit {
    override fun invoke() = refreshCreateButton(codeField, activity, passwordRule, create)
}
