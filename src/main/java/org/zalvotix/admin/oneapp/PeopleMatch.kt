package org.zalvotix.admin.oneapp

/** A person /vault/people found for the emails asked about. */
class PeopleMatch(val email: String, val name: String?, val publicKey: String?)
