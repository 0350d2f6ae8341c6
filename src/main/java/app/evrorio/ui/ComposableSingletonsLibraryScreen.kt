/*
 * Holds the library screen's fixed UI fragments as top-level composable lambdas, each created once
 * and reused wherever a screen slot takes it. None of them reads state or parameters, so every
 * caller gets the same instance and the same output. Values typed `RowScope.() -> Unit` fit slots
 * such as button content, where the caller's Row lays out the children in a line. Plain `() ->
 * Unit` values fit label, icon and title slots.
 */
package app.evrorio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Backpack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val portfolioRowContent: @Composable () -> Unit =
    @Composable {
        // The header centers the 28 dp backpack icon vertically against the bold title, with a 10
        // dp gap between them.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(Icons.Filled.Backpack, contentDescription = null, tint = Forest, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(10.dp))
            Text(text = "Лёгкий портфель", fontWeight = FontWeight.Bold)
        }
    }

internal val infoIconContent: @Composable () -> Unit =
    @Composable {
        // Unlike the icons shown next to text, this one has a spoken description, because no text
        // label appears with it here.
        Icon(Icons.Filled.Info, contentDescription = "Хранилище и помощь")
    }

internal val addPdfText: @Composable () -> Unit =
    @Composable {
        Text("Добавить PDF")
    }

internal val addIcon: @Composable () -> Unit =
    @Composable {
        Icon(Icons.Filled.Add, contentDescription = null)
    }

internal val menuBookIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            Icons.AutoMirrored.Filled.MenuBook,
            contentDescription = null,
            tint = Forest,
            modifier = Modifier.padding(35.dp).size(68.dp)
        )
    }

internal val addPdfButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        // These children rely on the RowScope receiver, because the enclosing slot places them
        // side by side. The 8 dp spacer separates the icon from its label.
        Icon(Icons.Filled.Add, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Добавить PDF")
    }

internal val tryExampleButtonContent: @Composable RowScope.() -> Unit =
    @Composable {
        Text("Попробовать на примере")
    }

internal val subjectHintText: @Composable () -> Unit =
    @Composable {
        Text("Предмет, название или автор")
    }

internal val searchIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            Icons.Filled.Search,
            contentDescription = null
        )
    }

internal val clearSearchIcon: @Composable () -> Unit =
    @Composable {
        // The clear icon has its own description, because on its own it would otherwise reach
        // screen readers with no name.
        Icon(
            Icons.Filled.Close,
            contentDescription = "Очистить поиск"
        )
    }

internal val allSubjectsText: @Composable () -> Unit =
    @Composable {
        Text("Все предметы")
    }

/**
 * Delete and Cancel take a RowScope receiver so they can be passed straight in as button content.
 */
internal val deleteButtonText: @Composable RowScope.() -> Unit =
    @Composable {
        Text("Удалить")
    }

internal val cancelButtonText: @Composable RowScope.() -> Unit =
    @Composable {
        Text("Отмена")
    }

internal val deleteTextbookQuestion: @Composable () -> Unit =
    @Composable {
        Text("Удалить учебник?")
    }

internal val okButtonText: @Composable RowScope.() -> Unit =
    @Composable {
        Text("Понятно")
    }

internal val yourPortfolioText: @Composable () -> Unit =
    @Composable {
        Text("Ваш портфель")
    }

internal val confidentialityText: @Composable RowScope.() -> Unit =
    @Composable {
        Text("Конфиденциальность")
    }

internal val licenseText: @Composable RowScope.() -> Unit =
    @Composable {
        Text("Лицензии открытого ПО")
    }

internal val editCardText: @Composable () -> Unit =
    @Composable {
        Text("Изменить карточку")
    }

/**
 * Edit and delete-copy each come as a label value and a separate icon value, so each part can fill
 * its own slot.
 */
internal val editIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            Icons.Filled.Edit,
            contentDescription = null
        )
    }

internal val deleteCopyText: @Composable () -> Unit =
    @Composable {
        Text("Удалить копию")
    }

internal val deleteOutlineIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            Icons.Filled.DeleteOutline,
            contentDescription = null
        )
    }
