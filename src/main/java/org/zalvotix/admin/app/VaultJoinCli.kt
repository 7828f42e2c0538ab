package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.health.LpCli

/**

 * Builds the `librevault` vault-join scripts and reads their JSON answers.

 */

object VaultJoinCli {

    /**
     * Only objects carrying this schema count as a join_vaults answer, and the last one in the
     * output wins.
     */
    const val SCHEMA = "zalvotix.vaultjoin/1"

    /**
     * Marks a join_status object. Other JSON in the folded output is skipped.
     */
    const val STATUS_SCHEMA = "zalvotix.vaultjoin-status/1"

    const val APP = "librevault"



    /**

     * Asks the hub for the join status; stderr is folded into stdout.

     */

    fun statusScript(): String =

        "exec 2>&1\n" + LpCli.script(arrayOf("app", "tool", APP, "join_status", "--json"), 60)



    /**

     * Joins every vault; [timeoutSec] bounds the run on the hub. Stderr is folded into stdout.

     */

    fun joinScript(timeoutSec: Int = 3600): String =

        "exec 2>&1\n" + LpCli.script(arrayOf("app", "tool", APP, "join_vaults", "--json"), timeoutSec)



    /** The newest `join_status` answer in the output — `null` when none. */

    fun status(out: String): VaultJoinStatus? =

        MoveCli.objects(out).lastOrNull { MoveCli.str(it, "schema") == STATUS_SCHEMA }?.let { o ->

            val vw = MoveCli.obj(o, "vaultwarden")

            val acct = MoveCli.obj(o, "account")

            // The vault email is the first listed, or empty when none. Counts given as JSON
            // strings or non-integers read as null. The account email is trimmed and lowercased.
            VaultJoinStatus(

                MoveCli.str(o, "state"),

                MoveCli.str(o, "reason"),

                MoveCli.strings(vw, "emails").firstOrNull().orEmpty(),

                statusNum(vw, "accounts"),

                statusNum(vw, "items"),

                MoveCli.str(acct, "email").trim().lowercase(),

                MoveCli.str(acct, "source"),

            )

        }



    /** A non-string number under [k] in [vw], or `null`. */

    private fun statusNum(vw: JsonObject?, k: String): Int? =

        (vw?.get(k) as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull()



    /** The newest `join_vaults` answer in the output — `null` when none. */

    fun answer(out: String): JsonObject? =

        MoveCli.objects(out).lastOrNull { MoveCli.str(it, "schema") == SCHEMA }

}
