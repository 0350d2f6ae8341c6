/*
 * Converts between zero-based PDF page indexes and printed textbook page numbers using rules the
 * user enters as text. parse checks that text and throws IllegalArgumentException, with a message,
 * on bad input; it returns rules sorted by leaf. printedPage and pdfIndex rely on that sorted,
 * non-overlapping list. Each rule numbers pages one by one from its leaf up to the leaf before the
 * next rule, and leaves before the first rule get no printed number.
 */
package app.evrorio.reader

object PageNumbering {
    // Each non-blank line maps a 1-based PDF leaf to a printed page number, e.g. "4=3".
    fun parse(text: String, pageCount: Int): List<PageRule> {
        // Blank text means no rules, so no leaf has a printed number.
        if (text.isBlank()) return emptyList()
        val parsed = text.lines()
            .filter { it.isNotBlank() }
            .map { line ->
                val parts = line.trim().split("=")
                // Lines such as "4" or "4=3=2" fail here; spaces around each side are trimmed
                // below.
                require(parts.size == 2) {
                    "Пример соответствия: 4=3"
                }
                val leaf = parts[0].trim().toIntOrNull()
                val page = parts[1].trim().toIntOrNull()
                // Non-numeric values, a leaf outside 1..pageCount and a printed page of zero or
                // less are all rejected.
                require(
                    leaf != null &&
                        leaf in 1..pageCount &&
                        page != null &&
                        page > 0
                ) {
                    "Слева нужен лист PDF от 1 до $pageCount, справа — страница учебника от 1"
                }
                PageRule(leaf, page)
            }
            .sortedBy { it.pdfLeaf }

        // Runs after sorting; two lines with the same leaf fail here.
        require(parsed.map { it.pdfLeaf }.distinct().size == parsed.size) {
            "Один лист PDF указан дважды"
        }
        // The pages numbered by one rule must end before the next rule's printed page.
        parsed.zipWithNext().forEach { (previous, next) ->
            val leafGap = next.pdfLeaf - previous.pdfLeaf
            // Example: rules 4=3 and 10=9 give leafGap 6, so the first rule covers printed pages
            // 3..8; 9 > 8 passes, while 10=8 would fail.
            require(next.printedPage > previous.printedPage + leafGap - 1) {
                "Диапазоны страниц учебника не должны пересекаться"
            }
        }
        // The last printed page reachable by a rule must still fit in an Int.
        parsed.forEach { rule ->
            require(rule.printedPage.toLong() + pageCount - rule.pdfLeaf <= Int.MAX_VALUE) {
                "Слишком большой номер страницы"
            }
        }
        return parsed
    }

    fun printedPage(pdfIndex: Int, rules: List<PageRule>): Int? {
        // Converts the index to a 1-based leaf and uses the last rule starting at or before it.
        // With 4=3, index 5 becomes leaf 6 and printed page 5; index 1 becomes leaf 2 and gives
        // null.
        val leaf = pdfIndex + 1
        val rule = rules.lastOrNull { it.pdfLeaf <= leaf } ?: return null
        return rule.printedPage + (leaf - rule.pdfLeaf)
    }

    fun pdfIndex(printedPage: Int, rules: List<PageRule>, pageCount: Int): Int? {
        rules.forEachIndexed { index, rule ->
            val lastLeaf = rules.getOrNull(index + 1)?.pdfLeaf?.minus(1) ?: pageCount
            // Long arithmetic keeps large printed pages from overflowing. With rules 4=3 and 10=20
            // and pageCount 12, printed 20 gives 21 for the first rule, which is outside 4..9, and
            // 10 for the second, which is inside, so the result is index 9.
            val leaf = rule.pdfLeaf.toLong() +
                printedPage.toLong() -
                rule.printedPage.toLong()
            if (leaf in rule.pdfLeaf.toLong()..lastLeaf) return leaf.toInt() - 1
        }
        // Null when no rule's range holds the printed page, for example 10 in the case above, or
        // when rules is empty.
        return null
    }
}
