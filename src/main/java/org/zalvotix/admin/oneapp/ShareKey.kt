package org.zalvotix.admin.oneapp

/** One shared key: its name, the key as wrapped for this device, and its slot, if given. */
class ShareKey(val name: String, val wrapped: String?, val slot: String?)
