package com.velnerio.feature.inventory.model

/** 작은 한국어 문장/조사 도우미. */
internal object KoreanText {

    /** 단어 끝소리에 맞춘 주격 조사 '이/가'. 받침 있으면 '이', 없으면 '가'. */
    fun josaIGa(word: String): String {
        val last = word.trim().lastOrNull() ?: return "이(가)"
        // Non-Hangul endings such as digits or Latin letters give no known final sound, so both
        // forms are shown.
        if (last !in '\uAC00'..'\uD7A3') return "이(가)"
        // Hangul syllables repeat finals every 28 code points; offset 0 means no final consonant,
        // e.g. '금' (0xAE08, offset 2732 = 97·28+16) gets "이".
        return if ((last.code - 0xAC00) % 28 != 0) "이" else "가"
    }

    /** 미입력 필드를 한 문장으로 ("금액이 비어 있어요"). */
    fun missingFieldsSentence(labels: List<String>): String {
        val joined = labels.joinToString("·")
        // The particle follows the last label only, since only its final sound is read.
        return "$joined${josaIGa(joined)} 비어 있어요."
    }

    /** 금액을 한글 단위로 ("1억 2,000만원", "6,000원"). */
    fun amountWords(amount: Long): String {
        // Zero and negative amounts both read as "0원".
        if (amount <= 0L) return "0원"
        val eok = amount / 100_000_000
        // Example: 120,006,000 splits into 1 eok, 2,000 man and 6,000, giving "1억 2,000만 6,000원".
        val man = (amount % 100_000_000) / 10_000
        val rest = amount % 10_000
        val parts = buildList {
            if (eok > 0) add("${DraftText.groupThousands(eok.toString())}억")
            if (man > 0) add("${DraftText.groupThousands(man.toString())}만")
            if (rest > 0) add(DraftText.groupThousands(rest.toString()))
        }
        return "${parts.joinToString(" ")}원"
    }
}
