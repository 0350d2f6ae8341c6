/*
 * Unit tests for PageNumbering with no Android involved. parse reads "sheet=page" lines into
 * PageRule values ordered by sheet and rejects bad input with an IllegalArgumentException whose
 * message is the user-facing text. printedPage and pdfIndex then convert between 0-based sheet
 * indexes and printed page numbers.
 */
package app.evrorio.reader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PageNumberingTest {
    @Test
    fun parseRejectsBadRulesWithTheirMessages() {
        fun rejection(text: String) = assertThrows(IllegalArgumentException::class.java) { PageNumbering.parse(text, 10) }.message
        assertEquals("Пример соответствия: 4=3", rejection("4-3"))
        assertEquals("Слева нужен лист PDF от 1 до 10, справа — страница учебника от 1", rejection("11=3"))
        assertEquals("Один лист PDF указан дважды", rejection("4=3\n4=8"))
        // Sheets 1–4 already number pages 1–4, so page 3 on sheet 5 overlaps them.
        assertEquals("Диапазоны страниц учебника не должны пересекаться", rejection("5=3\n1=1"))
        // Blank lines and spaces around the numbers are accepted, and the rules come back ordered
        // by sheet.
        assertEquals(listOf(PageRule(1, 1), PageRule(5, 10)), PageNumbering.parse(" 5 = 10 \n\n1=1", 10))
    }

    @Test
    fun printedPagesAndSheetsMapBothWaysAcrossTwoRules() {
        val rules = PageNumbering.parse("3=1\n6=10", 8)
        // Sheets are 0-based indexes here: index 1 is sheet 2, before the first rule.
        assertEquals(listOf(null, null, 1, 2, 3, 10, 11, 12), (0 until 8).map { PageNumbering.printedPage(it, rules) })
        // Sheets 3 to 5 are pages 1 to 3, and sheets 6 to 8 are pages 10 to 12. Pages 4 and 13
        // fall in no range, so they give null.
        assertEquals(listOf(2, 3, 4, null, 5, 7, null), listOf(1, 2, 3, 4, 10, 12, 13).map { PageNumbering.pdfIndex(it, rules, 8) })
    }
}
