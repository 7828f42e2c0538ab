package org.zalvotix.admin.ovh

/** The next step of the OVH sign-in flow. */
sealed interface OvhAct {
    /**
     * The interface is sealed, so a when over these five steps needs no else branch.
     */
    object Wait : OvhAct
    /** Runs the given JavaScript. */
    class Js(val code: String) : OvhAct
    object ReadKeys : OvhAct
    object ReadHtml : OvhAct
    object Stop : OvhAct
}
