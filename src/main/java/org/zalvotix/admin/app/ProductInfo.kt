package org.zalvotix.admin.app

/** What one product on one server is at, as one line. [version] is null
 *  when it is not known; [updateWaiting] is null when no update check is known. */
class ProductInfo(val product: Product, val version: String?, val updateWaiting: Boolean?) {

    /** This product's line. [latest], when given, names the waiting version;
     *  otherwise the line reads "update waiting". */
    fun line(latest: String? = null): String {
        // A waiting update outranks the up-to-date text; with no known version the line is only
        // the waiting part, e.g. "2.1 waiting".
        if (updateWaiting == true) {
            val comingGap = if (latest != null) "$latest waiting" else "update waiting"
            return listOfNotNull(version, comingGap).joinToString(" · ")
        }
        // For example, "2.0" with false reads "2.0 · up to date", and with null just "2.0".
        if (version != null) return if (updateWaiting == false) "$version · up to date" else version
        return if (updateWaiting == false) "Up to date" else "Installed"
    }
}
