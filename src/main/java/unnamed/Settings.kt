/*
 * Builds a Compose settings screen whose body depends on the state exposed by a view model created
 * from the private "settings" shared preferences. A loading state shows a spinner and an error
 * state shows a message. A success state shows a scrolling list of user, account and app sections.
 * The helper composables below draw each piece: section headers, read-only rows, action rows and a
 * switch row. Account actions either open a web page through an intent or call the logout callback
 * passed in by the caller.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsScreen(
    onLogout: () -> Unit) {

    // The context is read once here and used twice: to open the preferences and to start the
    // activity from the update action.
    val context = LocalContext.current
    // Wrapping the call in remember fetches the preferences once instead of on every
    // recomposition.
    val prefs = remember { context.getSharedPreferences("settings", Context.MODE_PRIVATE) }
    // remember keeps the same view model object across recompositions, so getInstance runs only on
    // first composition or after this call leaves and re-enters the composition.
    val settingsViewModel = remember { SettingsViewModel.getInstance(prefs) }

    // Search is hidden and onSearchQueryChange ignores input, so this value always stays empty here.
    var searchQuery by remember { mutableStateOf(TextFieldValue("")) }
    // The when below branches on this value, so each recomposition that reads a new state redraws
    // the body.
    val uiState = settingsViewModel.uiState.value
    // Remembered here, outside the when, so the list scroll position is kept while the same
    // composition stays alive.
    val listState = rememberLazyListState()
    // Used by the tap handler below so that tapping empty space drops keyboard focus from any
    // focused field.
    val focusManager = LocalFocusManager.current

    Scaffold(
        topBar = {
            Column(modifier = Modifier.padding(bottom = 16.dp)) {
                // The search field is turned off, so the top bar shows only the title.
                TopBarWithSearch(
                    TopBarConfig(
                        showSearch      = false,
                        title           = "Настройки",
                        searchQuery     = searchQuery,
                        onSearchQueryChange = {}
                    )
                )
            }
        }
    ) { innerPadding ->

        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) }
                .padding(horizontal = 16.dp)
                .padding(top = innerPadding.calculateTopPadding()),
            contentAlignment = Alignment.TopStart
        ) {
            // Loading and Error draw one centered element each; only Success reads uiState.data,
            // which the smart cast makes reachable in that branch.
            when (uiState) {
                is SettingsUiState.Loading -> {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                }
                is SettingsUiState.Error -> {
                    Text(
                        "Ошибка загрузки данных",
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
                is SettingsUiState.Success -> {
                    // The 8.dp spacing applies between lazy items, not between the several rows
                    // grouped inside one item.
                    LazyColumn (
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        item {
                            SettingsSection("Пользователь")
                        }
                        // The four user rows share one lazy item, so they are composed and
                        // scrolled as a single unit.
                        item {

                            // The name comes from the view model's username via toString, while
                            // the other rows read uiState.data.
                            SettingsItem(
                                "Имя пользователя",
                                settingsViewModel.username.toString()
                            )
                            SettingsItem(
                                "Номер телефона",
                                uiState.data.phone
                            )
                            // The unit sign is appended after the raw balance, so a balance of
                            // 5000 renders as "5000 ₩"; the third argument shows as muted text
                            // under the row.
                            SettingsItem(
                                "Баланс",
                                "${uiState.data.balance} ₩",
                                "Ваш баланс используется для автоматического продления подписки. Каждый месяц (или расчетный период) приложение будет списывать необходимую сумму. Доступ будет приостановлен, когда баланс закончится, до тех пор, пока вы не пополните его в разделе администрирования."
                            )

                            // active_for is shown as a bare number, with the unit in the title,
                            // for example 12 for twelve days.
                            SettingsItem(
                                "Подписка (дней)",
                                uiState.data.active_for.toString(),
                                "Показывает, сколько дней остается до окончания вашей подписки. Когда срок закончится, приложение поможет вам продлить доступ."
                            )
                        }

                        item {
                            SettingsSection("Аккаунт")
                        }

                        item {
                            // remember builds the ACTION_VIEW intent once for this item instead of
                            // on each recomposition; the click starts it from the screen's
                            // context.
                            val intent = remember {
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://api.example/app/settings/update_data")
                                )
                            }
                            SettingsAction(
                                "Номер телефона",
                                "Обновить",
                                onClick = {
                                    context.startActivity(intent)
                                }
                            )

                            // The title is empty because centered = true makes SettingsAction skip
                            // the title text, so only the primary-colored label shows.
                            SettingsAction(
                                "",
                                "Выйти",
                                onClick = onLogout,
                                textColor = MaterialTheme.colorScheme.primary,
                                centered = true
                            )
                        }

                        item {
                            SettingsSection("Приложение")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Section headers use 13.sp at 60% opacity, matching the description text in SettingsItem, so
 * headers stand apart from row titles.
 */
@Composable
internal fun SettingsSection(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(top = 8.dp),
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    )
}

/**
 * Places the title at the start and the value at the end of one row using SpaceBetween, then adds
 * an optional description and a divider, all stacked in one Column.
 */
@Composable
internal fun SettingsItem(title: String, value: String, description: String? = null) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(title, fontSize = 16.sp)
            Text(value, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }

        // Both null and "" skip the description, and the check smart-casts description to String
        // for the Text call.
        if (!description.isNullOrEmpty()) {
            Text(
                text = description,
                modifier = Modifier.padding(bottom = 4.dp),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            )
        }
        // The divider is the last child of the Column, so it falls below the description when one
        // is present.
        Divider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
    }
}

/**
 * The switch keeps no state of its own: it shows checked as given and reports taps through
 * onCheckedChange, so the caller must update checked for the switch to move.
 */
@Composable
private fun SettingsToggle(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        Arrangement.SpaceBetween,
        Alignment.CenterVertically
    ) {
        Text(title, fontSize = 16.sp)
        Switch(checked, onCheckedChange)
    }
    // This divider sits outside the Row, so where it appears depends on the layout that calls
    // SettingsToggle.
    Divider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
}

@Composable
private fun SettingsAction(
    title: String,
    label: String,
    onClick: () -> Unit,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    centered: Boolean = false
) {
    // With centered set, the row uses Arrangement.Center and drops the title, leaving the label
    // alone in the middle; otherwise the title and label sit at opposite ends.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = if (centered) Arrangement.Center else Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (!centered) Text(title, fontSize = 16.sp)
        // Only the label carries the clickable modifier, so taps on the title or on empty row
        // space do nothing.
        Text(
            label,
            modifier = Modifier.clickable { onClick() },
            color = textColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
    // As in SettingsToggle, this divider is emitted after the Row rather than inside it.
    Divider(color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
}
