package org.zalvotix.admin.oneapp

/** Shared-folder state: overall state, optional title and the folders. */
class SharedInfo(val state: String, val title: String?, val folders: List<SharedFolder>)
