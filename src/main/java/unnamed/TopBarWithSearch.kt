/*
 * Draws a screen's top bar from one TopBarConfig: always the title, and, when the config asks for
 * them, a single-line search field and a refresh button in one row. The field shows only
 * config.searchQuery. Its text changes only when the caller stores what onSearchQueryChange hands
 * it.
 */
package unnamed

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The title, then, with showSearch, the search row: the field, its clear button while it holds
 * text and an onClear is given, and with showRefresh the refresh button.
 */
@Composable
fun TopBarWithSearch(config: TopBarConfig) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(config.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Without showSearch the bar holds just its title, as the settings test expects.
        if (config.showSearch) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = config.searchQuery,
                    onValueChange = config.onSearchQueryChange,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Поиск") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = if (config.onClear != null && config.searchQuery.text.isNotEmpty()) {
                        {
                            IconButton(onClick = config.onClear) {
                                Icon(Icons.Default.Clear, contentDescription = "Очистить")
                            }
                        }
                    } else null,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // The refresh button sits in the search row, so with showSearch off it is never
                // shown even if showRefresh is set.
                if (config.showRefresh) {
                    IconButton(onClick = config.onRefresh) {
                        Icon(Icons.Default.Refresh, contentDescription = "Обновить")
                    }
                }
            }
        }
    }
}
