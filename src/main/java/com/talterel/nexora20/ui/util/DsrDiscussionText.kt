package com.talterel.nexora20.ui.util

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.talterel.nexora20.data.api.CompanyBrand

import org.json.JSONObject

private val DsrQuestionColor = Color(0xFF121212)

/**
 * The list is rebuilt on each call, so the brand label is read at call time. List order is display
 * order.
 */
fun getNewDistributorQaFieldDefs(): List<NdQaFieldDef> = listOf(
    NdQaFieldDef("last_fy_turnover", "Aapka last financial year ka total turnover kitna tha?"),
    NdQaFieldDef("current_brands", "Aap currently kaun-kaun se brands distribute kar rahe hain?"),
    NdQaFieldDef("top_brands_monthly_sales", "Aapke current top brands ki average monthly sales kitni hai?"),
    NdQaFieldDef("category_monthly_sales", "Relevant product category mein aapki current average monthly sales kitni hai?"),
    NdQaFieldDef("sales_team_size", "Aapki total sales team size kitni hai?"),
    NdQaFieldDef("field_sales_count", "Field sales mein currently kitne sales executives / salesmen kaam kar rahe hain?"),
    NdQaFieldDef("active_retailers_count", "Aapke network mein total kitne active retailers / dealers / MBOs hain?"),
    NdQaFieldDef("monthly_billing_outlets", "Har month approximately kitne active outlets ko actual billing hoti hai?"),
    NdQaFieldDef("strongest_market", "Aapki strongest market / territory kaunsi hai?"),
    NdQaFieldDef("coverage_areas", "Aap regularly kaun-kaun se cities, districts aur markets cover karte hain?"),
    NdQaFieldDef("competing_brands_yn", "Kya aap currently ${CompanyBrand.label()} ke competing brands distribute kar rahe hain?", "competing_brands_list"),
    NdQaFieldDef("credit_period", "Aapka average retailer credit period aur collection cycle kitna hai?"),
    NdQaFieldDef("initial_investment", "${CompanyBrand.label()} ke business ke liye aap kitna initial stock / investment comfortably maintain kar sakte hain?"),
    NdQaFieldDef("monthly_target_commit", "${CompanyBrand.label()} ke liye aap realistic monthly sales target kitna commit kar sakte hain?"),
    NdQaFieldDef("outlets_activate_3_6_months", "Agar ${CompanyBrand.label()} ki distributorship milti hai, toh first 3–6 months mein kitne active outlets open / activate kar sakte hain?"),
)

fun containsDsrQaLines(text: String): Boolean =
    text.lines().any { it.trimStart().startsWith("Q:", ignoreCase = true) }

/** Lines starting with "Q:" are drawn bold in [questionColor]; other lines stay plain. */
fun buildDsrQaAnnotatedString(
    text: String,
    questionColor: Color = DsrQuestionColor,
): AnnotatedString = buildAnnotatedString {
    text.lines().forEachIndexed { index, line ->
        if (index > 0) append('\n')
        // Leading spaces and a lowercase "q:" still count as a question line, matching
        // containsDsrQaLines.
        if (line.trimStart().startsWith("Q:", ignoreCase = true)) {
            withStyle(
                SpanStyle(
                    color = questionColor,
                    fontWeight = FontWeight.Bold,
                ),
            ) { append(line) }
        } else {
            append(line)
        }
    }
}

@Composable
fun DsrDiscussionText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    useQaHighlight: Boolean = containsDsrQaLines(text),
) {
    if (useQaHighlight) {
        // Rebuilt only when the text changes.
        val annotated = remember(text) { buildDsrQaAnnotatedString(text) }
        Text(
            text = annotated,
            modifier = modifier,
            style = style,
        )
    } else {
        Text(
            text = text,
            modifier = modifier,
            style = style,
        )
    }
}

@Composable
fun DsrQaPairText(
    question: String,
    answer: String,
    modifier: Modifier = Modifier,
    answerStyle: TextStyle = MaterialTheme.typography.bodyMedium,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The "Q: " prefix makes the whole question bold through the same rule.
        Text(
            text = buildDsrQaAnnotatedString("Q: $question"),
            style = answerStyle,
        )
        // A blank answer leaves out the "A:" line, as formatNewDistributorQaBlock does.
        if (answer.isNotBlank()) {
            Text(
                text = "A: $answer",
                modifier = Modifier.padding(top = 4.dp),
                style = answerStyle,
            )
        }
    }
}

private fun JSONObject.readQaValue(key: String): String? {
    if (!has(key) || isNull(key)) return null
    val value = opt(key)?.toString()?.trim().orEmpty()
    // A stored string that reads "null" counts as no answer, the same as a missing key or a JSON
    // null.
    return value.ifBlank { null }?.takeUnless { it == "null" }
}

/** Question/answer pairs from the New Distributor answers followed by any custom_qa entries. */
fun buildNewDistributorQaPairs(qa: JSONObject): List<Pair<String, String>> {
    val pairs = mutableListOf<Pair<String, String>>()
    for (def in getNewDistributorQaFieldDefs()) {
        // Unanswered fields are skipped, so pairs keep the order of the field list but may have
        // gaps.
        val answer = qa.readQaValue(def.key) ?: continue
        // A "Yes" on competing brands gets the list appended, e.g. "Yes — X, Y". Any other answer,
        // or a missing list, is shown as is.
        val displayAnswer = if (def.key == "competing_brands_yn" && answer.equals("Yes", ignoreCase = true)) {
            val list = qa.readQaValue("competing_brands_list")
            if (list != null) "$answer — $list" else answer
        } else {
            answer
        }
        pairs += def.question to displayAnswer
    }
    qa.optJSONArray("custom_qa")?.let { custom ->
        for (index in 0 until custom.length()) {
            val item = custom.optJSONObject(index) ?: continue
            val question = item.optString("question").trim()
            val answer = item.optString("answer").trim()
            if (question.isBlank() && answer.isBlank()) continue
            // A custom entry with only an answer still shows, under "—". Entries with neither
            // question nor answer are dropped.
            pairs += (question.ifBlank { "—" }) to answer
        }
    }
    return pairs
}

fun formatNewDistributorQaBlock(qa: JSONObject): String =
    buildNewDistributorQaPairs(qa).joinToString("\n") { (question, answer) ->
        if (answer.isNotBlank()) {
            "Q: $question\nA: $answer"
        } else {
            "Q: $question"
        }
    }

fun formatNewDistributorQaFromIntel(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    return try {
        // Malformed JSON and a missing "new_distributor_qa" object both give null rather than
        // throwing.
        val qa = JSONObject(raw).optJSONObject("new_distributor_qa") ?: return null
        // If no field has an answer the block is empty, so it also returns null.
        formatNewDistributorQaBlock(qa).takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    }
}
