package br.com.telvedor.recepcao.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import br.com.telvedor.recepcao.ui.components.StatusMessages
import br.com.telvedor.recepcao.ui.components.ThemeToggle

/**
 * Name and password confirmation show only in Register mode; the submit button follows the mode.
 */
@Composable
fun LoginScreen(
    state: AppUiState,
    onToggleTheme: () -> Unit,
    onSwitchAuthMode: (AuthMode) -> Unit,
    onDisplayNameChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onPasswordConfirmChange: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    val register = state.authMode == AuthMode.Register
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Recepcao", style = MaterialTheme.typography.headlineSmall)
            ThemeToggle(state.themeMode, onToggleTheme)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = !register, onClick = { onSwitchAuthMode(AuthMode.Login) }, label = { Text("Login") })
            FilterChip(selected = register, onClick = { onSwitchAuthMode(AuthMode.Register) }, label = { Text("Cadastro") })
        }
        if (register) {
            OutlinedTextField(state.displayName, onDisplayNameChange, Modifier.fillMaxWidth(), label = { Text("Nome") }, singleLine = true)
        }
        OutlinedTextField(state.email, onEmailChange, Modifier.fillMaxWidth(), label = { Text("E-mail") }, singleLine = true)
        OutlinedTextField(
            state.password, onPasswordChange, Modifier.fillMaxWidth(), label = { Text("Senha") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
        )
        if (register) {
            OutlinedTextField(
                state.passwordConfirm, onPasswordConfirmChange, Modifier.fillMaxWidth(), label = { Text("Confirmar senha") },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
            )
        }
        Button(onClick = onSubmit, enabled = !state.isLoading, modifier = Modifier.fillMaxWidth()) {
            Text(if (register) "Criar conta" else "Entrar")
        }
        StatusMessages(state)
    }
}
