package org.zalvotix.admin.oneapp

/** A person already in the server's vault, as /vault/people lists them. */
class PeopleMember(val email: String, val name: String?, val publicKey: String?)
