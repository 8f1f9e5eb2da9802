/*
 * A login form: a title, a user-name field, a password field masked by
 * PasswordVisualTransformation, and a button that passes the typed name to the login callback.
 * Both fields keep their text in state remembered inside LoginScreen. Typed text therefore
 * survives recomposition but starts empty whenever the screen enters composition anew.
 */
package com.lanvevo.wachat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Hands the entered user name to [login]; with an empty name the button does nothing.
 */
@Composable
fun LoginScreen(login: (String) -> Unit) {
    // remember, not rememberSaveable: the typed name is lost when the activity is recreated.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "WaChat",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold
        )
        // Each keystroke writes the new text back to the state; without that assignment the field
        // would never show what is typed.
        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Имя пользователя") },
            leadingIcon = ComposableSingletonsLogin.personIcon,
            singleLine = true
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Пароль") },
            leadingIcon = ComposableSingletonsLogin.lockIcon,
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true
        )
        Button(
            onClick = { if (username.isNotBlank()) login(username) },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsLogin.loginButtonText
        )
    }
}
