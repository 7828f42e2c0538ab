package org.zalvotix.admin.cli

import org.zalvotix.admin.brand.Brand

class CliSpec(
    val id: String,
    val pattern: String,             // the command words, separated by spaces
    val group: String,
    val summary: String,             // one line, says what it does
    val options: List<Triple<String, String, Boolean>> = emptyList(),
                                     // flag, explanation, required?
    val example: String,
    val notes: List<String> = emptyList(),
) {
    /**
     * Splits on single spaces, so a doubled space yields an empty word.
     */
    val words: List<String> get() = pattern.split(' ')

    /**
     * Required flags follow bare and optional ones go in brackets, e.g. "<cli> source remove
     * --name [--purge]".
     */
    val usage: String get() =
        Brand.cliName + " " + pattern +
            options.joinToString("") { (o, _, req) -> if (req) " $o" else " [$o]" }
}
