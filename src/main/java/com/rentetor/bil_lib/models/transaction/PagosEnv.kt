package com.rentetor.bil_lib.models.transaction

/** What the SDK learnt at its start and at the reader's connection: the account's plans, the reader's data. */
object PagosEnv {
    var msiEnable: Boolean = false
    var msiList: List<Q6Descriptor>? = null
    var basicDataReader: Map<String, Any?>? = null
}
