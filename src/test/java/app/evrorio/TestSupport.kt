package app.evrorio

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.evrorio.data.Book
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.robolectric.Shadows.shadowOf

typealias App = AndroidComposeTestRule<*, MainActivity>

/**
 * The rule that starts MainActivity. Robolectric's native graphics fill their cached JNI class references on
 * the first file decode, and that fill can fail and abort the JVM when two threads make it at once, as two
 * library covers do; one decode on the test thread first keeps it on one thread.
 * The composition runs on a standard test dispatcher, as on a device on the main thread: the default one resumes
 * an effect on the thread that its Dispatchers.IO work ended on, and could compose the reader's view there.
 */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(effectContext = StandardTestDispatcher()).also {
    val blank = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "blank")
    blank.writeBytes(ByteArray(1))
    BitmapFactory.decodeFile(blank.path)
}

/**
 * Lets the UI idle until [condition] holds: work on Dispatchers.IO and Room flows land only while it idles, and
 * the composition's coroutines that they resumed run on the main thread at the clock's current time.
 */
fun ComposeTestRule.waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "waited in vain for $what" }
        Thread.sleep(10)
        mainClock.advanceTimeBy(0)
        waitForIdle()
    }
}

fun App.shows(text: String): Boolean = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

fun App.waitForText(text: String) = waitFor("«$text»") { shows(text) }

/** Waits until the reader shows PDF sheet [number], rendered. */
fun App.waitForSheet(number: Int) = waitFor("sheet $number") { onAllNodesWithTag("pdf-page-$number").fetchSemanticsNodes().isNotEmpty() }

/** Clicks the node with [text], scrolled into view first where it lies in a scrolling column. */
fun SemanticsNodeInteractionsProvider.click(text: String) {
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
}

val App.model: LibraryViewModel get() = ViewModelProvider(activity)[LibraryViewModel::class.java]

val App.repository get() = (activity.application as SchoolbagApplication).repository

val App.dao get() = repository.dao

fun App.books(): List<Book> = runBlocking { dao.observeBooks().first() }

/** Answers the system picker that the last click opened, as the picker would, with the chosen files. */
fun App.pick(vararg uris: Uri) {
    val shadow = shadowOf(activity)
    val request = shadow.nextStartedActivityForResult
    check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT) { request.intent.toString() }
    val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    runOnUiThread { shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip }) }
}

/**
 * Runs [action] and waits for the message that the library shows for it in a snackbar, then dismisses it. The
 * clock moves only a frame at a time while the snackbar comes in, so it can't time out and take the message away
 * unseen.
 */
fun App.message(action: () -> Unit): String {
    mainClock.autoAdvance = false
    try {
        runOnUiThread(action)
        waitFor("the library's message") { model.message != null }
        val shown = model.message!!
        waitFor("«$shown» in a snackbar") { mainClock.advanceTimeByFrame(); shows(shown) }
        runOnUiThread { model.dismissMessage() }
        return shown
    } finally {
        mainClock.autoAdvance = true
    }
}

/** Imports files through the view model, as the picker's answer does, and gives the library's message. */
fun App.import(vararg files: File): String = message { model.import(files.map(Uri::fromFile)) }

/** A PDF of [pages] blank pages, written by PDFBox; its file name is in its bytes. */
fun pdf(file: File, pages: Int, password: String? = null): File {
    PDDocument().use { document ->
        repeat(pages) { document.addPage(PDPage()) }
        document.documentInformation.title = file.name
        if (password != null) document.protect(StandardProtectionPolicy(password, password, AccessPermission()).apply { encryptionKeyLength = 128 })
        file.parentFile.mkdirs()
        document.save(file)
    }
    return file
}
