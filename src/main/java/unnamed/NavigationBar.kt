/*
 * Builds a three-tab bottom bar over a content area and shows the offers, contacts or settings
 * screen for the selected tab. Tapping the already selected offers or contacts tab bumps a counter
 * that is passed to that screen as scrollToTopKey. The settings screen receives only the logout
 * callback.
 */
package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Cog
import compose.icons.fontawesomeicons.solid.File
import compose.icons.fontawesomeicons.solid.User

@Composable
fun NavigationBar(
    onLogout: () -> Unit
) {
    // The index 0, 1 or 2 picks both which item is highlighted and which screen the when block
    // renders; remember keeps it only while NavigationBar stays in composition.
    var selectedTab by remember { mutableStateOf(0) }
    // Only a change in the value matters to the screen. For example, two taps on Offers while it
    // is already shown take the key from 0 to 2.
    var offersScrollToTopKey by remember { mutableStateOf(0) }
    var contactsScrollToTopKey by remember { mutableStateOf(0) }

    Scaffold(
        bottomBar = {
            androidx.compose.material3.NavigationBar {
                // The check runs before selectedTab is assigned, so switching here from another
                // tab only selects Offers and leaves the key unchanged.
                NavigationBarItem(
                    selected = selectedTab == 0,
                    onClick = {
                        // Tapping the already selected tab asks the screen to scroll back to the top
                        if (selectedTab == 0) offersScrollToTopKey++
                        selectedTab = 0
                    },
                    icon = { Icon(FontAwesomeIcons.Solid.File, contentDescription = "Offers", modifier = Modifier.size(24.dp)) },
                    label = { Text("Offers") }
                )
                NavigationBarItem(
                    selected = selectedTab == 1,
                    onClick = {
                        if (selectedTab == 1) contactsScrollToTopKey++
                        selectedTab = 1
                    },
                    icon = { Icon(FontAwesomeIcons.Solid.User, contentDescription = "Contacts", modifier = Modifier.size(24.dp)) },
                    label = { Text("Contacts") }
                )
                // Settings has no key, so tapping it again changes nothing.
                NavigationBarItem(
                    selected = selectedTab == 2,
                    onClick = { selectedTab = 2 },
                    icon = { Icon(FontAwesomeIcons.Solid.Cog, contentDescription = "Settings", modifier = Modifier.size(24.dp)) },
                    label = { Text("Settings") }
                )
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier.padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // The bar only ever sets these three indices, so each click has a matching branch.
            when (selectedTab) {
                0 -> OffersScreen(scrollToTopKey = offersScrollToTopKey)
                1 -> ContactsScreen(scrollToTopKey = contactsScrollToTopKey)
                2 -> SettingsScreen(onLogout = onLogout)
            }
        }
    }
}
