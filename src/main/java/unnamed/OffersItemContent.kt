/*
 * Renders each offer as a list entry. invoke looks up the offer at the given index and hands it to
 * OfferItem, which draws the offer's time in bold above a rounded, tinted box holding its content.
 * The box accepts taps only when the offer has a link, and its click handler is remembered per
 * offer and context. openOfferAction builds a lambda that opens the link with an ACTION_VIEW
 * intent and logs the failure instead of throwing when no activity can handle it.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri

/**
 * Item content for the offers LazyColumn, rendering the offer at the given index
 * Each item is clickable if it has an associated link
 */
class OffersItemContent(
    private val items: List<Offer>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the LazyColumn item count has to match items.size.
        // Otherwise this throws IndexOutOfBoundsException.
        val item = items[index]

        OfferItem(item)
    }
}

/**
 * Function to open offer link in browser
 */
private fun openOfferAction(
    offer: Offer,
    context: Context
): () -> Unit = {
    // Open offer URL in browser if link exists
    offer.link?.let { url ->
        val intent = Intent(Intent.ACTION_VIEW, url.toUri())
        // If no installed app can handle the URI, the tap does nothing.
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("OffersItemContent", "No app opens $url", e)
        }
    }
}

/**
 * Offer item showing time and content
 */
@Composable
private fun OfferItem(
    offer: Offer
) {
    // Stacks the time text, a 4dp gap and the content box from the top, all aligned to the start
    // edge.
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = offer.time,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(4.dp))

        // Reads the current context during composition, because the click handler is created here
        // and needs a context to open the link.
        val context = LocalContext.current
        // Modifier order matters: clip comes before clickable, so the ripple stays inside the
        // rounded corners. padding comes after clickable, so the 12dp inner margin is tappable
        // too.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(
                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f),
                    RoundedCornerShape(16.dp)
                )
                .then(
                    if (offer.link != null) {
                        // remember is keyed on both offer and context. A new handler is therefore
                        // built only when either one changes, not on every recomposition.
                        Modifier.clickable(
                            onClick = remember(offer, context) { OpenOfferLinkAction(offer, context) }
                        )
                    } else {
                        Modifier
                    }
                )
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // onPrimaryContainer is the text colour paired with the primaryContainer background
            // behind it.
            Text(
                text = offer.content,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = 15.sp
            )
        }
    }
}
