/*
 * Shows a modal dialog for editing a book's metadata and page-numbering rules, holding each field
 * as local Compose state seeded from the given Book. Nothing is written back while typing: only
 * the Save button passes all six strings to onSave, and only after the title is non-blank and the
 * rule text passes PageNumbering.parse against the book's page count. Cancel and outside taps call
 * onDismiss.
 */
package app.evrorio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.evrorio.data.Book
import app.evrorio.reader.PageNumbering

/**
 * onSave receives title, subject, authors, year, part and pageRules in that order, as raw strings;
 * this composable never calls onDismiss after saving.
 */
@Composable
fun EditBookDialog(
    book: Book,
    onDismiss: () -> Unit,
    onSave: (String, String, String, String, String, String) -> Unit,
) {
    // Keyed by book.id, so edits survive recreation such as rotation and restart from the stored
    // values when a different book is passed.
    var title by rememberSaveable(book.id) { mutableStateOf(book.title) }
    var subject by rememberSaveable(book.id) { mutableStateOf(book.subject) }
    var authors by rememberSaveable(book.id) { mutableStateOf(book.authors) }
    var year by rememberSaveable(book.id) { mutableStateOf(book.year) }
    var part by rememberSaveable(book.id) { mutableStateOf(book.part) }
    var pageRules by rememberSaveable(book.id) { mutableStateOf(book.pageRules) }
    // Plain remember: the message is not saved across recreation and is set back to null by the
    // next successful Save click.
    var error by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                error = try {
                    // require throws IllegalArgumentException with this message, so a blank or
                    // whitespace-only title reaches error through the same catch as a rules
                    // failure.
                    require(title.isNotBlank()) { "Укажите название" }
                    // Called only to validate, and its result is discarded; if it throws
                    // IllegalArgumentException, that message replaces saving. A blank title is
                    // reported before any rules problem.
                    PageNumbering.parse(pageRules, book.pages)
                    null
                } catch (e: IllegalArgumentException) {
                    e.message
                }

                if (error == null) onSave(title, subject, authors, year, part, pageRules)
            }) { Text("Сохранить") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Отмена") }
        },
        title = { Text("Редактировать книгу") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Название") },
                )
                OutlinedTextField(
                    value = subject,
                    onValueChange = { subject = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Предмет") },
                    singleLine = true,
                )
                // The hint lists only the first four entries of Subjects, while the field accepts
                // any text.
                Text("Например: ${Subjects.take(4).joinToString(", ")}", style = MaterialTheme.typography.labelSmall)
                OutlinedTextField(
                    value = authors,
                    onValueChange = { authors = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Авторы") },
                )
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(
                        value = year,
                        onValueChange = { year = it.take(4) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Год") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = part,
                        onValueChange = { part = it.take(12) },
                        modifier = Modifier.weight(1f),
                        label = { Text("Часть") },
                        singleLine = true,
                    )
                }
                Text("Нумерация страниц", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Укажите лист PDF и напечатанную страницу: 4=3. При пропусках добавьте новое соответствие с новой строки. " +
                        "До первого соответствия отображается только лист PDF.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Multi-line so each mapping such as 4=3, meaning PDF sheet 4 is printed page 3,
                // can go on its own line.
                OutlinedTextField(
                    value = pageRules,
                    onValueChange = { pageRules = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Соответствия страниц") },
                    placeholder = { Text("4=3") },
                    minLines = 2,
                )
                // Appears below all fields, and only after a failed Save click.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
}
