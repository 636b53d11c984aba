/*
 * Receives a reader disconnection's outcome: Success with text, or Error with its exception.
 */
package com.rentetor.bil_lib.core.interfaces

import com.rentetor.bil_lib.core.ReaderDisconnectionResult

interface EventListenerDisconnection {
    fun resultReaderDisconnection(disconnectionResult: ReaderDisconnectionResult<String>)
}
