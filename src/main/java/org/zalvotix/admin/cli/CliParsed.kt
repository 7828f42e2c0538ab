/*
 * Parse outcome: a request to run, text to show, or a mistake message.
 */
package org.zalvotix.admin.cli

sealed class CliParsed {
    class Run(val request: CliRequest) : CliParsed()
    class Say(val text: String) : CliParsed()
    class Mistake(val text: String) : CliParsed()
}
