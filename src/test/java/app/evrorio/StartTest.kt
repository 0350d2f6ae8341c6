/*
 * Checks the first launch with no books: the empty-library heading shows on screen, and both add
 * buttons exist.
 */
package app.evrorio

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val app = appRule()

    @Test
    fun startsOnTheEmptyLibrary() {
        // This requires the heading to be on screen, not just present in the tree.
        app.onNodeWithText("Начнём с первого учебника").assertIsDisplayed()
        app.onNodeWithText("Добавить PDF").assertExists()
        app.onNodeWithText("Добавить демо-учебник").assertExists()
    }
}
