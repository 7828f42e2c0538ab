package org.zalvotix.admin.domains

/** Запись DNS из ответа. */
class DnsRecord(val name: String, val type: String, val ttl: Int, val data: String)
