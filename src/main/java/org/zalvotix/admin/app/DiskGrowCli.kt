package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.install.StepMode

/* The disk-grow CLI surface, as pure functions.

 * It builds the arguments for the disk-grow commands and
 * turns the JSON those commands print into the records
 * the screens use. The JSON itself is read through MoveCli. */
internal object DiskGrowCli {

	/* The status read prints one JSON document. */
	fun statusArgs(): List<String> = listOf("system", "disk", "status", "--json")

	/* `--json-progress` streams one line per step, then a
	 * result line. */
	fun growArgs(
		withPassword: Boolean,
		skipBackup: Boolean = false,
		dryRun: Boolean = false,
	): List<String> =
		listOf("system", "disk", "grow", "--json-progress") +
			(if (withPassword) listOf("--passphrase-stdin") else emptyList()) +
			(if (skipBackup) listOf("--skip-backup-check") else emptyList()) +
			(if (dryRun) listOf("--dry-run") else emptyList())

	/* The screen speaks the shared `StepMode`; these are the
	 * CLI's own words for it. */
	fun modeArgs(m: StepMode): List<String> {
		val s = when (m) {
			StepMode.AUTO -> "automatic"
			StepMode.CHECK -> "check"
			StepMode.MANUAL -> "manual"
		}
		return listOf("config", "update", "CFG_DISK_GROW=$s")
	}

	/* Box -> screen. Any word outside this list reads as
	 * AUTO. */
	fun stepMode(word: String): StepMode = when (word) {
		"check" -> StepMode.CHECK
		"manual" -> StepMode.MANUAL
		else -> StepMode.AUTO
	}

	/* A byte count in the size units an operator reads:
	 * MB below 1000 MB, GB above (one decimal below 10 GB). */
	fun size(b: Long): String {
		val mb = b / (1024.0 * 1024)
		val gb = b / (1024.0 * 1024 * 1024)
		return when {
			// Units are powers of 1024. The switch is at 1000 MiB, so 1000 to 1023 MiB prints `1.0
			// GB`, and 1.5 GiB prints `1.5 GB`.
			mb < 1000 -> "%.0f MB".format(mb)
			gb < 10 -> "%.1f GB".format(gb)
			else -> "%.0f GB".format(gb)
		}
	}

	/* `16 Jun 2048`: the UTC day of an instant in seconds,
	 * converted with the civil-from-days arithmetic. */
	fun day(atSec: Long): String {
		// floorDiv puts instants before 1970 on the earlier day instead of rounding toward zero.
		// The offset counts days from a year that starts in March, so the leap day comes last.
		// Example: 0 gives `1 Jan 1970`.
		val z = Math.floorDiv(atSec, 86400L) + 719468L
		val era = Math.floorDiv(z, 146097L)
		val doe = z - era * 146097L
		// Year within the 400-year era, 0 to 399, with the leap days of every 4th, 100th and 400th
		// year taken out.
		val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
		val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
		// Month counted from March, 0 to 11. March to July hold 153 days, and that pattern
		// repeats.
		val mp = (5 * doy + 2) / 153
		val d = doy - (153 * mp + 2) / 5 + 1
		val m = if (mp < 10) mp + 3 else mp - 9
		// January and February belong to the March-based year before, so the civil year is one
		// higher.
		val y = yoe + era * 400 + if (m <= 2) 1 else 0
		val mon = listOf(
			"Jan", "Feb", "Mar", "Apr", "May", "Jun",
			"Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
		)
		return "$d ${mon[(m - 1).toInt()]} $y"
	}

	/* `/data: 9.6 GB \u2192 29 GB`. */
	fun words(mount: String, before: Long, after: Long): String =
		"$mount: ${size(before)} \u2192 ${size(after)}"

	/* The status read, or null when there is no result, the
	 * schema is not a disk-grow status, or the CLI says
	 * ok:false. */
	fun status(out: String): DiskGrowStatus? {
		val r = MoveCli.result(out) ?: return null
		// Any schema version after the slash is accepted.
		if (!MoveCli.str(r, "schema").startsWith("zalvotix.disk-grow-status/")) return null
		if (!MoveCli.bool(r, "ok")) return null
		val t = MoveCli.obj(r, "target")
		val b = MoveCli.obj(r, "backup")
		// A `last` object with a blank state reads as no last pass.
		val lp = MoveCli.obj(r, "last")?.takeIf { MoveCli.str(it, "state").isNotBlank() }?.let {
			DiskGrowLast(
				MoveCli.str(it, "state"), MoveCli.str(it, "why"), MoveCli.str(it, "mount"),
				MoveCli.long(it, "at"), MoveCli.long(it, "beforeBytes"), MoveCli.long(it, "afterBytes"),
			)
		}
		return DiskGrowStatus(
			mode = MoveCli.str(r, "mode"),
			state = MoveCli.str(r, "state"),
			why = MoveCli.str(r, "why"),
			mount = MoveCli.str(t, "mount"),
			fs = MoveCli.str(t, "fs"),
			unusedBytes = MoveCli.long(r, "unusedBytes"),
			gainBytes = MoveCli.long(r, "gainBytes"),
			needsPassword = MoveCli.bool(r, "needsPassword"),
			steps = MoveCli.list(r, "steps")
				.map { it as JsonObject }
				.map { MoveCli.str(it, "id") to MoveCli.str(it, "label") },
			backupRecent = MoveCli.bool(b, "recent"),
			backupAgeDays = MoveCli.long(b, "ageDays").toInt(),
			blocker = MoveCli.str(r, "blocker"),
			item = MoveCli.bool(r, "item"),
			itemWhy = MoveCli.str(r, "itemWhy"),
			last = lp,
		)
	}

	/* Every progress event the stream named, in order. */
	fun events(out: String): List<DiskGrowEvent> =
		MoveCli.objects(out)
			.filter { MoveCli.str(it, "event") == "progress" }
			.map {
				DiskGrowEvent(
					step = MoveCli.str(it, "step"),
					status = MoveCli.str(it, "status"),
					message = MoveCli.str(it, "message"),
				)
			}

	/* The final result line, or null when none with a
	 * `state` was read. */
	fun result(out: String): DiskGrowResult? {
		val r = MoveCli.result(out) ?: return null
		// Only a missing `state` key rejects the line. A blank one still yields a result.
		if (r["state"] == null) return null
		return DiskGrowResult(
			state = MoveCli.str(r, "state"),
			why = MoveCli.str(r, "why"),
			mount = MoveCli.str(r, "mount").ifBlank { MoveCli.str(MoveCli.obj(r, "target"), "mount") },
			beforeBytes = MoveCli.long(r, "beforeBytes"),
			afterBytes = MoveCli.long(r, "afterBytes"),
			failedStep = MoveCli.str(r, "failedStep"),
		)
	}

	/* A non-grown outcome spoken to the operator: the
	 * binary's own `why` wherever there is one, a plain
	 * sentence where the word alone would not say it. */
	fun plainWhy(r: DiskGrowResult): String = when (r.state) {
		"busy" -> "Another disk change is running. Try again in a minute."
		"wrong_password" -> "That disk password didn't open the encrypted disk. Nothing was changed."
		"needs_password" -> "The encrypted disk needs its password to be made bigger."
		"no_backup" -> r.why.ifBlank { "Back up first, then use the new space." }
		else -> r.why.ifBlank { "The disk could not be grown." }
	}
}
