package com.velnerio.feature.inventory.model

import kotlinx.serialization.Serializable

/**
 * 재고 입고 기능에서 쓰는 카테고리.
 *
 * 카테고리 이름은 표기가 다양함(띄어쓰기 유무, 별칭 등).
 * [parse] 로 이 4개 고정군 중 하나로 정규화하고, 못 잡히면 null 을 돌려준다.
 */
@Serializable
enum class InventoryCategory(val label: String, val description: String) {
    COFFEE("도도커피", "커피"),
    FOOD("헤이밥", "식품"),
    LIQUOR("술", "술·맥주"),
    OTHER("기타", "그 밖의 물건");

    /** 라벨 끝 글자의 받침에 맞춰 "으로"/"로" 를 붙인다 (ㄹ 받침은 "로"). */
    val labelWithRo: String
        get() {
            val last = label.last()
            // Hangul syllables run from 0xAC00 in blocks of 28; a remainder of 0 means no final
            // consonant, e.g. "술" has a final and takes "로", "기타" has none and takes "로".
            val hasFinal = last in '가'..'힣' && (last.code - 0xAC00) % 28 != 0
            // Remainder 8 is the ㄹ final, which takes "로" like a vowel ending, so "술" gives "술로"
            // rather than "술으로".
            val finalIsL = hasFinal && (last.code - 0xAC00) % 28 == 8
            return if (hasFinal && !finalIsL) label + "으로" else label + "로"
        }

    companion object {
        /** 기본 카테고리. */
        val DEFAULT = OTHER

        /**
         * 표기가 다양한 카테고리 문자열을 정규화하는 별칭표.
         * 키는 [parse] 가 입력을 trim + lowercase + 공백·가운뎃점 제거한 뒤 넘기는 형태와 대응한다.
         */
        private val SYNONYMS: Map<Set<String>, InventoryCategory> = buildMap {
            // No alias may appear in two sets; the first set in insertion order would win.
            put(setOf("도도", "커피", "coffee", "카페", "원두"), COFFEE)
            put(setOf("헤이", "밥", "식품", "음식", "food", "식자재", "분식"), FOOD)
            put(setOf("주류", "맥주", "liquor", "beer", "alcohol", "소주", "와인", "술맥주"), LIQUOR)
            put(setOf("other", "etc", "그외", "그밖", "그밖의물건", "나머지"), OTHER)
        }

        /** 저장된 안정 문자열(enum.name) → enum. 일치하는 게 없으면 [DEFAULT]. */
        fun fromStored(name: String?): InventoryCategory =
            fromStoredOrNull(name) ?: DEFAULT

        /** 저장된 안정 문자열(enum.name) → enum. 일치하는 게 없으면 null. */
        fun fromStoredOrNull(name: String?): InventoryCategory? =
            entries.firstOrNull { it.name == name }

        /**
         * 표기가 다양한 카테고리 문자열을 4개군으로 정규화한다.
         * 매칭에 실패하면 null 을 반환한다.
         */
        fun parse(raw: String?): InventoryCategory? {
            if (raw == null) return null
            // Lowercasing before the lookup means the Latin aliases must be stored lowercase;
            // removing spaces and '·' lets "술·맥주" match the alias "술맥주".
            val normalized = raw.trim().lowercase().filterNot { it.isWhitespace() || it == '·' }
            if (normalized.isEmpty()) return null
            // enum name 또는 라벨과 정확히 일치할 때
            entries.firstOrNull { it.name.lowercase() == normalized || it.label == normalized }
                ?.let { return it }
            // 별칭표 매칭 — 입력이 별칭 집합 안에 통째로 들어있으면 그 category
            SYNONYMS.entries.firstOrNull { (aliases, _) -> normalized in aliases }?.value?.let { return it }
            return null
        }
    }
}
