package org.zalvotix.admin.domains

/** Разобранный ответ. */
class DnsReply(
    /** 0 — нормально, 3 — NXDOMAIN (имени нет вовсе, это тоже ответ). */
    val rcode: Int,
    val authoritative: Boolean,
    /** Флаг TC: ответ не влез в UDP — надо переспросить по TCP. */
    val truncated: Boolean,
    val answers: List<DnsRecord>,
)
