package com.velnerio.core.ui.time

import java.time.Instant
import java.time.ZoneId
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/** 서울 시간(Asia/Seoul)으로 보여 주는 날짜·시각 글. */
object SeoulTime {
    /**
     * The zone is fixed, so output does not follow the device's default time zone.
     */
    private val zone: ZoneId = ZoneId.of("Asia/Seoul")
    /**
     * Index 0 is Monday, matching ISO day 1. A number outside 1..7 throws.
     */
    private const val WEEKDAYS = "월화수목금토일"

    /** [today]부터 [count]일. */
    fun days(today: LocalDate, count: Int): List<LocalDate> = List(count) { today.plus(it, DateTimeUnit.DAY) }

    /** `5월 30일 (화) 11:10`. */
    fun dayAndTime(epochMillis: Long): String {
        val t = Instant.ofEpochMilli(epochMillis).atZone(zone)
        return "${t.monthValue}월 ${t.dayOfMonth}일 (${weekdayName(t.dayOfWeek.value)}) %02d:%02d".format(t.hour, t.minute)
    }

    /** ISO 요일 번호 1(월)…7(일) → `월`…`일`. */
    fun weekdayName(weekday: Int): String = WEEKDAYS[weekday - 1].toString()

    /** 하루 중 분 → `오전 10:00`, `오후 2:00`. 1440은 자정(`오전 12:00`)이다. */
    fun minutesLabel(minuteOfDay: Int): String {
        // 1440 wraps to 0, which gives 오전 12:00.
        val minutes = minuteOfDay % 1440
        // Hours 0 and 12 map to 12. For example, 840 minutes is hour 14, and (14 + 11) % 12 + 1 =
        // 2 gives "오후 2:00".
        val hour = (minutes / 60 + 11) % 12 + 1
        return "${if (minutes < 720) "오전" else "오후"} $hour:%02d".format(minutes % 60)
    }
}
