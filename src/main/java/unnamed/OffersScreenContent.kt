/*
 * Renders an offers screen as a search top bar over a horizontally scrolling row of tag chips. The
 * caller owns the query text, the pending search job and the tags-editor flag, and this class only
 * reads and writes them through the injected MutableState holders. Typed queries start a delayed
 * search, clear and refresh reset the query and reload the list, and a tag chip fills the query
 * and searches at once. Each of these paths cancels the pending job first, so at most one delayed
 * search is waiting at any time.
 */
package unnamed

import android.util.Log
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OffersScreenContent(
    private val scope: CoroutineScope,
    private val viewModel: OffersViewModel,
    private val searchQuery: MutableState<TextFieldValue>,
    private val debounceJob: MutableState<Job?>,
    private val tagsManager: TagsManager,
    private val showTagsEditor: MutableState<Boolean>,
    private val focusManager: FocusManager
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier
                .padding(bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The top bar receives the current query value and three callbacks, each wrapped in
            // remember so the same lambda instance is reused across recompositions while its keys
            // are unchanged.
            TopBarWithSearch(
                TopBarConfig(
                    showRefresh = true,
                    title = "WaChat",
                    searchQuery = searchQuery.value,
                    onSearchQueryChange = remember(scope, viewModel) {
                        { query: TextFieldValue ->
                            searchQuery.value = query
                            Log.d("OffersScreen", "Search query changed: ${query.text}")
                            // Typing "a" at 0 ms and "ab" at 300 ms cancels the first job, so one
                            // search for "ab" runs at about 1000 ms.
                            debounceJob.value?.cancel()
                            // Debounce: only the last query typed within 700 ms triggers a search
                            debounceJob.value = scope.launch {
                                delay(700)
                                // A blank query, including one of only spaces, reloads the full
                                // list instead of searching for whitespace.
                                if (query.text.isBlank()) {
                                    viewModel.refreshOffers()
                                } else {
                                    viewModel.searchOffers(query.text)
                                }
                            }
                        }
                    },
                    onClear = remember(viewModel) {
                        {
                            searchQuery.value = TextFieldValue("")
                            // Cancelling before the refresh stops a delayed search for the old
                            // text from running later and replacing the reloaded list.
                            debounceJob.value?.cancel()
                            viewModel.refreshOffers()
                        }
                    },
                    onRefresh = remember(viewModel) {
                        {
                            // Refresh applies the same reset as clear: an empty query, no pending
                            // search and a reloaded list.
                            searchQuery.value = TextFieldValue("")
                            debounceJob.value?.cancel()
                            viewModel.refreshOffers()
                        }
                    }
                )
            )
            // Horizontal scrolling lets any number of tag chips fit on one line, with 8 dp between
            // the "+" chip and each tag.
            Row(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The "+" chip only sets showTagsEditor to true, and whoever reads that flag
                // decides what to show and when to reset it.
                Surface(
                    onClick = remember { { showTagsEditor.value = true } },
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant
                ) {
                    Text(
                        text = "+",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        fontSize = 14.sp
                    )
                }
                // Each tag gets one chip, in the order tagsManager.tags yields them.
                tagsManager.tags.forEach { tag ->
                    Surface(
                        onClick = remember(tag, focusManager, viewModel) {
                            {
                                // Placing the selection at tag.length puts the cursor after the
                                // text, for example at 5 for "shoes".
                                searchQuery.value = TextFieldValue(tag, TextRange(tag.length))
                                // Clearing focus takes focus away from the search field, since the
                                // query was set from the tag and not typed.
                                focusManager.clearFocus()
                                // Tag taps search at once, without the 700 ms debounce, and drop a
                                // pending typed search.
                                debounceJob.value?.cancel()
                                viewModel.searchOffers(tag)
                            }
                        },
                        shape = RoundedCornerShape(20.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Text(
                            text = tag,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}
