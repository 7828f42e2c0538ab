package org.zalvotix.admin.storagebox

// A failure from talking to the company that keeps the boxes. [code] is the status code, so a caller
// can branch on it.
class StorageBoxFailure(val code: Int, message: String) : Exception(message)
