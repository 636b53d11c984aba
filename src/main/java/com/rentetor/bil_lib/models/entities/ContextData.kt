package com.rentetor.bil_lib.models.entities

/** What a sale carries besides the card and the amount: its concept and the client's identifier. */
class ContextData(private var description: String? = null, private var identifier: String? = null) {

    fun setIdentifier(identifier: String?) {
        this.identifier = identifier
    }

    fun putIntoTxMap(txMap: MutableMap<String, Any?>) {
        txMap["description"] = description
        identifier?.let { txMap["identifier"] = it }
    }
}
