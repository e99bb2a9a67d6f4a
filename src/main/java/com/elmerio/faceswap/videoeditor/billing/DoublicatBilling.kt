package com.elmerio.faceswap.videoeditor.billing

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.Period
import org.threeten.bp.ZoneId

/**
 * Пользователь платил за подписку
 */
const val PAID: String = "paid"

/**
 * Пользователь не имеет платных подписок
 */
const val FREE: String = "free"

/**
 * У пользователя есть не-истекший пробный период
 */
const val TRIAL: String = "trial"

/**
 * Преобразование строки в Period
 */
internal fun String.toPeriod(): Period = if (this.isNotEmpty()) {
    // The string is an ISO-8601 period, for example "P1W" gives 7 days and "P3D" gives 3. An empty
    // string gives ZERO, but malformed text throws.
    Period.parse(this)
} else
    Period.ZERO

/**
 * Преобразование миллисекунд в дату LocalDateTime
 */
internal fun Long.toDate(): LocalDateTime = LocalDateTime.ofInstant(
    Instant.ofEpochMilli(this),
    ZoneId.systemDefault()
)

/**
 * Преобразование LocalDateTime в миллисекунды
 */
internal fun LocalDateTime.toLong(): Long = atZone(ZoneId.systemDefault())
    .toInstant()
    .toEpochMilli()
