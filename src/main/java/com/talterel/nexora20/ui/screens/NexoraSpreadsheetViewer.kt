package com.talterel.nexora20.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talterel.nexora20.data.model.StorageSpreadsheetPreview
import com.talterel.nexora20.data.model.StorageSpreadsheetSheet
import java.util.Locale

@Composable
fun NexoraSpreadsheetViewerSheet(
    preview: StorageSpreadsheetPreview?,
    isLoading: Boolean,
    error: String?,
    onDismiss: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme

    val sheets = preview?.sheets.orEmpty()
    val selectedTabKey = preview?.fileName
    // Keyed by file name, so opening a different file resets the selection to the first sheet,
    // while the same file keeps its chosen tab.
    var selectedTabState by remember(selectedTabKey) { mutableIntStateOf(0) }
    // Clamps a stale index after the sheet list shrinks, e.g. 3 sheets with state 5 gives 2. The
    // upper bound is floored at 0 so an empty list gives the range 0..0 instead of an invalid
    // range that coerceIn would reject.
    val selectedTab = selectedTabState.coerceIn(0, (sheets.size - 1).coerceAtLeast(0))
    // Null when there are no sheets, which routes to the "No rows to show" branch below.
    val activeSheet = sheets.getOrNull(selectedTab)

    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = scheme.surface,
        ) {
            Column(
                modifier =
                    Modifier.fillMaxSize()
                        .statusBarsPadding()
                        .padding(horizontal = 16.dp)
                        .padding(top = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            "NEXORA",
                            style = MaterialTheme.typography.labelSmall,
                            color = scheme.primary,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = preview?.fileName ?: "Spreadsheet",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            "Google Drive · in-app preview",
                            style = MaterialTheme.typography.labelSmall,
                            color = scheme.onSurface.copy(alpha = 0.5f),
                        )
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Filled.Close, contentDescription = "Close")
                    }
                }
                Spacer(Modifier.height(10.dp))

                // Order matters: loading wins over a stale error, and an error wins over the empty
                // message.
                when {
                    isLoading -> {
                        Box(Modifier.fillMaxWidth().height(240.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                    error != null -> {
                        Text(error, color = scheme.error)
                    }
                    activeSheet == null -> {
                        Text(
                            "No rows to show",
                            color = scheme.onSurface.copy(alpha = 0.6f),
                        )
                    }
                    else -> {
                        // The tab row is only shown when there is more than one sheet to choose
                        // between.
                        if (sheets.size > 1) {
                            ScrollableTabRow(
                                selectedTabIndex = selectedTab,
                                modifier = Modifier.fillMaxWidth(),
                                edgePadding = 0.dp,
                            ) {
                                sheets.forEachIndexed { index, sheet ->
                                    Tab(
                                        selected = selectedTab == index,
                                        onClick = { selectedTabState = index },
                                        text = {
                                            Text(
                                                sheet.name ?: "Sheet ${index + 1}",
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                        },
                                    )
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                        SpreadsheetSheetTable(sheet = activeSheet)
                    }
                }
            }
        }
    }
}

@Composable
private fun SpreadsheetSheetTable(
    sheet: StorageSpreadsheetSheet,
) {
    val scheme = MaterialTheme.colorScheme
    val rows = sheet.rows.orEmpty()
    // Rows may be ragged, so the widest row sets the column count; shorter rows are padded when
    // drawn.
    val colCount = rows.maxOfOrNull { it.size } ?: 0
    // At most 24 columns are rendered, e.g. a widest row of 30 cells shows 24.
    val displayCols = colCount.coerceAtMost(24)
    // One scroll state shared by all rows keeps the columns aligned.
    val horizontalScroll = rememberScrollState()

    // Parts with no data are dropped, so the line can be empty and is then not shown.
    val meta =
        listOfNotNull(
            sheet.rowCount?.let { "$it rows" },
            sheet.colCount?.let { "$it cols" },
            if (sheet.truncatedRows == true || sheet.truncatedCols == true) "preview trimmed" else null,
        ).joinToString(" · ")

    if (meta.isNotBlank()) {
        Text(
            meta,
            style = MaterialTheme.typography.labelSmall,
            color = scheme.onSurface.copy(alpha = 0.5f),
            modifier = Modifier.padding(bottom = 8.dp),
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Rows are keyed by position, so the header is always index 0.
        itemsIndexed(rows, key = { index, _ -> index }) { rowIndex, cells ->
            SpreadsheetDataRow(
                cells = cells,
                displayCols = displayCols,
                isHeader = rowIndex == 0,
                isLastRow = rowIndex == rows.lastIndex,
                rowIndex = rowIndex,
                horizontalScroll = horizontalScroll,
                scheme = scheme,
            )
        }
    }
}

@Composable
private fun SpreadsheetDataRow(
    cells: List<String>,
    displayCols: Int,
    isHeader: Boolean,
    isLastRow: Boolean,
    rowIndex: Int,
    horizontalScroll: ScrollState,
    scheme: ColorScheme,
) {
    val cellBorder = scheme.outline.copy(alpha = 0.45f)
    Row(
        modifier = Modifier.horizontalScroll(horizontalScroll).height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Reached when every row is empty. One placeholder cell is drawn so the row still has
        // height and borders.
        if (displayCols == 0) {
            SpreadsheetCell(
                value = "—",
                isHeader = false,
                isFirstCol = true,
                isLastCol = true,
                isFirstRow = rowIndex == 0,
                isLastRow = isLastRow,
                borderColor = cellBorder,
                background = scheme.surface,
            )
        } else {
            repeat(displayCols) { colIndex ->
                val raw = cells.getOrElse(colIndex) { "" }
                val display = raw.ifBlank { "—" }
                val backgroundColor =
                    when {
                        // The header tint takes precedence. Because row 0 is the header, striping
                        // only shows on data rows 2, 4, and so on.
                        isHeader -> scheme.primary.copy(alpha = 0.08f)
                        rowIndex % 2 == 0 -> scheme.surfaceVariant.copy(alpha = 0.18f)
                        else -> scheme.surface
                    }
                SpreadsheetCell(
                    value = display,
                    isHeader = isHeader,
                    isFirstCol = colIndex == 0,
                    isLastCol = colIndex == displayCols - 1,
                    isFirstRow = rowIndex == 0,
                    isLastRow = isLastRow,
                    borderColor = cellBorder,
                    background = backgroundColor,
                )
            }
        }
    }
}

@Composable
private fun SpreadsheetCell(
    value: String,
    isHeader: Boolean,
    isFirstCol: Boolean,
    isLastCol: Boolean,
    isFirstRow: Boolean,
    isLastRow: Boolean,
    borderColor: Color,
    background: Color,
) {
    // Each row is a separate Row, so a fixed cell width is what keeps the columns lined up under
    // the shared scroll.
    Box(
        modifier =
            Modifier.width(108.dp)
                .fillMaxHeight()
                .background(background)
                .cellGridBorder(
                    borderColor = borderColor,
                    drawTop = isFirstRow,
                    drawBottom = true,
                    drawStart = isFirstCol,
                    drawEnd = true,
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = value,
            style =
                if (isHeader) {
                    MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
                } else {
                    MaterialTheme.typography.bodySmall
                },
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Draws grid lines on the chosen cell edges; top and start are only drawn where no neighbour already draws them. */
private fun Modifier.cellGridBorder(
    borderColor: Color,
    drawTop: Boolean,
    drawBottom: Boolean,
    drawStart: Boolean,
    drawEnd: Boolean,
    strokeWidth: Dp = 1.dp,
): Modifier =
    drawBehind {
        val stroke = strokeWidth.toPx()
        val w = size.width
        val h = size.height
        if (drawTop) {
            drawLine(borderColor, Offset(0f, 0f), Offset(w, 0f), stroke)
        }
        if (drawBottom) {
            drawLine(borderColor, Offset(0f, h), Offset(w, h), stroke)
        }
        if (drawStart) {
            drawLine(borderColor, Offset(0f, 0f), Offset(0f, h), stroke)
        }
        if (drawEnd) {
            drawLine(borderColor, Offset(w, 0f), Offset(w, h), stroke)
        }
    }

fun gdriveFileSupportsInAppPreview(fileName: String?): Boolean {
    // Locale.ROOT keeps the extension match independent of the device language. Null or an empty
    // name never matches.
    val lower = (fileName ?: "").lowercase(Locale.ROOT)
    return lower.endsWith(".pdf") ||
        lower.endsWith(".xlsx") ||
        lower.endsWith(".xls") ||
        lower.endsWith(".csv")
}
