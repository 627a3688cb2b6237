/*
 * Runs the library end to end against a backend as a member and a pro. The member lists chat rooms
 * and sends a text, reads a week of free lesson slots, books the first one, and the pro accepts it
 * with the booking's version. Two bundled JSON samples then go through the contract and inventory
 * AI mappers. Each server call passes through show, which prints the value or the failure text and
 * returns null on failure, so a failed step skips the steps that need its value instead of ending
 * the run.
 */
package com.velnerio.example

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.chat.ChatApi
import com.velnerio.feature.chat.MessageKind
import com.velnerio.feature.contract.domain.ContractAiParser
import com.velnerio.feature.inventory.ai.InventoryAiMapper
import com.velnerio.feature.lesson.BookingLogic
import com.velnerio.feature.lesson.LessonApi
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/** Prints what came back (as [text] tells it), or the failure's readable text; gives the value on success. */
fun <T> show(step: String, result: ServerResult<T>, text: (T) -> Any? = { it }): T? = when (result) {
    is ServerResult.Success -> result.value.also { println("$step: ${text(it)}") }
    is ServerResult.Failure -> null.also { println("$step failed: ${result.error.message.ifBlank { result.error.code.name }}") }
}

/**
 * Loads a classpath resource by name and parses it as a JSON object. A missing resource or JSON
 * that is not an object throws.
 */
fun sample(name: String) = Json.parseToJsonElement(object {}.javaClass.getResource("/$name")!!.readText()).jsonObject

/** `example [baseUrl]`: uses the library as the shop app would, against the backend at baseUrl. */
fun main(args: Array<String>) = runBlocking {
    val baseUrl = args.getOrNull(0) ?: "http://127.0.0.1:8080"
    val member = ServerClient(baseUrl, "m1-token")
    val pro = ServerClient(baseUrl, "pro1-token")

    val rooms = show("member's rooms", ChatApi(member).rooms()).orEmpty()
    rooms.firstOrNull()?.let { room ->
        show("sent", ChatApi(member).send(room.id, UUID.randomUUID().toString(), MessageKind.TEXT, "이번 주 레슨 예약했어요!", null))
    }

    val today = LocalDate.now(ZoneId.of("Asia/Seoul"))
    // The range is seven days, today through today plus six, sent as ISO date text, and each day
    // prints with its count of free starts.
    val slots = show("free slots", LessonApi(member).slots("$today", "${today.plusDays(6)}")) { s ->
        s.days.joinToString { "${it.date} ${it.slots.size}" }
    }
    val slot = slots?.days?.flatMap { it.slots }?.firstOrNull()
    if (slot == null) println("no free slot this week") else {
        println("booking ${BookingLogic.slotSummary(slot, slots.lessonMinutes, slots.proName)}")
        // A fresh UUID is the booking's client id on every run. The accept call sends back the
        // version the booking came with, which the server checks against its own.
        when (val booked = LessonApi(member).book(UUID.randomUUID().toString(), slot.startAt, null)) {
            is ServerResult.Failure -> println("booking failed: ${BookingLogic.bookFailure(booked.error).message}")
            is ServerResult.Success -> {
                println("booked: ${BookingLogic.statusLabel(booked.value)} - ${BookingLogic.memberHint(booked.value)}")
                show("pro accepted", LessonApi(pro).accept(booked.value.id, booked.value.version))
            }
        }
    }

    val scan = ContractAiParser.parse(sample("contract-scan.json"))
    println("contract draft: ${scan.draft}")
    println("fields to check: ${scan.needsCheck.map { it.label }} ${scan.hints.values}")

    val extraction = InventoryAiMapper.map(sample("inventory-ai.json"), today)
    extraction.drafts().forEach { println("inventory draft: $it") }
}
