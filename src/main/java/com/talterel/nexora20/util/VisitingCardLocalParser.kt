package com.talterel.nexora20.util

import com.talterel.nexora20.data.model.VisitingCardFields

/** Heuristic parser that extracts visiting-card fields from raw text on the device. */
object VisitingCardLocalParser {

    private val emailRe = Regex("[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}", RegexOption.IGNORE_CASE)
    private val phoneRe =
        Regex("""(?:\+?\d{1,3}[\s-]?)?(?:\(?\d{2,5}\)?[\s-]?)?\d{5,10}(?:[\s-]?\d{3,6})?""")
    private val gstRe =
        Regex("""\b\d{2}[A-Z]{5}\d{4}[A-Z][A-Z0-9]Z[A-Z0-9]\b""", RegexOption.IGNORE_CASE)
    private val panRe = Regex("""\b[A-Z]{5}\d{4}[A-Z]\b""")
    private val webRe = Regex(
        """(?:https?://)?(?:www\.)?[a-z0-9.-]+\.[a-z]{2,}(?:/\S*)?""",
        RegexOption.IGNORE_CASE
    )
    private val cityRe = Regex(
        "\\b(Mumbai|Delhi|Noida|Gurgaon|Gurugram|Pune|Bengaluru|Bangalore|Hyderabad|Chennai|" +
            "Kolkata|Ahmedabad|Jaipur|Chandigarh|Lucknow|Indore|Surat|Nagpur|Goa|New Delhi|Faridabad|Ghaziabad)\\b",
        RegexOption.IGNORE_CASE
    )

    fun parseRawText(text: String): VisitingCardFields {
        // Blank input returns all-null fields without parsing.
        if (text.isBlank()) return emptyFields()
        // "\r\n" becomes two newlines and the empty line between them is filtered out, so CR, LF
        // and CRLF input split the same way.
        val lines = text.replace("\r", "\n")
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

        var company: String? = null
        var contactPerson: String? = null
        var mobile: String? = null
        var email: String? = null
        var website: String? = null
        var address: String? = null
        var city: String? = null
        var gstNo: String? = null
        var pan: String? = null
        var remarks: String? = null

        email = emailRe.find(text)?.value?.lowercase()
        gstNo = gstRe.find(text)?.value?.uppercase()
        // A PAN embedded in the GST number is not reported separately
        pan = panRe.find(text)?.value?.takeIf { !gstNo.orEmpty().startsWith(it) && !gstNo.orEmpty().contains(it) }
            ?.uppercase()
        val emailRanges = emailRe.findAll(text).map { it.range }.toList()
        website = webRe.findAll(text)
            .filter { m -> emailRanges.none { e -> m.range.first <= e.last && e.first <= m.range.last } }
            .map { it.value }
            .firstOrNull { !it.contains("@") }

        val phones = mutableListOf<String>()
        for (m in phoneRe.findAll(text)) {
            val digits = m.value.filter { it.isDigit() }
            // Only matches with 10 to 13 digits count as phones. For example, "+91 98765 43210"
            // has 12 digits and is kept, while a 6-digit PIN code is dropped.
            if (digits.length in 10..13) {
                phones.add(m.value.trim())
            }
        }
        if (phones.isNotEmpty()) {
            mobile = phones[0].filter { it.isDigit() || it == '+' }
        }

        // Lines among the first 12 that look like names or address parts
        val nameLike = ArrayList<String>()
        // Only the first 12 lines are considered for company, contact person and address.
        for (ln in lines.take(12)) {
            val lower = ln.lowercase()
            if (ln.contains("@") || webRe.containsMatchIn(ln)) continue
            // Spaces are removed first so that a line holding only a number, like "98765 43210",
            // is skipped as a whole.
            if (phoneRe.matches(ln.replace(" ", ""))) continue
            if (ln.length in 2..80 &&
                listOf("gst", "pan", "cin", "phone", "mobile", "tel", "fax", "email").none { lower.contains(it) }
            ) {
                nameLike.add(ln)
            }
        }
        if (nameLike.isNotEmpty()) company = nameLike[0]
        // Position decides the role. The first kept line is the company, and the second is the
        // contact person only if it has at most five words. The third to fifth lines form the
        // address.
        if (nameLike.size > 1 && nameLike[1].split("\\s+".toRegex()).size <= 5) {
            contactPerson = nameLike[1]
        }
        if (nameLike.size > 2) {
            address = nameLike.subList(2, minOf(5, nameLike.size)).joinToString(", ")
        }

        city = cityRe.find(text)?.value

        if (phones.size > 1) {
            // Only the second and third phones are listed, and any further ones are dropped.
            remarks = "Also: " + phones.subList(1, minOf(3, phones.size)).joinToString(", ")
        }

        return normalize(
            VisitingCardFields(
                company = company,
                contactPerson = contactPerson,
                mobile = mobile,
                email = email,
                website = website,
                address = address,
                city = city,
                gstNo = gstNo,
                pan = pan,
                remarks = remarks
            )
        )
    }

    fun localConfidence(fields: VisitingCardFields): LocalCardConfidence {
        val name = fields.company?.trim().orEmpty()
        val person = fields.contactPerson?.trim().orEmpty()
        val mobile = fields.mobile?.trim().orEmpty()
        val email = fields.email?.trim().orEmpty()
        val gst = fields.gstNo?.trim().orEmpty()
        val hasName = name.isNotBlank() || person.isNotBlank()
        val hasContact = mobile.isNotBlank() || email.isNotBlank()
        // HIGH needs a name or GST number plus a mobile or email, or both mobile and email.
        // Anything else is LOW.
        return when {
            hasName && hasContact -> LocalCardConfidence.HIGH
            mobile.isNotBlank() && email.isNotBlank() -> LocalCardConfidence.HIGH
            gst.isNotBlank() && hasContact -> LocalCardConfidence.HIGH
            else -> LocalCardConfidence.LOW
        }
    }

    /**
     * True when any one of company, contact person, mobile or email is non-blank.
     */
    fun hasCoreFields(fields: VisitingCardFields): Boolean =
        !fields.company.isNullOrBlank() ||
            !fields.contactPerson.isNullOrBlank() ||
            !fields.mobile.isNullOrBlank() ||
            !fields.email.isNullOrBlank()

    private fun normalizeField(v: String?): String? =
        v?.trim()?.takeIf { it.isNotBlank() }

    private fun normalize(fields: VisitingCardFields): VisitingCardFields = VisitingCardFields(
        company = normalizeField(fields.company),
        contactPerson = normalizeField(fields.contactPerson),
        designation = normalizeField(fields.designation),
        mobile = normalizeField(fields.mobile)?.filter { it.isDigit() || it == '+' }?.takeIf { m ->
            m.count { it.isDigit() } >= 8
        },
        email = normalizeField(fields.email)?.lowercase(),
        website = normalizeField(fields.website),
        address = normalizeField(fields.address),
        city = normalizeField(fields.city),
        gstNo = normalizeField(fields.gstNo)?.uppercase()?.replace(" ", ""),
        pan = normalizeField(fields.pan)?.uppercase()?.replace(" ", ""),
        customerType = normalizeField(fields.customerType),
        remarks = normalizeField(fields.remarks)
    )

    private fun emptyFields() = VisitingCardFields()
}
