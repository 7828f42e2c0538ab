package org.zalvotix.admin.domains

/**
 * Данные DNSSEC зоны: DS-записи и ключи DNSKEY.
 */
class DnssecInfo(val ds: List<DsRecord>, val keys: List<DnsKey>) {
    /**
     * Prefers a digest type 2 record, else the first one. Null when ds is empty.
     */
    val main: DsRecord? get() = ds.firstOrNull { it.digestType == 2 } ?: ds.firstOrNull()
    val empty get() = ds.isEmpty() && keys.isEmpty()
}
