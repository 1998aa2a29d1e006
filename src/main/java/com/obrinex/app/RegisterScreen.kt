package com.obrinex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Creates an account; on success hands the email and the server's message back to sign-in. */
@Composable
fun RegisterScreen(onBack: () -> Unit, onRegistered: (mail: String, message: String?) -> Unit) {
    val vc = LocalVc.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    BackHandler(enabled = !busy, onBack = onBack)

    Box(Modifier.fillMaxSize().background(vc.bg), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 420.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Create your Obrinex account", color = vc.text, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), enabled = !busy,
                label = { Text("Your name") }, singleLine = true)
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), enabled = !busy,
                label = { Text("Email") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), enabled = !busy,
                label = { Text("Password") }, singleLine = true,
                visualTransformation = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = { PasswordEye(shown = showPass, onToggle = { showPass = !showPass }) })
            error?.let {
                Text(it, color = vc.badgePendingText, fontSize = 13.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().background(vc.badgePendingBg, RoundedCornerShape(8.dp)).padding(10.dp))
            }
            Button(
                onClick = {
                    if (name.isBlank() || email.isBlank() || password.isEmpty()) {
                        error = "Please fill in your name, email and password."; return@Button
                    }
                    busy = true; error = null
                    scope.launch {
                        val r = Api.register(name.trim(), email.trim(), password)
                        busy = false
                        if (r.ok) onRegistered(email.trim(), r.json?.str("message")) else error = r.error
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = vc.accent, contentColor = vc.onAccent),
            ) { Text(if (busy) "Creating…" else "Create account", fontWeight = FontWeight.Bold) }
            TextButton(onClick = onBack, enabled = !busy) {
                Text("Already have an account? Sign in", color = vc.accent, fontSize = 14.sp)
            }
        }
    }
}
