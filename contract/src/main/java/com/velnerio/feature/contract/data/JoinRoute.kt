package com.velnerio.feature.contract.data

import kotlinx.serialization.Serializable

@Serializable
enum class JoinRoute(val label: String, private val aliases: List<String>) {
    /**
     * Entry order matters: isNewSubOption compares ordinals against NEW, so entries after NEW
     * count as its sub-options and reordering changes that result.
     */
    REREGISTER("재등록", listOf("재등록", "재가입", "재계약", "재등록회원", "연장")),
    NEW("신규", listOf("신규", "신규가입", "신규등록", "신규회원")),
    REFERRAL("소개", listOf("소개", "지인소개", "지인추천", "추천", "지인")),
    INTERNET("인터넷", listOf("인터넷", "온라인", "인터넷검색", "네이버", "검색", "블로그", "sns", "인스타", "인스타그램", "카페")),
    BANNER("현수막", listOf("현수막", "플래카드", "플랜카드", "배너")),
    FLYER("전단지", listOf("전단지", "전단", "찌라시", "리플렛", "광고지")),
    OTHER("기타", listOf("기타", "etc", "other"));

    /** NEW 뒤에 선언된 항목(소개/인터넷/현수막 등)인지. */
    val isNewSubOption: Boolean get() = ordinal > NEW.ordinal

    companion object {
        /**
         * Matches free text by enum name, label or alias; the match rules live in matchOption and
         * decodeSet.
         */
        fun fromText(raw: String?) = matchOption(raw, entries, { it.name }, { it.label }, { it.aliases })
        fun decode(stored: String?) = decodeSet(stored) { n -> entries.firstOrNull { it.name == n } }
    }
}
