package com.talterel.nexora20.ui.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Back carries a content description because the button shows only an icon. The icons in NextLabel
 * and SaveVisitLabel pass null because their Text already labels the button.
 */
internal val BackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

internal val SkipLabel: @Composable RowScope.() -> Unit = { Text("Skip") }

internal val NextLabel: @Composable RowScope.() -> Unit = { Text("Next", fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(8.dp))
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null) }

internal val SaveVisitLabel: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Check, null)
                    Spacer(Modifier.width(8.dp))
                    Text("Save visit", fontWeight = FontWeight.Bold) }

/**
 * The step index lives only in this composition and starts at 0 again when the screen leaves and
 * re-enters. Plain remember does not keep it across configuration changes.
 */
internal val QuestionnaireScreen: @Composable () -> Unit = { val step = remember { mutableIntStateOf(0) }
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Wash, Paper, Paper)
                )
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The guard keeps step at 0 or above. On the first step the button stays visible
                // but does nothing.
                IconButton(onClick = { if (step.intValue > 0) step.intValue -= 1 }, content = BackIcon)
                Column(Modifier.weight(1f)) {
                    Text(
                        "Retailer visit",
                        color = Ink.copy(alpha = 0.55f),
                        letterSpacing = 0.8.sp,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text("Lakeview Linen House", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                }
                Surface(shape = RoundedCornerShape(12.dp), color = Ink.copy(alpha = .08f)) {
                    // The counter is one-based, so step 0 reads "1/n".
                    Text(
                        "${step.intValue + 1}/${steps.size}",
                        color = Ink,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { (step.intValue + 1f) / steps.size },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp),
                color = Teal,
                trackColor = Wash,
                strokeCap = StrokeCap.Round,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                steps[step.intValue],
                color = Teal,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                when (step.intValue) {
                    0 -> "Who is this retailer — 30 seconds."
                    1 -> "What brands win here — tap chips."
                    2 -> "How BD feels at this outlet."
                    3 -> "Only if something hurts — skip if fine."
                    4 -> "Where can we place next — the money step."
                    else -> "One score. Then save & done."
                },
                color = Ink.copy(alpha = .55f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(14.dp))
            // weight(1f) gives this Column the height left after the header, so only the step
            // content scrolls while the header and progress bar stay in place.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Branches 0 to 4 are fixed steps and else catches every later index, so this
                // order must match the titles in steps and the hints above.
                when (step.intValue) {
                    0 -> DummyProfileStep()
                    1 -> DummyBrandsStep()
                    2 -> DummyBdPulseStep()
                    3 -> DummyIssuesStep()
                    4 -> DummyPlacementStep()
                    else -> DummyScoreStep()
                }
                // Leaves room for the bottom action bar.
                Spacer(Modifier.height(88.dp))
            }
        }
        // This Surface is drawn after the Column in the same Box, so it overlays the bottom of the
        // scrolling content. It is 16 dp of padding twice plus a 52 dp or 54 dp button, about 84
        // to 86 dp tall, which the 88 dp spacer under the step content clears.
        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
            shadowElevation = 8.dp,
            color = Color.White.copy(alpha = .96f),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This is the only place step grows, and the branch is gone on the last index, so
                // step can never pass steps.lastIndex.
                if (step.intValue < steps.lastIndex) {
                    // Skip and Next both move to the following step.
                    TextButton(
                        modifier = Modifier.weight(0.35f),
                        onClick = { step.intValue += 1 },
                        content = SkipLabel,
                    )
                    // The weights split the width left after the 12 dp gap 35:65, so Next is
                    // nearly twice as wide as Skip.
                    Button(
                        modifier = Modifier.weight(0.65f).height(52.dp),
                        shape = RoundedCornerShape(16.dp),
                        onClick = { step.intValue += 1 },
                        content = NextLabel,
                    )
                } else {
                    Button(
                        modifier = Modifier.fillMaxWidth().height(54.dp),
                        shape = RoundedCornerShape(16.dp),
                        onClick = { },
                        content = SaveVisitLabel,
                    )
                }
            }
        }
    }
}

/**
 * background comes before padding, so it fills the whole area including the inset. padding comes
 * before verticalScroll, so the 20 dp inset stays fixed while the content scrolls inside it.
 */
internal val OutputsOverview: @Composable () -> Unit = { Column(
                Modifier
                    .fillMaxSize()
                    .background(Paper)
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Text("One visit · two outputs", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(
                    "App stores the full questionnaire. HO Excel stays classic DSR only.",
                    color = Ink.copy(alpha = .55f),
                )
                Spacer(Modifier.height(20.dp))
                SplitCard(
                    title = "Saved on phone / server",
                    subtitle = "Visit intelligence",
                    items = listOf(
                        "Outlet type, monthly business, categories",
                        "Top brands + why they win",
                        "1–5 BD ratings",
                        "Pain points + pending since",
                        "Placement potential ₹ + next action",
                        "Opportunity score A / B / C / D",
                    ),
                    accent = Teal,
                )
                Spacer(Modifier.height(12.dp))
                SplitCard(
                    title = "Sent to Head Office",
                    subtitle = "July DSR Excel columns only",
                    items = listOf(
                        "Date · Customer · Contact · MBO/AWD",
                        "Type A/B/C · Address · City",
                        "Existing/New · Order lacs",
                        "BED / BATH / TOB · Competitor brands",
                        "Branding · Feedback · SM remarks",
                    ),
                    accent = Gold,
                )
                Spacer(Modifier.height(20.dp))
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = Wash,
                    border = BorderStroke(1.dp, Ink.copy(alpha = .08f)),
                    content = WeekRollupContent,
                )
            } }

/**
 * Referenced from inside the OutputsOverview lambda, so it is read at composition time and can be
 * declared after it.
 */
internal val WeekRollupContent: @Composable () -> Unit = { Column(Modifier.padding(16.dp)) {
                        Text("Week rollup (for you / SM)", fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(8.dp))
                        // ₹1.20L is 1.20 lakh, that is ₹1,20,000.
                        Text("8 visits · 3 prospects · ₹1.20L potential · 2 placements · 3 issues · 4 follow-ups")
                        Text(
                            "This summary can live in-app. HO file does not need every chip.",
                            modifier = Modifier.padding(top = 6.dp),
                            color = Ink.copy(alpha = .5f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    } }

/**
 * This lambda has no container of its own. Its children stack only when it is called inside a
 * Column, and the same holds for the other step contents below.
 */
internal val ProfileStepContent: @Composable () -> Unit = { DummyField("Shop", "Lakeview Linen House")
            DummyField("Owner", "Sam")
            DummyField("Mobile", "5550100199")
            DummyField("City / market", "Central market")
            DummyField("Distributor", "Example Traders")
            Spacer(Modifier.height(8.dp))
            Text("Outlet type", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            ChipRow(listOf("Premium", "Mid", "Mass"), selected = "Mid")
            Spacer(Modifier.height(12.dp))
            DummyField("Approx. annual HT business", "₹ 2.5 L")
            Spacer(Modifier.height(8.dp))
            Text("Main categories", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            ChipRow(
                listOf("Bedsheet", "Towel", "Comforter", "Blanket", "Others"),
                multi = true,
                multiSelected = setOf("Bedsheet", "Towel"),
            ) }

internal val BrandsStepContent: @Composable () -> Unit = { Text("Brands on shelf", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            ChipRow(
                listOf("Bombay Dyeing", "Spaces", "Portico", "Trident", "Raymond Home", "Local/Other"),
                multi = true,
                multiSelected = setOf("Bombay Dyeing", "Spaces", "Local/Other"),
            )
            Spacer(Modifier.height(14.dp))
            Text("Top 3 selling", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            ChipRow(listOf("Spaces", "Bombay Dyeing", "Local"), multi = true, multiSelected = setOf("Spaces", "Local"))
            Spacer(Modifier.height(14.dp))
            Text("Why they win", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            ChipRow(
                listOf("Price", "Designs", "Quality", "Margin", "Schemes", "Availability", "Brand pull", "Credit"),
                multi = true,
                multiSelected = setOf("Price", "Designs", "Margin"),
            )
            Spacer(Modifier.height(14.dp))
            Text("Is BD available?", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            ChipRow(listOf("Yes – Regularly", "Occasionally", "Not available"), selected = "Occasionally") }

/**
 * Each Pair is a label and a rating on the 1–5 scale named in the overview. The forEach
 * destructures it into the two RatingRow arguments.
 */
internal val BdPulseStepContent: @Composable () -> Unit = { Text("What sells / what stalls", color = Teal, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            DummyField("Sells well", "Bedsheets mid-range")
            DummyField("Not moving", "Heavy comforters")
            DummyField("Fast price range", "₹799 – ₹1,299")
            Spacer(Modifier.height(12.dp))
            Text("Rate Bombay Dyeing", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            listOf(
                "Product Quality" to 4,
                "Designs" to 3,
                "Price" to 3,
                "Margin" to 2,
                "Availability" to 3,
                "Distributor service" to 3,
                "Schemes" to 2,
                "Brand support" to 3,
            ).forEach { (label, rating) ->
                RatingRow(label, rating)
            } }

internal val IssuesStepContent: @Composable () -> Unit = { Text("Any BD issue right now?", fontWeight = FontWeight.SemiBold)
            Text(
                "Leave empty if the visit is clean — no guilt.",
                color = Ink.copy(alpha = .45f),
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            ChipRow(
                listOf(
                    "Stock", "Delivery", "Damaged", "Packing", "Claim pending",
                    "Billing", "Distributor", "Scheme", "Price", "No support", "Other",
                ),
                multi = true,
                multiSelected = setOf("Stock", "Scheme"),
            )
            Spacer(Modifier.height(12.dp))
            DummyField("Retailer said", "Need faster replenishment on bestsellers")
            DummyField("Pending since", "June")
            DummyField("Expects from BD", "Scheme + priority supply") }

internal val PlacementStepContent: @Composable () -> Unit = { Surface(
                shape = RoundedCornerShape(14.dp),
                color = Gold.copy(alpha = .12f),
                border = BorderStroke(1.dp, Gold.copy(alpha = .35f)),
                content = PlacementHeadline,
            )
            Spacer(Modifier.height(12.dp))
            ChipRow(
                listOf("Bedsheets", "Towels", "Comforters", "Blankets", "Pillows", "Other"),
                multi = true,
                multiSelected = setOf("Bedsheets", "Towels"),
            )
            Spacer(Modifier.height(12.dp))
            DummyField("Initial order potential", "₹ 45,000")
            Spacer(Modifier.height(8.dp))
            Text("What unlocks the order?", fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            ChipRow(
                listOf(
                    "Assortment", "Price points", "Scheme", "Margin",
                    "Faster supply", "Display", "Replacement", "Distributor visit", "Samples",
                ),
                multi = true,
                multiSelected = setOf("Scheme", "Faster supply"),
            )
            Spacer(Modifier.height(12.dp))
            ChipRow(
                listOf("Ready to Order", "Interested", "Follow-up Required", "Not Interested"),
                selected = "Interested",
            )
            Spacer(Modifier.height(8.dp))
            DummyField("Next action", "Share AW scheme card + towel pack")
            DummyField("Responsible", "Sales")
            DummyField("Follow-up", "12 Aug 2026") }

/**
 * This val is read only when PlacementStepContent runs, and by then every top-level val in this
 * file is set, so it can be declared below its user.
 */
internal val PlacementHeadline: @Composable () -> Unit = { Text("Most important — what can we place now?", Modifier.padding(12.dp), color = Gold, fontWeight = FontWeight.Bold) }

/**
 * Exactly one option is selected, matching "Pick one".
 */
internal val ScoreStepContent: @Composable () -> Unit = { Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Storefront, null, tint = Teal)
                Spacer(Modifier.width(10.dp))
                Column {
                    Text("Retailer Opportunity Score", fontWeight = FontWeight.Bold)
                    Text(
                        "Pick one — management rollups use this.",
                        color = Ink.copy(alpha = .5f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            ScoreOption(
                "A",
                "High potential",
                "Immediate placement / order possible",
                selected = false,
            )
            ScoreOption(
                "B",
                "Medium potential",
                "Follow-up + support required",
                selected = true,
            )
            ScoreOption("C", "Low potential", "Maintain relationship", selected = false)
            ScoreOption("D", "Issue retailer", "Fix problem before business talk", selected = false)
            Spacer(Modifier.height(16.dp))
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = Wash,
                content = ScoreSummaryContent,
            ) }

internal val ScoreSummaryContent: @Composable () -> Unit = { Column(Modifier.padding(14.dp)) {
                    Text("This visit will contribute to", fontWeight = FontWeight.SemiBold)
                    // These figures repeat the placement step's ₹45,000 potential and the Stock
                    // and Scheme chips from the issues step. They are literal text, so they must
                    // be edited by hand if those steps change.
                    Text("1 prospect · ₹45k potential · 1 placement · 1 follow-up · issues: stock/scheme")
                    Text(
                        "HO Excel: only classic DSR columns. Full score stays in Nexora.",
                        modifier = Modifier.padding(top = 6.dp),
                        color = Ink.copy(alpha = .5f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                } }
