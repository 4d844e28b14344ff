package com.talterel.nexora20.ui.hop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject

/** Journal ledger row: accent bar, reference, date, amount, debit/credit accounts and narration. */
@Composable
internal fun JournalEntryRowContent(
    entry: JsonObject,
    ref: String,
) {
                            // IntrinsicSize.Min makes the row as tall as its tallest child, so the
                            // accent bar's fillMaxHeight stretches to the text column instead of
                            // collapsing.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .height(IntrinsicSize.Min),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The bar is 4dp wide and uses the same blue as the reference
                                // text.
                                Box(
                                    Modifier
                                        .width(4.dp)
                                        .fillMaxHeight()
                                        .background(Color(0xFF2563EB)),
                                )
                                // weight(1f) gives the text column all width left after the bar.
                                Column(
                                    Modifier.padding(14.dp).weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                    horizontalAlignment = Alignment.Start,
                                ) {
                                    Row(
                                        Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Only the reference is weighted, so the date and amount
                                        // keep their natural width at the right edge and a long
                                        // reference gives up space to them.
                                        Text(
                                            "Ref #$ref",
                                            modifier = Modifier.weight(1f),
                                            color = Color(0xFF2563EB),
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                        Text(dmy(entry.str("date")), color = A_FAINT, fontSize = 12.sp)
                                        Spacer(Modifier.width(8.dp))
                                        Text(
                                            money(entry.num("amount")),
                                            color = A_INK,
                                            fontSize = 15.sp,
                                            fontWeight = FontWeight.ExtraBold,
                                        )
                                    }
                                    // A blank account shows a dash, so the line never shows the
                                    // bare "DR" label. One line with an ellipsis keeps the row
                                    // height stable.
                                    Text(
                                        "DR  " + (entry.str("main_debit").ifBlank { "—" }),
                                        color = A_INK,
                                        fontSize = 13.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    Text(
                                        "CR  " + (entry.str("main_credit").ifBlank { "—" }),
                                        color = A_INK,
                                        fontSize = 13.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    // The placeholder appears only when the description is blank.
                                    // A non-blank description is shown without a prefix and is cut
                                    // at two lines.
                                    Text(
                                        entry.str("description").ifBlank { "Narration: —" },
                                        color = A_MUTED,
                                        fontSize = 12.sp,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                            }
}

private fun JsonObject.num(k: String): Double = num(this, k)

/** An amount as "₹1,234.50". */
private fun money(v: Double): String = "₹" + inrA.format(v)
