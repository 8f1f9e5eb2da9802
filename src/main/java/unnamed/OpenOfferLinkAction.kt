package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

// Открыть ссылку оффера (WhatsApp или браузер)
class OpenOfferLinkAction(
    private val offer: Offer,
    private val context: Context
): () -> Unit {
    override fun invoke() {
        val link = offer.link ?: return
        // Substring match: any link containing wa.me opens through the WhatsApp helper. A link
        // that no installed app opens leaves the tap without effect.
        try {
            if (link.contains("wa.me")) {
                openLinkInWhatsapp(link, context)
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                context.startActivity(intent)
            }
        } catch (e: ActivityNotFoundException) {
            Log.e("OpenOfferLinkAction", "No app opens $link", e)
        }
    }
}

// Открыть wa.me ссылку прямо в WhatsApp
fun openLinkInWhatsapp(link: String, context: Context) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage("com.whatsapp")
    context.startActivity(intent)
}
