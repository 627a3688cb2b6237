package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord

/**
 * 멤버 카드 이름·전화번호 검색 로직 (공백 무시, AND 토큰).
 *
 * - 토큰 AND 매칭: 모든 토큰이 멤버의 어딘가와 매칭돼야 통과.
 * - 한국식 호칭 호환: "김 철수" / "김철수" 모두 매칭.
 * - 전화 매칭: 숫자만 추출 후 substring (하이픈/공백/괄호/`+` 무시).
 * - 빈 query 는 항상 통과.
 */
object MemberSearch {

    /** 멤버 단위 매칭 — 각 토큰이 멤버의 계약서 중 하나와 매칭돼야 통과. */
    fun matches(m: Member, query: String): Boolean {
        val toks = tokens(query)
        if (toks.isEmpty()) return true
        // Member-level AND: different tokens may match different contracts of the same member,
        // e.g. "kim 5678" passes if one contract has the name and another the phone.
        return toks.all { token -> m.contracts.any { c -> matchesToken(c, token) } }
    }

    fun filter(members: List<Member>, query: String): List<Member> {
        // Early return hands back the same list instance for a blank query instead of a filtered
        // copy.
        if (tokens(query).isEmpty()) return members
        return members.filter { matches(it, query) }
    }

    /**
     * 계약서 단위 검색 — 이름 + 전화번호 대상.
     *
     * 토큰 AND: 모든 토큰이 같은 계약서에 매칭돼야 통과.
     */
    fun matchesContract(c: ContractRecord, query: String): Boolean {
        val toks = tokens(query)
        if (toks.isEmpty()) return true
        return toks.all { token -> matchesToken(c, token) }
    }

    fun filterContracts(contracts: List<ContractRecord>, query: String): List<ContractRecord> {
        if (tokens(query).isEmpty()) return contracts
        return contracts.filter { matchesContract(it, query) }
    }

    private fun tokens(query: String): List<String> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        // 숫자 + 전화 문자(-+.()) + 공백 만으로 구성된 query → 전화 검색 의도.
        // 이때는 공백을 토큰 분할 기준으로 쓰지 않는다 ("010 1234 5678" 같은 입력을
        // 3개 토큰으로 쪼개지 않고 1개 token 으로 보존 → 숫자만 추출해 phone.contains 매칭).
        // 그 외 입력은 공백 기준 AND 토큰으로 분할.
        val phoneSafe = q.all { it.isDigit() || it in phoneChars }
        // A digits-and-format query stays one token, so "010 1234 5678" matches as digits
        // 01012345678 rather than as three separate tokens.
        return if (phoneSafe) listOf(q)
        else q.split("\\s+".toRegex()).filter { it.isNotBlank() }
    }

    // 사용자가 입력에 포함할 수 있는 전화 포맷 문자.
    // tokens() 에서 "이건 전화 검색 의도인가" 판정 + matchesToken() 의 digits-매치 분기에서 동시 사용.
    private val phoneChars = setOf('-', '+', '.', ' ', '(', ')')

    private fun compact(s: String): String = s.filterNot { it.isWhitespace() }.lowercase()

    private fun matchesToken(c: ContractRecord, token: String): Boolean {
        val t = compact(token)
        // A token that is only whitespace matches everything, like an empty query.
        if (t.isEmpty()) return true
        // 1) 이름 (공백 무시)
        if (compact(c.name).contains(t)) return true
        // 2) 전화번호 — 입력이 전화 형식이면 숫자만 추출 후 비어 있지 않을 때 substring 매칭.
        val digits = token.filter { it.isDigit() }
        // Only all-digit/format tokens try the phone, so "a12" never matches a phone containing
        // 12.
        val looksPhone = digits.isNotEmpty() && token.all { it.isDigit() || it in phoneChars }
        // The stored phone is matched as is, so it must hold digits only for formatted input to
        // match.
        return looksPhone && c.phone.contains(digits)
    }
}
