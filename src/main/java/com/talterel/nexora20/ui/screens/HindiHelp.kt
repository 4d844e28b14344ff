package com.talterel.nexora20.ui.screens

/** Hindi help catalog. */
object HindiHelp {

    val home = BdHelpLocale(
        title = "\u092e\u0947\u0930\u093e \u0926\u093f\u0928 \u0915\u0948\u0938\u0947 \u0909\u092a\u092f\u094b\u0917 \u0915\u0930\u0947\u0902",
        intro = "\u0938\u0941\u092c\u0939-\u0936\u093e\u092e \u0915\u0940 \u0938\u092e\u0940\u0915\u094d\u0937\u093e \u2014 \u0906\u091c \u0915\u094d\u092f\u093e \u0915\u0930\u0928\u093e \u0939\u0948 \u092f\u0939\u093e\u0901 \u0926\u093f\u0916\u0924\u093e \u0939\u0948\u0964",
        steps = listOf(
            "\u0910\u092a \u0916\u094b\u0932\u0947\u0902 \u0914\u0930 \u092e\u0947\u0930\u093e \u0926\u093f\u0928 \u092a\u0930 \u091c\u093e\u090f\u0901 (\u092a\u0939\u0932\u093e \u0928\u093f\u091a\u0932\u093e \u091f\u0948\u092c)\u0964",
            "\u0939\u094b\u092e \u0915\u093e\u0930\u094d\u0921 \u0938\u094d\u0915\u094d\u0930\u0949\u0932 \u0915\u0930\u0947\u0902 \u2014 \u0932\u0915\u094d\u0937\u094d\u092f, \u092d\u094d\u0930\u092e\u0923, \u0932\u0902\u092c\u093f\u0924 \u0915\u093e\u0930\u094d\u092f \u0914\u0930 \u0915\u093e\u0930\u094d\u092f \u0938\u0942\u091a\u0940 \u092a\u0942\u0930\u094d\u0935\u093e\u0935\u0932\u094b\u0915\u0928 \u0926\u0947\u0916\u0947\u0902\u0964",
            "\u090a\u092a\u0930 \u0916\u094b\u091c \u0938\u0947 \u092a\u093e\u0930\u094d\u091f\u0940, \u0935\u0938\u094d\u0924\u0941 \u092f\u093e \u0911\u0930\u094d\u0921\u0930 \u0928\u0902\u092c\u0930 \u091c\u0932\u094d\u0926\u0940 \u0922\u0942\u0901\u0922\u0947\u0902\u0964",
            "\u0936\u0949\u0930\u094d\u091f\u0915\u091f \u091a\u093f\u092a (\u091c\u0948\u0938\u0947 \u0935\u093f\u0924\u0930\u0915 \u092d\u0941\u0917\u0924\u093e\u0928, \u0915\u093e\u0930\u094d\u092f \u0938\u0942\u091a\u0940) \u092a\u0930 \u091f\u0948\u092a \u0915\u0930\u0915\u0947 \u092e\u0949\u0921\u094d\u092f\u0942\u0932 \u0916\u094b\u0932\u0947\u0902\u0964",
            "\u0915\u093e\u0930\u094d\u092f \u0938\u0942\u091a\u0940 \u092a\u091f\u094d\u091f\u0940 \u0926\u0947\u0916\u0947\u0902 \u2014 \u0916\u0941\u0932\u0947 \u0915\u093e\u0930\u094d\u092f \u0915\u093e\u0930\u094d\u092f \u0938\u0942\u091a\u0940 \u091f\u0948\u092c \u092a\u0930 \u092d\u0940 \u0926\u093f\u0916\u0924\u0947 \u0939\u0948\u0902\u0964",
            "\u0926\u093f\u0928 \u0915\u0947 \u0905\u0902\u0924 \u092e\u0947\u0902 \u092b\u093f\u0930 \u0906\u090f\u0901 \u2014 \u0915\u0932 \u0915\u0947 \u0932\u093f\u090f \u0915\u094d\u092f\u093e \u0932\u0902\u092c\u093f\u0924 \u0939\u0948 \u0926\u0947\u0916\u0947\u0902\u0964",
        ),
        tips = listOf("\u092f\u0926\u093f \u0906\u0901\u0915\u0921\u093c\u0947 \u092a\u0941\u0930\u093e\u0928\u0947 \u0932\u0917\u0947\u0902 \u0924\u094b \u091f\u0948\u092c \u092c\u0926\u0932\u0915\u0930 \u0935\u093e\u092a\u0938 \u0906\u090f\u0901\u0964"),
    )

    /**
     * The steps list has seven entries. listOf keeps insertion order, so every consumer that walks
     * steps sees this exact sequence. Reordering it reorders the walkthrough.
     */
    val todo = BdHelpLocale(
        title = "\u092e\u0947\u0930\u0940 \u0915\u093e\u0930\u094d\u092f \u0938\u0942\u091a\u0940 \u0915\u0948\u0938\u0947 \u0909\u092a\u092f\u094b\u0917 \u0915\u0930\u0947\u0902",
        intro = "\u0935\u094d\u092f\u0915\u094d\u0924\u093f\u0917\u0924 \u0915\u093e\u0930\u094d\u092f \u0921\u093e\u092f\u0930\u0940 \u2014 \u0928\u094b\u091f \u0932\u093f\u0916\u0947\u0902 \u0914\u0930 \u092a\u0942\u0930\u093e \u0939\u094b\u0928\u0947 \u0924\u0915 \u0905\u0928\u0941\u0938\u0930\u0923 \u0915\u0930\u0947\u0902\u0964",
        steps = listOf(
            "\u091c\u0932\u094d\u0926\u0940 \u091c\u094b\u0921\u093c\u0947\u0902: \u090a\u092a\u0930 \u092c\u0949\u0915\u094d\u0938 \u092e\u0947\u0902 \u0932\u093f\u0916\u0947\u0902 \u0914\u0930 \u092d\u0947\u091c\u0947\u0902 \u0926\u092c\u093e\u090f\u0901 (\u0915\u0940\u092c\u094b\u0930\u094d\u0921 \u092a\u0930 \u092a\u0942\u0930\u094d\u0923 \u092d\u0940 \u091a\u0932\u0947\u0917\u093e)\u0964",
            "\u092a\u0942\u0930\u0940 \u091c\u093e\u0928\u0915\u093e\u0930\u0940: \u091f\u094d\u092f\u0942\u0928 \u091a\u093f\u0939\u094d\u0928 \u2192 \u0936\u0940\u0930\u094d\u0937\u0915, \u0936\u094d\u0930\u0947\u0923\u0940, \u0935\u094d\u092f\u0915\u094d\u0924\u093f, \u0928\u093f\u092f\u0924 \u0924\u093f\u0925\u093f, \u0905\u0928\u0941\u0938\u094d\u092e\u093e\u0930\u0915 \u092d\u0930\u0947\u0902\u0964",
            "\u091a\u093f\u092a \u0938\u0947 \u092b\u093c\u093f\u0932\u094d\u091f\u0930: \u0938\u092d\u0940, \u0906\u091c, \u0905\u0924\u093f\u0926\u0947\u092f, \u0906\u0917\u093e\u092e\u0940, \u0930\u094b\u0915, \u092a\u0942\u0930\u094d\u0923\u0964",
            "\u0928\u093e\u092e/\u0915\u0940\u0935\u0930\u094d\u0921 \u0938\u0947 \u0916\u094b\u091c\u0947\u0902; \u092a\u094d\u0930\u0915\u093e\u0930 \u0938\u0942\u091a\u0940 \u0938\u0947 \u0936\u094d\u0930\u0947\u0923\u0940 \u092b\u093c\u093f\u0932\u094d\u091f\u0930 \u0915\u0930\u0947\u0902\u0964",
            "\u0915\u093e\u0930\u094d\u0921 \u091f\u0948\u092a = \u0935\u093f\u0935\u0930\u0923; \u22ee \u092e\u0947\u0928\u0942 \u0938\u0947 \u0938\u0902\u092a\u093e\u0926\u0928, \u0930\u094b\u0915, \u0939\u091f\u093e\u090f\u0901\u0964",
            "\u091a\u0947\u0915\u092c\u0949\u0915\u094d\u0938 \u0938\u0947 \u092a\u0942\u0930\u094d\u0923 \u2014 \u0936\u093f\u0915\u093e\u092f\u0924 \u0905\u0932\u0917: \u092a\u0939\u0932\u0947 \u0938\u092e\u093e\u0927\u093e\u0928 \u092c\u0949\u0915\u094d\u0938 \u0916\u0941\u0932\u0947\u0917\u093e\u0964",
            "\u0936\u093f\u0915\u093e\u092f\u0924 \u0915\u093e\u0930\u094d\u092f: \u0938\u092e\u093e\u0927\u093e\u0928 \u0932\u093f\u0916\u0947\u0902 \u2192 \u0938\u0939\u0947\u091c\u0947\u0902 \u2192 \u0936\u093f\u0915\u093e\u092f\u0924\u094b\u0902 \u092e\u0947\u0902 \u092d\u0940 \u092c\u0902\u0926 \u0939\u094b \u091c\u093e\u090f\u0917\u093e\u0964",
        ),
        tips = listOf(
            "\u0915\u0948\u092a\u094d\u091a\u0930 \u092c\u0949\u0915\u094d\u0938 \u0932\u093f\u0916\u0924\u0947 \u0938\u092e\u092f \u092c\u0921\u093c\u093e \u0939\u094b\u0924\u093e \u0939\u0948 \u2014 \u0938\u0939\u0947\u091c\u0928\u0947 \u0938\u0947 \u092a\u0939\u0932\u0947 \u092a\u0942\u0930\u093e \u092a\u0922\u093c\u0947\u0902\u0964",
            "\u0938\u092e\u092f \u092a\u0930 \u0938\u0942\u091a\u0928\u093e \u091a\u093e\u0939\u093f\u090f \u0939\u094b \u0924\u094b \u092a\u0942\u0930\u094d\u0923 \u092b\u093c\u0949\u0930\u094d\u092e \u092e\u0947\u0902 \u0905\u0928\u0941\u0938\u094d\u092e\u093e\u0930\u0915 \u0938\u0947\u091f \u0915\u0930\u0947\u0902\u0964",
        ),
    )

    /**
     * This is the catalog-wide party entry. partyRetailers and partyApproach below cover single
     * tabs of the same screen. Wording changed here may need matching changes there.
     */
    val party = BdHelpLocale(
        title = "\u0917\u094d\u0930\u093e\u0939\u0915 \u0915\u0948\u0938\u0947 \u0909\u092a\u092f\u094b\u0917 \u0915\u0930\u0947\u0902",
        intro = "\u092a\u093e\u0930\u094d\u091f\u0940 \u092e\u093e\u0938\u094d\u091f\u0930 \u2014 \u092a\u0942\u0930\u0947 \u0910\u092a \u0915\u0947 \u0932\u093f\u090f \u0935\u093f\u0924\u0930\u0915 \u0914\u0930 \u0916\u0941\u0926\u0930\u093e \u0935\u093f\u0915\u094d\u0930\u0947\u0924\u093e \u0938\u0942\u091a\u0940\u0964",
        steps = listOf(
            "\u091f\u0948\u092c \u091a\u0941\u0928\u0947\u0902: \u0935\u093f\u0924\u0930\u0915, \u0916\u0941\u0926\u0930\u093e \u0935\u093F\u0915\u094d\u0930\u0947\u0924\u093e, \u092f\u093e \u0938\u0902\u092d\u093e\u0935\u093f\u0924 (\u092a\u094d\u0930\u0949\u0938\u094d\u092a\u0947\u0915\u094d\u091f) \u0938\u0942\u091a\u0940\u0964",
            "\u0916\u094b\u091c \u0915\u094d\u0937\u0947\u0924\u094d\u0930 \u092e\u0947\u0902 \u0928\u093e\u092e, \u0936\u0939\u0930 \u092f\u093e \u0915\u094b\u0921 \u0938\u0947 \u0916\u094b\u091c\u0947\u0902\u0964",
            "\u092a\u0902\u0915\u094d\u0924\u093f \u091f\u0948\u092a \u2192 \u092a\u093e\u0930\u094d\u091f\u0940 360 \u2014 \u092d\u094d\u0930\u092e\u0923, \u0928\u094b\u091f, \u091c\u0941\u0921\u093c\u093e \u0921\u0947\u091f\u093e\u0964",
            "\u0928\u092f\u093e \u091c\u094b\u0921\u093c\u0947\u0902: \u0938\u0942\u091a\u0940 \u092a\u0930 + / \u091c\u094b\u0921\u093c\u0947\u0902 \u092c\u091f\u0928 (\u092a\u093e\u0930\u094d\u091f\u0940 \u092a\u094d\u0930\u0915\u093e\u0930 \u0905\u0928\u0941\u0938\u093e\u0930 \u092b\u093C\u0940\u0932\u094d\u0921)\u0964",
            "\u092b\u0930\u094d\u092e \u0928\u093e\u092e, \u0938\u0902\u092a\u0930\u094d\u0915, \u0938\u094d\u0925\u093e\u0928, \u091c\u0940\u090f\u0938\u091f\u0940, \u0938\u094d\u0925\u093F\u0924\u093F \u092d\u0930\u0947\u0902 \u2014 \u0938\u0930\u094d\u0935\u0930 \u0915\u0940 \u092a\u0941\u0937\u094d\u091f\u093f \u0915\u0947 \u092c\u093e\u0926 \u0939\u0940 \u0938\u0939\u0947\u091c\u093e\u0964",
            "\u090a\u092a\u0930 \u2191 \u0905\u092a\u0932\u094b\u0921: \u0925\u094B\u0915 Excel; \u2193 \u0921\u093e\u0909\u0928\u0932\u094B\u0921: \u0938\u0942\u091a\u0940 \u0928\u093f\u0930\u094d\u092F\u093E\u0924\u0964",
            "\u0928\u093f\u0937\u094D\u0915\u094D\u0930\u093f\u092F \u092A\u093E\u0930\u094D\u091F\u093F\u092F\u094B\u0902 \u0915\u094B \u0928\u093F\u0937\u094D\u0915\u094D\u0930\u093F\u092F \u0930\u0916\u0947\u0902 \u0924\u093E\u0915\u093F \u0938\u0915\u094D\u0930\u093F\u092F \u092A\u094D\u0930\u0935\u093E\u0939 \u092E\u0947\u0902 \u0928 \u0906\u090F\u0901\u0964",
        ),
        tips = listOf("\u092F\u0939\u0940 \u092E\u093E\u0938\u094D\u091F\u0930 \u0915\u0949\u0932 \u0938\u0942\u091A\u0940, \u092C\u093E\u091C\u093C\u093E\u0930 \u092D\u094D\u0930\u092E\u0923, \u0936\u093F\u0915\u093E\u092F\u0924\u094B\u0902 \u092E\u0947\u0902 \u0909\u092A\u092F\u094B\u0917 \u0939\u094B\u0924\u093E \u0939\u0948 \u2014 \u0938\u0939\u0940 \u0921\u0947\u091F\u093E \u0930\u0916\u0947\u0902\u0964"),
    )

    /**
     * The tips list has two entries and is declared with named arguments. Order within steps still
     * matters, because each step follows from the one before it.
     */
    val grievances = BdHelpLocale(
        title = "\u0936\u093F\u0915\u093E\u092F\u0924 \u0915\u0948\u0938\u0947 \u0926\u0930\u094D\u091C \u0915\u0930\u0947\u0902",
        intro = "\u0935\u093f\u0924\u0930\u0915 \u0936\u093f\u0915\u093e\u092f\u0924 \u092F\u0939\u093E\u0901 \u091F\u094D\u0930\u0948\u0915 \u0915\u0930\u0947\u0902 \u2014 \u0916\u0941\u0932\u0947 \u0906\u0907\u091F\u092E \u092E\u0947\u0930\u0940 \u0915\u093E\u0930\u094D\u092F \u0938\u0942\u091A\u0940 \u092E\u0947\u0902 \u092D\u0940 \u0926\u093F\u0916\u0947\u0902\u0917\u0947\u0964",
        steps = listOf(
            "\u0928\u0940\u091a\u0947 \u0926\u093e\u090f\u0901 + \u0926\u092c\u093e\u090f\u0901 \u2192 \u0935\u093f\u0924\u0930\u0915 \u0936\u093F\u0915\u093E\u092F\u0924 \u092B\u093C\u0949\u0930\u094D\u092E \u0916\u0941\u0932\u0947\u0917\u093e\u0964",
            "\u0935\u093f\u0924\u0930\u0915: \u0938\u0942\u091A\u0940 \u0916\u094B\u0932\u0947\u0902 \u2192 \u092A\u0939\u0932\u0947 \u0938\u0915\u094D\u0930\u093F\u092F (A\u2013Z), \u092B\u093F\u0930 \u0928\u093F\u0937\u094D\u0915\u094D\u0930\u093F\u092F (A\u2013Z) \u2192 \u091A\u0941\u0928\u0947\u0902\u0964",
            "\u0938\u092E\u0938\u094D\u092F\u093E / \u0936\u093F\u0915\u093E\u092F\u0924: \u092E\u0941\u0926\u094D\u0926\u093E \u0938\u094D\u092A\u0937\u094D\u091F \u0932\u093F\u0916\u0947\u0902 (\u092C\u0949\u0915\u094d\u0938 \u0932\u093F\u0916\u0924\u0947 \u0938\u092E\u092F \u092C\u0921\u093C\u093E \u0939\u094B\u0924\u093E \u0939\u0948)\u0964",
            "\u0938\u092E\u0938\u094D\u092F\u093E \u0924\u093F\u0925\u093F: \u0924\u093F\u0925\u093F \u092B\u093C\u0940\u0932\u094d\u0921 \u091F\u0948\u092A \u2192 \u0915\u0948\u0932\u0947\u0902\u0921\u0930 \u2192 \u0924\u093F\u0925\u093F \u2192 \u0920\u0940\u0915\u0964",
            "\u0908\u092E\u0947\u0932 \u092D\u0947\u091C\u093E?: \u0928\u0939\u0940\u0902 = \u0906\u0917\u0947 \u092C\u0922\u093C\u0947\u0902; \u0939\u093E\u0901 = \u0905\u0924\u093F\u0930\u093F\u0915\u094D\u0924 \u092B\u093C\u0940\u0932\u094d\u0921 \u0926\u093F\u0916\u0947\u0902\u0917\u0947\u0964",
            "\u0939\u093E\u0901 \u092A\u0930: \u0908\u092E\u0947\u0932 \u0924\u093F\u0925\u093F (\u0915\u0948\u0932\u0947\u0902\u0921\u0930) \u0914\u0930 \u0935\u0948\u0915\u0932\u094d\u092A\u093F\u0915 \u0935\u093F\u0937\u092F \u2192 \u0938\u0939\u0947\u091C\u0947\u0902\u0964",
            "\u0916\u0941\u0932\u093E = \u0932\u0902\u092C\u093F\u0924; \u092C\u0902\u0926 = \u0938\u092E\u093E\u0927\u093E\u0928 \u0938\u0939\u093F\u0924 \u0907\u0924\u093F\u0939\u093E\u0938\u0964",
            "\u0928\u093F\u092A\u091F\u093E\u0928: \u0928\u093F\u092A\u091F\u093E\u092F\u093E \u091A\u093F\u0939\u094d\u0928\u093F\u0924 \u0915\u0930\u0947\u0902 (\u092F\u0939\u093E\u0901 \u092F\u093E \u0915\u093E\u0930\u094d\u092F \u0938\u0942\u091A\u0940) \u2192 \u0938\u092E\u093E\u0927\u093E\u0928 \u0932\u093F\u0916\u0947\u0902 \u2192 \u0938\u0939\u0947\u091C\u0947\u0902 \u0914\u0930 \u092C\u0902\u0926 \u0915\u0930\u0947\u0902\u0964",
        ),
        tips = listOf(
            "\u091C\u093F\u0928 \u0935\u093F\u0924\u0930\u0915\u094B\u0902 \u0915\u0940 \u0936\u093F\u0915\u093E\u092F\u0924 \u0939\u0948 \u0915\u0947\u0935\u0932 \u0909\u0928\u0915\u0947 \u091F\u0948\u092C \u090A\u092A\u0930 \u0926\u093F\u0916\u0924\u0947 \u0939\u0948\u0902\u0964",
            "\u092B\u093C\u0949\u0930\u094D\u092E \u0915\u0947 \u092C\u093E\u0939\u0930 \u091F\u0948\u092A \u0938\u0947 \u092C\u0902\u0926 \u0928\u0939\u0940\u0902 \u0939\u094B\u0924\u093E \u2014 \u0930\u0926\u094D\u0926 \u092F\u093E \u0938\u0939\u0947\u091C\u0947\u0902 \u0909\u092A\u092F\u094B\u0917 \u0915\u0930\u0947\u0902\u0964",
        ),
    )

    /**
     * The intro and steps keep FO, SO Pack, CI and Excel as Latin tokens inside the Hindi text.
     * They stay in that form so they read the same as the file and tab names used elsewhere.
     */
    val orderDesk = BdHelpLocale(
        title = "\u0911\u0930\u094d\u0921\u0930 \u0921\u0947\u0938\u094d\u0915 \u0915\u0948\u0938\u0947 \u0909\u092a\u092f\u094b\u0917 \u0915\u0930\u0947\u0902",
        intro = "FO / SO Pack / CI \u092B\u093C\u093E\u0907\u0932 \u0905\u092A\u0932\u094B\u0921, \u092E\u093F\u0932\u093E\u0928 \u0926\u0947\u0916\u0947\u0902, \u0911\u0930\u094D\u0921\u0930 \u0935\u093F\u0935\u0930\u0923 \u0916\u094B\u0932\u0947\u0902\u0964",
        steps = listOf(
            "\u0924\u0940\u0928 \u091F\u0948\u092C: \u0935\u093F\u0924\u0930\u0915 \u092D\u0930\u0947 \u0911\u0930\u094D\u0921\u0930 (FO), \u092C\u093F\u0915\u094D\u0930\u0940 \u0911\u0930\u094D\u0921\u0930, \u0935\u093E\u0923\u093F\u091C\u094D\u092F\u093F\u0915 \u091A\u093E\u0932\u093E\u0928 (CI)\u0964",
            "FO \u091F\u0948\u092C: FO \u0905\u092A\u0932\u094B\u0921 \u2192 Excel \u091A\u0941\u0928\u0947\u0902 \u2192 \u0935\u093F\u0924\u0930\u0915, \u092E\u093E\u0924\u094D\u0930\u093E \u0915\u0949\u0932\u092E, \u0938\u0940\u091C\u093C\u0928 \u2192 \u0938\u0939\u0947\u091C\u0947\u0902\u0964",
            "\u092C\u093F\u0915\u094D\u0930\u0940 \u0911\u0930\u094D\u0921\u0930: SO Pack \u0905\u092A\u0932\u094B\u0921 \u2192 \u0935\u093F\u0936\u094d\u0932\u0947\u0937\u0923 \u0914\u0930 FO \u0938\u0947 \u0938\u094D\u0935\u0924\u0903 \u092E\u093F\u0932\u093E\u0928; \u092A\u0902\u0915\u094D\u0924\u093F \u091F\u0948\u092A = \u0935\u093F\u0935\u0930\u0923\u0964",
            "CI \u091F\u0948\u092C: CI Excel \u0905\u092A\u0932\u094B\u0921; \u0935\u093F\u0924\u0930\u0915 \u0905\u0928\u0941\u0938\u093E\u0930 \u0938\u092E\u0942\u0939 \u2014 \u091F\u0948\u092A \u0915\u0930 \u091A\u093E\u0932\u093E\u0928 \u0926\u0947\u0916\u0947\u0902\u0964",
            "\u092A\u094D\u0930\u0924\u094D\u092F\u0947\u0915 \u091F\u0948\u092C \u092A\u0930 \u0930\u0940\u092B\u093C\u094D\u0930\u0947\u0936 \u2014 \u0928\u090F \u0905\u092A\u0932\u094B\u0921 \u0915\u0947 \u092C\u093E\u0926 \u0921\u0947\u091F\u093E \u0932\u093E\u090F\u0901\u0964",
            "\u0917\u0932\u0924 \u0905\u092A\u0932\u094B\u0921 \u0939\u091F\u093E\u090F\u0901: \u0926\u0947\u0930 \u0924\u0915 \u0926\u092C\u093E\u090F\u0901 / \u091A\u092F\u0928 \u092E\u094B\u0921 \u2192 \u0938\u0902\u0935\u093E\u0926 \u092E\u0947\u0902 \u092A\u0941\u0937\u094D\u091F\u093F\u0964",
            "\u0911\u0930\u094D\u0921\u0930 \u092A\u0902\u0915\u094d\u0924\u093F \u091F\u0948\u092A \u2192 \u091F\u094D\u0930\u0948\u0915\u093F\u0902\u0917 / \u092E\u093F\u0932\u093E\u0928 \u0935\u093F\u0935\u0930\u0923 \u0914\u0930 \u0926\u0938\u094D\u0924\u093E\u0935\u0947\u091C\u093C\u0964",
        ),
        tips = listOf("\u092C\u0921\u093C\u0947 Excel \u0905\u092A\u0932\u094B\u0921 \u092E\u0947\u0902 \u0938\u092E\u092F \u0932\u0917 \u0938\u0915\u0924\u093E \u0939\u0948 \u2014 \u0938\u092B\u0932\u0924\u093E \u0938\u0902\u0926\u0947\u0936 \u0915\u0940 \u092A\u094D\u0930\u0924\u0940\u0915\u094D\u0937\u093E \u0915\u0930\u0947\u0902\u0964"),
    )

    /**
     * tips is left out. A named argument can only be skipped when the constructor gives it a
     * default, so this entry gets whatever BdHelpLocale declares for tips.
     */
    val marketVisit = BdHelpLocale(
        title = "\u092C\u093E\u091C\u093C\u093E\u0930 \u092D\u094D\u0930\u092E\u0923 \u0915\u0948\u0938\u0947 \u0909\u092A\u092F\u094B\u0917 \u0915\u0930\u0947\u0902",
        intro = "\u0926\u0948\u0928\u093F\u0915 \u092C\u093E\u091C\u093C\u093E\u0930 \u092D\u094D\u0930\u092E\u0923 (DSR) \u0926\u0930\u094D\u091C \u2014 \u0916\u0941\u0926\u0930\u093E, \u0938\u094D\u091F\u0949\u0915, \u092A\u094D\u0930\u0924\u093F\u0938\u094D\u092A\u0930\u094D\u0927\u0940, \u0938\u092E\u0938\u094D\u092F\u093E\u090F\u0901\u0964",
        steps = listOf(
            "\u090A\u092A\u0930 \u092D\u094D\u0930\u092E\u0923 \u0924\u093f\u0925\u093f \u091A\u0941\u0928\u0947\u0902 \u2014 \u0906\u091C \u092F\u093E \u092A\u093F\u091B\u0932\u0940 \u0916\u0941\u0932\u0940 \u0924\u093f\u0925\u093f\u092F\u094B\u0902 \u092A\u0930 \u0938\u0939\u0947\u091C\u0947 \u092D\u094D\u0930\u092E\u0923\u0964",
            "+ \u092F\u093E \u092D\u094D\u0930\u092E\u0923 \u091C\u094B\u0921\u093c\u0947\u0902 \u2192 \u0909\u0938 \u0924\u093F\u0925\u093F \u0915\u093E DSR \u092B\u093C\u0949\u0930\u094D\u092E\u0964",
            "\u0916\u0941\u0926\u0930\u093E/\u0935\u093F\u0924\u0930\u0915, \u0938\u094D\u0925\u093E\u0928, \u092C\u094D\u0930\u093E\u0902\u0921, \u0938\u094D\u091F\u0949\u0915 \u0938\u094D\u0924\u0930, \u092A\u0930\u093F\u0923\u093E\u092E \u092D\u0930\u0947\u0902\u0964",
            "\u092A\u094D\u0930\u0924\u093F\u0938\u094D\u092A\u0930\u094D\u0927\u0940 \u092C\u094D\u0930\u093E\u0902\u0921, \u0915\u092E \u0938\u094D\u091F\u0949\u0915 \u0915\u093E\u0930\u0923, \u0938\u092E\u0938\u094D\u092F\u093E\u090F\u0901 \u2014 \u0938\u0942\u091A\u0940 \u0938\u0947 \u091C\u094B\u0921\u093c\u0947\u0902\u0964",
            "\u0938\u0939\u0947\u091C\u0947\u0902 \u2014 \u0915\u0947\u0935\u0932 \u0938\u0930\u094D\u0935\u0930 \u092A\u0941\u0937\u094D\u091F\u093F \u0915\u0947 \u092C\u093E\u0926 \u0938\u092B\u0932 (\u0911\u092B\u093C\u0932\u093E\u0907\u0928 \u092E\u093E\u0928\u0915\u0930 \u0928 \u0930\u0916\u0947\u0902)\u0964",
            "\u0928\u093F\u0930\u094D\u092F\u093E\u0924: \u0921\u093E\u0909\u0928\u0932\u094B\u0921 \u091A\u093F\u0939\u094d\u0928 \u0938\u0947 \u091A\u0941\u0928\u0940 \u0924\u093F\u0925\u093F/\u0905\u0935\u0927\u093F \u0915\u093E Excel\u0964",
            "\u092E\u0938\u094C\u0926\u093E: \u092B\u093C\u0949\u0930\u094D\u092E \u092C\u0940\u091A \u092E\u0947\u0902 \u091B\u094B\u0921\u093c\u0947\u0902 \u0924\u094B \u0935\u093E\u092A\u0938 \u0906\u0928\u0947 \u092A\u0930 \u092A\u0941\u0928\u0930\u094D\u0938\u094D\u0925\u093E\u092A\u093F\u0924 \u0939\u094B \u0938\u0915\u0924\u093E \u0939\u0948\u0964",
        ),
    )

    /**
     * This entry also omits tips and falls back to the constructor default. The first step says
     * search turns global at two or more characters. If that threshold changes in the screen
     * logic, this text goes stale, because nothing here reads it.
     */
    val articles = BdHelpLocale(
        title = "\u0935\u0938\u094D\u0924\u0941 \u092E\u093E\u0938\u094D\u091F\u0930 \u0915\u0948\u0938\u0947 \u0909\u092A\u092F\u094B\u0917 \u0915\u0930\u0947\u0902",
        intro = "\u0909\u0924\u094D\u092A\u093E\u0926 \u0938\u0942\u091A\u0940 \u0916\u094B\u091C\u0947\u0902 — \u092E\u0942\u0932\u094D\u092F, \u0938\u0940\u091C\u093C\u0928, \u0907\u0924\u093F\u0939\u093E\u0938\u0964",
        steps = listOf(
            "\u0938\u0942\u091A\u0940 \u0938\u094D\u0915\u094D\u0930\u0949\u0932 \u092F\u093E \u0916\u094B\u091C \u092E\u0947\u0902 \u091F\u093E\u0907\u092A (2+ \u0905\u0915\u094D\u0937\u0930 = \u0935\u0948\u0936\u094D\u0935\u093F\u0915 \u0916\u094B\u091C)\u0964",
            "\u0935\u0938\u094D\u0924\u0941 \u092A\u0902\u0915\u094D\u0924\u093F \u091F\u0948\u092A → \u0935\u093F\u0935\u0930\u0923 — MRP, \u0936\u094D\u0930\u0947\u0923\u093F\u092F\u093E\u0901, \u092E\u0942\u0932\u094D\u092F \u0907\u0924\u093F\u0939\u093E\u0938\u0964",
            "\u090A\u092A\u0930 ↑ \u0905\u092A\u0932\u094B\u0921: \u0935\u0938\u094D\u0924\u0941 \u092E\u093E\u0938\u094D\u091F\u0930 \u0925\u094B\u0915 Excel\u0964",
            "\u0905\u092A\u0932\u094B\u0921 \u0915\u0947 \u092C\u093E\u0926 \u0938\u0930\u094D\u0935\u0930 \u092A\u094D\u0930\u0938\u0902\u0938\u094D\u0915\u0930\u0923 \u0915\u0940 \u092A\u094D\u0930\u0924\u0940\u0915\u094D\u0937\u093E — \u092A\u0941\u0930\u093E\u0928\u093E \u0932\u0917\u0947 \u0924\u094B \u0930\u0940\u092B\u093C\u094D\u0930\u0947\u0936\u0964",
            "\u0916\u0941\u0926\u0930\u093E \u0915\u094B \u0915\u094B\u091F \u0926\u0947\u0928\u0947 \u0938\u0947 \u092A\u0939\u0932\u0947 \u0938\u0940\u091C\u093C\u0928-\u0935\u093E\u0930 \u092E\u0942\u0932\u094D\u092F \u0935\u093F\u0935\u0930\u0923 \u0926\u0947\u0916\u0947\u0902\u0964",
        ),
    )

    /**
     * There are no tips. Plain Devanagari starts partway through the second step, and that literal
     * mixes escapes and literal text. Its runtime value is the same as a fully escaped string.
     */
    val target = BdHelpLocale(
        title = "\u0932\u0915\u094D\u0937\u094D\u092F \u092C\u0928\u093E\u092E \u0909\u092A\u0932\u092C\u094D\u0927\u093F \u0915\u0948\u0938\u0947 \u0909\u092A\u092F\u094B\u0917 \u0915\u0930\u0947\u0902",
        intro = "\u0935\u093F\u0924\u094D\u0924\u0940\u092F \u0935\u0930\u094D\u0937 \u0932\u0915\u094D\u0937\u094d\u092F \u0914\u0930 \u0935\u093F\u0924\u0930\u0915-\u0935\u093E\u0930 \u0938\u0940\u091C\u093C\u0928 \u0905\u0928\u0941\u0938\u093E\u0930 \u0909\u092A\u0932\u092C\u094D\u0927\u093F \u0926\u0930\u094D\u091C \u0915\u0930\u0947\u0902\u0964",
        steps = listOf(
            "\u092A\u094D\u0930\u0924\u094D\u092F\u0947\u0915 \u0915\u093E\u0930\u094D\u0921 \u090F\u0915 \u0935\u093F\u0924\u094D\u0924\u0940\u092F \u0935\u0930\u094D\u0937 — \u091F\u0948\u092A \u0915\u0930 \u0935\u093F\u0924\u0930\u0915 \u092A\u0902\u0915\u094d\u0924\u093F\u092F\u093E\u0901 \u0935\u093F\u0938\u094d\u0924\u0943\u0924 \u0915\u0930\u0947\u0902\u0964",
            "\u0909\u0938 \u0935\u0930\u094D\u0937 \u0915\u0947 \u0932\u093F\u090F \u0935\u093F\u0924\u0930\u0915 \u0932\u0915\u094d\u0937\u094d\u092F (\u20B9) और उपलब्धि (\u20B9) जोड़ें/संपादित करें।",
            "उपनाम लंबी सूची में पहचान के लिए (वैकल्पिक)।",
            "अन्य पंक्तियाँ: योजना में हो तो गैर-वितरक लक्ष्य पंक्तियाँ।",
            "नया सीज़न: + से नया वित्तीय वर्ष बनाएँ।",
            "प्रत्येक पंक्ति सहेजें — सर्वर सफलता के बाद ही फ़ॉर्म बंद करें।",
            "डेस्कटॉप संपादन के बाद पुराना लगे तो रीफ़्रेश करें।",
        ),
    )

    /**
     * This entry keeps PJP and Excel in Latin script. The steps name Market Visit and My Day, so
     * renaming those screens' titles should also update the wording here.
     */
    val pjp = BdHelpLocale(
        title = "स्थायी यात्रा योजना कैसे उपयोग करें",
        intro = "मासिक भ्रमण योजना — किस दिन किस पार्टी का दौरा।",
        steps = listOf(
            "◀ ▶ से महीना बदलें — दिख रहे महीने की योजना लोड होती है।",
            "प्रत्येक दिन की कोषिका में नियोजित भ्रमण — दिन टैप कर प्रविष्टियाँ देखें/संपादित करें।",
            "भ्रमण जोड़ें: पार्टी प्रकार, नाम, उद्देश्य चुनें।",
            "Excel आयात: मानक PJP टेम्प्लेट हो तो ऊपर से आयात।",
            "बाज़ार भ्रमण से पूर्ण भ्रमण यहाँ दिख सकते हैं — साप्ताहिक अद्यतन रखें।",
            "मेरा दिन होम कार्ड से वर्तमान सप्ताह अवलोकन पर आ सकते हैं।",
        ),
    )

    /**
     * This is the home-level call list entry. callListBatch below covers the view inside one
     * batch, and the two share the closing back-arrow step. The single tip keeps the call list
     * apart from the party master.
     */
    val callList = BdHelpLocale(
        title = "कॉल सूची कैसे उपयोग करें",
        intro = "CFO / MBO आउटरीच — Excel अपलोड, कॉल करें, प्रति पंक्ति स्थिति ट्रैक करें।",
        steps = listOf(
            "होम पर बैच — बैच टैप कर कॉल पंक्तियाँ खोलें।",
            "नई सूची: + / अपलोड → Excel → कॉलम मैपिंग पुष्टि।",
            "प्रत्येक पंक्ति: फ़ोन चिह्न से डायल; स्थिति अपडेट (कॉल किया, अनुसरण, सौदा पूर्ण…)।",
            "कठिन कॉल पर नोट — स्थिति बदलने पर सर्वर पर सहेजा।",
            "फ़िल्टर चिप लंबी सूची संकुचित करें।",
            "निर्यात / डाउनलोड → बैच Excel डाउनलोड में।",
            "पीछे तीर → बैच सूची; अद्यतन सुरक्षित।",
        ),
        tips = listOf("कॉल सूची पार्टी मास्टर से अलग है — बाद में वितरक लिंक हो सकता है।"),
    )

    /**
     * The third and fourth steps use English status names: Called, Currently working, Follow up,
     * Deal done and All. The Hindi text points users at these labels by name, so renaming a status
     * means editing these steps as well.
     */
    val callListBatch = BdHelpLocale(
        title = "कॉल सूची बैच कैसे चलाएँ",
        intro = "एक अपलोड की गई सूची के अंदर — प्रत्येक पंक्ति कॉल कर स्थिति अपडेट करें।",
        steps = listOf(
            "कॉल सूची होम से बैच खोला — All में केवल अभी कॉल बाकी दुकानें।",
            "फ़ोन चिह्न से सीधे डायल करें।",
            "कॉल के बाद Called / Currently working / Follow up / Deal done — दुकान All से हट जाती है।",
            "पहले कॉल की हुई दुकानें Called, Currently working, Follow up चिप्स में देखें।",
            "पंक्ति पर नोट — सर्वर पर सहेजा जाता है।",
            "पीछे तीर → बैच सूची; अद्यतन पहले से सहेजे।",
        ),
    )

    /**
     * The steps list the modules of the distributor zone in hub order. Payments, statement of
     * account and secondary sale each have their own entry below; grievances has one above. Adding
     * a module to the hub means adding a step here and usually a new entry.
     */
    val distributorZoneHub = BdHelpLocale(
        title = "वितरक क्षेत्र कैसे उपयोग करें",
        intro = "वितरक भुगतान, खाता विवरण, द्वितीयक बिक्री और शिकायतों का केंद्र।",
        steps = listOf(
            "साइड मेनू → वितरक क्षेत्र खोलें।",
            "भुगतान स्थिति: सीज़न/श्रेणी जमा बनाम SO कुल।",
            "खाता विवरण: पार्टी GL Excel → पूरा विवरण।",
            "द्वितीयक बिक्री: प्रति वितरक मासिक राशि।",
            "शिकायतें: दर्ज और निपटान।",
            "मॉड्यूल खोलें — पीछे तीर से केंद्र पर वापस।",
        ),
    )

    /**
     * There are no tips. Deletion is described as going through a confirmation dialog, and
     * desktop-side changes as needing a manual refresh. Both are claims about the screen that this
     * text does not enforce.
     */
    val payments = BdHelpLocale(
        title = "भुगतान स्थिति कैसे उपयोग करें",
        intro = "वितरक के सीज़न/श्रेणी जमा उनके SO कुल के विरुद्ध ट्रैक करें।",
        steps = listOf(
            "सूची में प्रत्येक वितरक — टैप कर सीज़न/श्रेणी ब्लॉक विस्तृत करें।",
            "SO कुल, जमा राशि, शेष प्रति श्रेणी देखें।",
            "जमा जोड़ें: + → राशि, भुगतान तिथि (कैलेंडर), नोट → सहेजें।",
            "गलत जमा पंक्ति मेनू से हटाएँ — संवाद में पुष्टि।",
            "डेस्कटॉप से भुगतान जोड़ा हो तो रीफ़्रेश करें।",
            "मेरा दिन होम से सारांश चिप से यहाँ आ सकते हैं।",
        ),
    )

    /**
     * The third step keeps opening balance and closing balance in English inside the Hindi text.
     * The last step refers to the desktop SOA template by name.
     */
    val soa = BdHelpLocale(
        title = "खाता विवरण कैसे उपयोग करें",
        intro = "अपलोड किए GL Excel से पूर्ण पार्टी खाता विवरण बनाएँ।",
        steps = listOf(
            "अपलोड टैप → फ़ोन/संग्रह से पार्टी GL Excel चुनें।",
            "जनरेट की प्रतीक्षा — सर्वर पार्स करते समय प्रगति दिखेगी।",
            "विवरण स्क्रॉल — opening balance, पंक्तियाँ, closing balance।",
            "Excel डाउनलोड → डाउनलोड फ़ोल्डर में सहेजा।",
            "साफ़ / पीछे → नई पार्टी फ़ाइल के लिए अपलोड स्क्रीन।",
            "डेस्कटॉप Nexora SOA टेम्प्लेट जैसा प्रारूप सर्वोत्तम परिणाम देता है।",
        ),
    )

    /**
     * The first step says the distributor tabs show only distributors that have data. The second
     * step covers months that are not yet in the grid. This entry omits tips.
     */
    val secondarySale = BdHelpLocale(
        title = "द्वितीयक बिक्री कैसे उपयोग करें",
        intro = "प्रति वितरक मासिक द्वितीयक बिक्री राशि यहाँ दर्ज करें।",
        steps = listOf(
            "ऊपर वितरक टैब — जिनके डेटा हैं केवल उनके।",
            "महीना जोड़ें चिप से ग्रिड में नहीं दिख रहा महीना खोलें।",
            "महीना कोषिका टैप → राशि (₹) और वैकल्पिक नोट → सहेजें।",
            "प्रति वितरक महीने क्षैतिज स्क्रॉल।",
            "गलत प्रविष्टि कोषिका मेनू से हटाएँ — पुष्टि करें।",
            "डेस्कटॉप थोक अद्यतन के बाद रीफ़्रेश।",
        ),
    )

    /**
     * The steps run in the same order as the settings sub-entries that follow: profile, gdrive,
     * customize, notifications, updates, troubleshoot. Reordering the settings list in the app
     * should be mirrored both here and in the order of those entries.
     */
    val settingsHub = BdHelpLocale(
        title = "सेटिंग्स कैसे उपयोग करें",
        intro = "खाता, क्लाउड, थीम, अनुस्मारक और ऐप प्राथमिकताएँ।",
        steps = listOf(
            "साइड मेनू → सेटिंग्स (नीचे गियर)।",
            "मेरी प्रोफ़ाइल — लॉगिन नाम और कार्यक्षेत्र जानकारी।",
            "गूगल ड्राइव — अपलोड के लिए क्लाउड जोड़ें/हटाएँ।",
            "ऐप अनुकूलन — थीम, भाषा, बूट ध्वनि, मेनू क्रम।",
            "सूचनाएँ और अनुस्मारक — इस फ़ोन पर कार्य सूची अलर्ट अनुमति।",
            "अपडेट — ऐप संस्करण।",
            "नेक्सोरा समस्या निवारण — ध्वनि सहायक के लॉग प्रश्न।",
        ),
    )

    /**
     * This entry has five steps and no tips. It describes read-only profile fields, while theme
     * changes are pointed to the customize entry instead.
     */
    val profile = BdHelpLocale(
        title = "मेरी प्रोफ़ाइल कैसे उपयोग करें",
        intro = "कौन लॉगिन है — उपयोगकर्ता नाम, भूमिका, कार्यक्षेत्र।",
        steps = listOf(
            "सेटिंग्स → मेरी प्रोफ़ाइल।",
            "उपयोगकर्ता नाम और भूमिका पढ़ें।",
            "कार्यक्षेत्र नाम से पता चलता है किस कंपनी डेटा सिंक होता है।",
            "थीम ऐप अनुकूलन में बदलती है।",
            "बाहर निकलने पर लॉगिन स्क्रीन पर उपयोगकर्ता नाम इतिहास रहता है।",
        ),
    )

    /**
     * The steps follow the Google Sign-In flow: add, choose the account, then confirm that the
     * linked email is shown. The last step says to remove an account only when switching accounts.
     */
    val gdrive = BdHelpLocale(
        title = "गूगल ड्राइव कैसे जोड़ें",
        intro = "गूगल खाता जोड़ें ताकि नेक्सोरा ड्राइव से क्लाउड फ़ाइलें उपयोग कर सके।",
        steps = listOf(
            "सेटिंग्स → गूगल ड्राइव।",
            "जोड़ें दबाएँ — गूगल साइन-इन खुलेगा।",
            "टीम का गूगल खाता चुनें।",
            "सफलता के बाद जुड़ा ईमेल यहाँ दिखेगा।",
            "खाता बदलने पर ही हटाएँ — नए से फिर जोड़ें।",
        ),
    )

    /**
     * The language step hardcodes a count of seven languages in its text. Adding or dropping a
     * help language makes that number wrong unless it is edited here. fallbackTips gives the same
     * path to the language setting.
     */
    val customize = BdHelpLocale(
        title = "ऐप अनुकूलन कैसे उपयोग करें",
        intro = "थीम, ध्वनि, भाषा, मेनू क्रम — इस उपकरण पर सहेजा।",
        steps = listOf(
            "सेटिंग्स → ऐप अनुकूलन।",
            "ऐप थीम — रंग थीम चुनें।",
            "बूट ध्वनि — स्टार्टअप आवाज़ की मात्रा।",
            "भाषा — ℹ️ सहायता के लिए सात भाषाएँ।",
            "मेनू क्रम — देर तक दबाकर खींचें; सेटिंग्स अंत में।",
            "बाहर निकलने पर भी ये सेटिंग्स रहती हैं।",
        ),
    )

    /**
     * The exact-alarm step refers to the separate permission Android introduced in version 12 for
     * scheduling exact alarms. Ordinary notification permission is a different step listed before
     * it.
     */
    val notifications = BdHelpLocale(
        title = "अनुस्मारक कैसे सेट करें",
        intro = "इस Android फ़ोन पर कार्य सूची नियत समय अलर्ट की अनुमति।",
        steps = listOf(
            "सेटिंग्स → सूचनाएँ और अनुस्मारक।",
            "विज़ार्ड आए तो सूचना अनुमति दें।",
            "Android 12+ पर सटीक अलार्म अनुमति (समय पर अनुस्मारक)।",
            "कार्य सूची में नियत तिथि + अनुस्मारक सेट करें।",
            "अलर्ट बंद हों तो यहाँ अनुमति फिर जाँचें।",
        ),
    )

    /**
     * There are no tips. The last step states that mobile and desktop share one backend. Nothing
     * in this object checks that.
     */
    val updates = BdHelpLocale(
        title = "अपडेट कैसे देखें",
        intro = "कौन सा नेक्सोरा मोबाइल बिल्ड चल रहा है देखें।",
        steps = listOf(
            "सेटिंग्स → अपडेट।",
            "संस्करण नाम और बिल्ड नंबर पढ़ें।",
            "व्यवस्थापक से नया APK मिले तो स्थापित करें।",
            "डेस्कटॉप जैसा ही बैकएंड — अलग मोबाइल डेटाबेस नहीं।",
        ),
    )

    /**
     * The third and fourth steps describe row detail and CSV export to Downloads. askNexora's last
     * step sends users here, so the two entries refer to each other.
     */
    val troubleshoot = BdHelpLocale(
        title = "नेक्सोरा समस्या निवारण कैसे उपयोग करें",
        intro = "ध्वनि सहायक को पूछे गए प्रश्न — IT/सहायता के लिए।",
        steps = listOf(
            "सेटिंग्स → नेक्सोरा समस्या निवारण।",
            "आपके खाते के हाल के प्रश्न सूची में।",
            "पंक्ति टैप → पूरा प्रश्न और समय।",
            "ऊपर CSV निर्यात → डाउनलोड में व्यवस्थापक के लिए।",
            "अनावश्यक प्रविष्टियाँ हटाएँ — सर्वर सिंक।",
        ),
    )

    /**
     * The single tip points users to the per-screen help entries in this catalog. The last step
     * names the troubleshoot screen, which keeps both entries tied to that settings path.
     */
    val askNexora = BdHelpLocale(
        title = "नेक्सोरा से पूछें कैसे उपयोग करें",
        intro = "नेक्सोरा ध्वनि/लेख सहायक — फ़ीचर कैसे काम करते हैं पूछें।",
        steps = listOf(
            "मेनू → नेक्सोरा से पूछें, या मेरा दिन शॉर्टकट।",
            "माइक्रोफ़ोन अनुमति — स्पष्ट बोलें।",
            "या लेख बॉक्स में टाइप कर भेजें।",
            "उत्तर पढ़ें — साफ़ से नई बातचीत।",
            "शीट बंद करने पर चैट रीसेट — अगली बार नया।",
            "प्रश्न सेटिंग्स → समस्या निवारण में दिखते हैं।",
        ),
        tips = listOf("किसी स्क्रीन के चरणबद्ध मार्गदर्शन के लिए उस स्क्रीन के ℹ️ भी दबाएँ।"),
    )

    /**
     * This is the retailer-tab companion to party. Its search step describes a local filter on
     * this tab only, while party describes search across the whole master.
     */
    val partyRetailers = BdHelpLocale(
        title = "खुदरा विक्रेता टैब कैसे उपयोग करें",
        intro = "खुदरा पार्टी मास्टर — वितरक से जुड़े दुकानें।",
        steps = listOf(
            "ग्राहक → खुदरा विक्रेता टैब।",
            "खोज इस टैब में स्थानीय फ़िल्टर — नाम, शहर, कोड।",
            "पंक्ति टैप → पार्टी 360।",
            "जोड़ें: + — मूल वितरक, संपर्क, जीएसटी।",
            "थोक ↑ अपलोड / ↓ डाउनलोड।",
            "निष्क्रिय खुदरा को निष्क्रिय रखें।",
        ),
    )

    /**
     * This is the prospect-tab companion to party. Its last step describes moving a prospect into
     * the distributor tab, so it follows the tab order given in party's first step.
     */
    val partyApproach = BdHelpLocale(
        title = "संभावित टैब कैसे उपयोग करें",
        intro = "संभावित वितरक जिनसे संपर्क कर रहे हैं — मुख्य मास्टर से पहले।",
        steps = listOf(
            "ग्राहक → संभावित टैब।",
            "फर्म, मालिक, फ़ोन, शहर, श्रेणियाँ जोड़ें।",
            "समय के साथ नोट — रूपांतरण से पहले इतिहास।",
            "कुछ बाज़ार भ्रमण से सिंक हो सकते हैं।",
            "पुष्टि पर वितरक टैब में पूर्ण वितरक बनाएँ।",
        ),
    )

    /**
     * fallbackIntro, fallbackSteps and fallbackTips are loose values rather than a BdHelpLocale.
     * Their title has to come from fallbackTitle, which needs the screen title at call time.
     * Together they make up one generic help set.
     */
    val fallbackIntro = "इस स्क्रीन के विस्तृत चरण जल्द जोड़े जाएँगे — अभी ये मूल बातें अपनाएँ।"
    /**
     * These are five generic steps in a fixed order, and listOf keeps that order. One step keeps
     * the English word navigate inside the Hindi text.
     */
    val fallbackSteps = listOf(
        "स्क्रीन के बटन और चिप देखें — मुख्य क्रियाएँ वहीं हैं।",
        "आवश्यक फ़ील्ड भरें; सहेजें/जमा करें दबाएँ और सफलता संदेश की प्रतीक्षा करें।",
        "सर्वर पुष्टि के बिना पूर्ण न मानें (डेस्कटॉप नेक्सोरा जैसा)।",
        "पीछे तीर या निचले टैब से navigate करें — सहेजा डेटा सर्वर पर रहता है।",
        "ऐप अपडेट के बाद फिर ℹ️ दबाएँ — नए मॉड्यूल की पूरी मार्गदर्शिका यहाँ।",
    )
    /**
     * This gives the language path as Settings, then App customization, then Language. It must
     * follow the customize entry if that menu path changes.
     */
    val fallbackTips = listOf("भाषा: सेटिंग्स → ऐप अनुकूलन → भाषा।")

    /**
     * The screen title is placed before a fixed Hindi suffix with a single space between them. For
     * example, "Reports" becomes "Reports कैसे उपयोग करें". An empty screenTitle gives a string
     * that starts with a space. A title that already ends in the suffix gets it a second time.
     */
    fun fallbackTitle(screenTitle: String) = "$screenTitle कैसे उपयोग करें"
}
