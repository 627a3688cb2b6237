package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord
import java.text.Collator
import java.util.IdentityHashMap
import java.util.Locale

/**
 * 정규화한 연락처로 단말에서 계약을 회원 단위로 그룹핑한다.
 *
 * 실무 입력 특성:
 *  - 연락처 없는 계약은 같은 정규화 이름의 연락처 회원이 "정확히 1명"일 때만 그 회원에 합친다
 *    (동명이인이 있으면 합치지 않는다). 그 밖에는 이름 단위로, 이름도 없으면 계약 단위로 둔다.
 *  - 같은 폰에 여러 이름이 붙어 다니는 경우(가족 공용폰 등):
 *    그 폰을 쓰는 이름이 2개 이상일 때만 (이름) 단위로 분리해
 *    서로 다른 사람이 한 회원으로 섞이지 않게 한다.
 */
object MemberGrouping {

    /** 회원 키/중복 판정용 정규화: 공백 전부 제거 + 소문자. */
    fun normalizedName(name: String): String =
        name.filterNot { it.isWhitespace() }.lowercase()

    private fun nameKey(r: ContractRecord): String? =
        normalizedName(r.name).takeIf { it.isNotEmpty() }?.let { "n:$it" }

    /** 계약 하나의 입력값만으로 결정적으로 정해지는 기본 그룹 키:
     *  숫자만 남긴 연락처가 충분히 길면 연락처, 아니면 이름, 이름도 없으면 계약 ID. */
    fun keyOf(r: ContractRecord): String {
        val phone = r.phone.filter { it.isDigit() }
        if (phone.length >= MIN_PHONE_DIGITS) return "p:$phone"
        return nameKey(r) ?: "c:${r.id}"
    }

    /**
     * An empty input returns an empty list.
     */
    fun group(contracts: List<ContractRecord>): List<Member> {
        // Split by keyOf, so digits shorter than MIN_PHONE_DIGITS count as no phone. For example,
        // "123-4567" keeps 7 digits and falls to the name key.
        val (withPhone, withoutPhone) = contracts.partition { keyOf(it).startsWith("p:") }

        // 연락처 있는 계약 1차 그룹핑.
        val byPhone = LinkedHashMap<String, MutableList<ContractRecord>>()
        withPhone.forEach { byPhone.getOrPut(keyOf(it)) { mutableListOf() }.add(it) }
        // 확정된 회원 키를 명시적으로 기록한다 — 키 문자열을 재파싱하지 않는다.
        val memberKeyOf = IdentityHashMap<ContractRecord, String>()
        // 회원 키별 계약 버킷 — 동시에 채운다 (1차에서 확정된 키가 불변이라 가능).
        val buckets = LinkedHashMap<String, MutableList<ContractRecord>>()
        byPhone.forEach { (phoneKey, list) ->
            val names = list.map { normalizedName(it.name) }.filter { it.isNotEmpty() }.distinct()
            // Blank names are filtered out, so one name plus blank entries is not shared. The
            // blank ones stay on the plain phone key.
            val shared = names.size > 1 // 한 폰에 이름 2개 이상 → 공용폰
            list.forEach { r ->
                val n = normalizedName(r.name)
                // For example, "p:01012345678|n:abc".
                val key = if (shared && n.isNotEmpty()) "$phoneKey|n:$n" else phoneKey
                memberKeyOf[r] = key
                buckets.getOrPut(key) { mutableListOf() }.add(r)
            }
        }

        // 이름 단서 회수: 정규화 이름으로 이미 잡힌 회원 키를 찾아둔다.
        val nameToPhoneKeys = HashMap<String, MutableSet<String>>() // nameKey -> 회원 키
        withPhone.forEach { r ->
            val nk = nameKey(r) ?: return@forEach
            // Safe only because the loop above already stored a key for every record in withPhone.
            // On a shared phone this gives the per-name key. One name seen on two phones gets two
            // keys, so it is never merged below.
            nameToPhoneKeys.getOrPut(nk) { mutableSetOf() }.add(memberKeyOf.getValue(r))
        }
        withoutPhone.forEach { r ->
            val nk = nameKey(r)
            // 같은 이름 회원이 정확히 1명일 때만 합친다 (동명이인 → 기본 키).
            val key = nk?.let { nameToPhoneKeys[it] }
                ?.takeIf { it.size == 1 }?.first() ?: keyOf(r)
            // Unmatched contracts with the same normalized name share one n: bucket.
            buckets.getOrPut(key) { mutableListOf() }.add(r)
        }

        // 회원 키별로 이미 모인 계약을 그대로 회원 객체로 만든다.
        val members = buckets.map { (key, list) ->
            Member(key, list.sortedWith(ContractRecord.newestFirst))
        }

        // 최근 계약일 순, 그다음 최근 입력 시각 순
        return members.sortedWith(
            compareByDescending<Member> { it.latestDate }.thenByDescending { it.latest.createdAt },
        )
    }

    /** contractId 를 포함한 회원을 먼저 찾고, 없으면 회원 key 로 찾는다. */
    fun find(members: List<Member>, key: String?, contractId: Long?): Member? {
        if (contractId != null) {
            // The contract ID is checked first because a member key changes when a second name
            // joins its phone.
            members.firstOrNull { m -> m.contracts.any { it.id == contractId } }?.let { return it }
        }
        if (key != null) return members.firstOrNull { it.key == key }
        return null
    }

    fun sort(members: List<Member>, sort: MemberSort): List<Member> = when (sort) {
        MemberSort.RECENT -> members.sortedWith(
            compareByDescending<Member> { it.latestDate }.thenByDescending { it.latest.createdAt },
        )
        MemberSort.NAME -> {
            val collator = Collator.getInstance(Locale.KOREAN) // ㄱ→ㅎ, 영문은 A→Z
            members.sortedWith(
                compareBy<Member> { it.name.isBlank() } // 이름 없는 회원은 맨 뒤
                    .thenComparator { a, b -> collator.compare(a.name, b.name) }
                    .thenByDescending { it.latestDate },
            )
        }
    }

    private const val MIN_PHONE_DIGITS = 8
}
