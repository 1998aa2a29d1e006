/*
 * Builds the Compose sign-in form and the submit helper behind it. Form state lives in remembered
 * variables, and the screen can switch to the About screen or the register screen in its place.
 * The Done key, the Sign in button and the resend button all call submit, which checks the input,
 * sets busy, calls Api.login in the screen's coroutine scope and writes results back through the
 * setter lambdas. A successful login passes the session to Live.onLoggedIn. A failure shows its
 * message and stores its code, which can reveal the resend button or start AppUpdate.
 */
package com.obrinex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LoginScreen() {
    val vc = LocalVc.current
    // Coroutines launched from this scope are cancelled when LoginScreen leaves the composition.
    val scope = rememberCoroutineScope()

    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    // While true, busy disables the fields and the Sign in and register buttons, swaps the button
    // label for a spinner, and makes submit ignore repeat calls.
    var busy by remember { mutableStateOf(false) }
    // Starts with any notice left by Live.
    var error by remember { mutableStateOf(Live.loginNotice) }
    // Code of the last failure; drives the resend button.
    var errorCode by remember { mutableStateOf("") }
    // A success banner, set after registration and cleared at the start of every submit.
    var info by remember { mutableStateOf<String?>(null) }
    var showRegister by remember { mutableStateOf(false) }

    // All remember calls run before these early returns, so the typed values survive while About
    // or Register replaces the form.
    if (AboutUi.open) { AboutScreen(); return }

    if (showRegister) {
        // On return from registration, the new address fills the email field and the register
        // message shows as info. The password is emptied, so the user must type it again.
        RegisterScreen(
            onBack = { showRegister = false },
            onRegistered = { mail, message ->
                // After registering, prefill the email and clear the password.
                showRegister = false
                identifier = mail
                password = ""
                error = null
                info = message
            },
        )
        return
    }

    Box(
        Modifier.fillMaxSize().background(vc.bg),
        contentAlignment = Alignment.Center
    ) {
        // The column is capped at 420dp on wide screens, and scrolling keeps every control
        // reachable when the height is short.
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Obrinex", color = vc.accent, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Text("Sign in with your Obrinex account", color = vc.dim, fontSize = 14.sp)
            Spacer(Modifier.height(8.dp))

            // ImeAction.Next moves the keyboard focus on to the password field rather than
            // submitting.
            OutlinedTextField(
                value = identifier,
                onValueChange = { identifier = it },
                label = { Text("Email or phone") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next
                )
            )
            // The visual transformation switches with showPass, which the trailing eye icon
            // toggles.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                visualTransformation = if (showPass) VisualTransformation.None
                    else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = {
                    submit(scope, busy, { busy = it }, identifier, password,
                        { error = it }, { info = it }, { errorCode = it })
                }),
                trailingIcon = {
                    // Show/hide the password.
                    PasswordEye(shown = showPass, onToggle = { showPass = !showPass })
                }
            )

            info?.let {
                Text(
                    it,
                    color = vc.badgeHumanText,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                        .background(vc.badgeHumanBg, RoundedCornerShape(8.dp))
                        .padding(10.dp)
                )
            }
            // error and info are separate banners, and each is drawn only when it is non-null.
            error?.let {
                Text(
                    it, color = vc.badgePendingText, fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                        .background(vc.badgePendingBg, RoundedCornerShape(8.dp))
                        .padding(10.dp)
                )
            }

            Button(
                onClick = {
                    submit(scope, busy, { busy = it }, identifier, password,
                        { error = it }, { info = it }, { errorCode = it })
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = vc.accent, contentColor = vc.onAccent
                )
            ) {
                if (busy) CircularProgressIndicator(
                    color = vc.onAccent, strokeWidth = 2.dp,
                    modifier = Modifier.size(20.dp)
                ) else Text("Sign in", fontWeight = FontWeight.Bold)
            }

            // After a failure with code "inactive", this runs the same login again with resend =
            // true, so the current field values must still pass validation. It is hidden while a
            // request is running.
            if (errorCode == "inactive" && !busy) {
                TextButton(
                    onClick = {
                        submit(scope, busy, { busy = it }, identifier, password,
                            { error = it }, { info = it }, { errorCode = it }, resend = true)
                    },
                ) {
                    Text("Send the confirmation link again", color = vc.accent, fontSize = 13.sp)
                }
            }

            TextButton(
                onClick = { showRegister = true },
                enabled = !busy,
            ) {
                Text("New to Obrinex? Create an account",
                    color = vc.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }

            // This button stays enabled while busy and opens About through shared state, not local
            // state.
            TextButton(onClick = { AboutUi.open = true }) {
                Text("About Obrinex", color = vc.dim, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Callers pass setter lambdas instead of state objects, so this function can update the screen's
 * variables from inside the launched coroutine.
 */
private fun submit(
    scope: CoroutineScope,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    identifier: String,
    password: String,
    setError: (String?) -> Unit,
    setInfo: (String?) -> Unit,
    setErrorCode: (String) -> Unit,
    resend: Boolean = false
) {
    // A second tap during a request does nothing.
    if (busy) return
    // The identifier must contain non-whitespace, but the password only needs to be non-empty. For
    // example, identifier "  " fails this check, while password " " passes it.
    if (identifier.isBlank() || password.isEmpty()) {
        setError("Please enter your email and password.")
        return
    }
    // Old banners are cleared before the request, so a stale error never stays next to a new
    // attempt.
    setBusy(true); setError(null); setInfo(null)
    scope.launch {
        // The device name, app version, update code and resend flag go along with the credentials,
        // and the identifier is sent untrimmed.
        val r = Api.login(
            identifier, password,
            Live.deviceName(), Live.appVersion(), AppUpdate.code(Live.ctx()),
            resend
        )
        when (r) {
            is Api.LoginResult.Ok -> {
                Live.onLoggedIn(r.session.copy(email = identifier.trim()))
            }
            is Api.LoginResult.Fail -> {
                setError(r.message)
                // Storing the code is what decides whether the resend button shows on the next
                // recomposition.
                setErrorCode(r.code)
                // AppUpdate is started only for the "update_required" code and only when the
                // result carries extra data.
                if (r.code == "update_required" && r.extra != null) AppUpdate.onRequired(r.extra)
            }
        }
        // This runs after either branch, so the form is re-enabled after both success and failure.
        setBusy(false)
    }
}

/** Eye toggle for password fields. */
@Composable
fun PasswordEye(shown: Boolean, onToggle: () -> Unit) {
    val vc = LocalVc.current
    IconButton(onClick = onToggle) {
        // The icon and its description name the action a tap will take: the open eye and "Show
        // password" appear while the text is hidden.
        Icon(
            imageVector = if (shown) CallIcons.eyeOff else CallIcons.eye,
            contentDescription = if (shown) "Hide password" else "Show password",
            tint = vc.dim
        )
    }
}
