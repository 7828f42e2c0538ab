package org.zalvotix.admin.hetzner

/** What the flow wants the host to do next. */
sealed interface HzAct {
    object Wait : HzAct
    /**
     * Script for the host to run in the sign-in page.
     */
    class Js(val code: String) : HzAct
    object ReadHtml : HzAct
    object Stop : HzAct
}
