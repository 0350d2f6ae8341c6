/*
 * Two Compose dialogs that show text bundled in the app's assets: one builds a privacy notice from
 * a JSON asset, and the other shows a plain-text notices file as-is. Each reads its asset once per
 * Context through remember, then renders it inside an AlertDialog whose body is selectable and
 * scrolls within a 480dp cap. Both close through the caller's onDismiss, from either the close
 * button or a dismiss request, so the caller decides whether the dialog is shown.
 */
package app.evrorio.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun PrivacyDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The asset is read and parsed on the UI thread during the first composition, and again only
    // if the Context changes; recompositions reuse the parsed object.
    val json = remember(context) {
        val text = context.assets.open("privacy-policy.json").bufferedReader(Charsets.UTF_8).use { reader ->
            reader.readText()
        }
        // JSONObject throws on malformed text, and getString below throws for any missing required
        // key, so a bad asset fails composition rather than rendering partially.
        JSONObject(text)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(json.getString("title")) },
        text = {
            SelectionContainer {
                // heightIn caps the body at 480dp, and verticalScroll lets longer content scroll
                // within that height.
                Column(
                    modifier = Modifier
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        text = "Редакция от ${json.getString("effectiveDate")}",
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text("Разработчик: ${json.getString("publisherDisplayName")}")
                    // optString returns an empty string for a missing key, and takeIf maps empty
                    // or whitespace-only values to null, so the support line is left out instead
                    // of shown blank.
                    val contact = json.optString("supportEmail").takeIf { it.isNotBlank() }
                    if (contact != null) {
                        Text("Поддержка: $contact")
                    }
                    val sections = json.getJSONArray("sections")
                    // Sections render in array order, each as a heading followed by its text; an
                    // empty array leaves only the lines above.
                    for (index in 0 until sections.length()) {
                        val section = sections.getJSONObject(index)
                        Text(
                            text = section.getString("title"),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(section.getString("text"))
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
    )
}

@Composable
fun LicensesDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The same once-per-Context caching is used here, but the text is shown unparsed.
    val notices = remember(context) {
        context.assets.open("third-party-notices.txt").bufferedReader(Charsets.UTF_8).use { reader ->
            reader.readText()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Лицензии и источники") },
        text = {
            SelectionContainer {
                Column(
                    modifier = Modifier
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(notices)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Закрыть") }
        },
    )
}
