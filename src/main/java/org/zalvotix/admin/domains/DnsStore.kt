package org.zalvotix.admin.domains

/**
 * Хранилище своих наборов записей, резервных копий зоны и журнала изменений.
 */
interface DnsStore {
    fun own(domain: String): List<RRset>
    fun setOwn(domain: String, list: List<RRset>)
    fun saveBackup(b: ZoneBackup)
    fun backups(domain: String): List<ZoneBackup>
    /** Лог всех внесенных изменений. */
    fun log(domain: String): List<ChangeLog>
    fun setLog(domain: String, list: List<ChangeLog>)
}
