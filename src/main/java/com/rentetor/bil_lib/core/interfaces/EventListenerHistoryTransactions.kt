/*
 * Receives past transactions: Success with the Transaction list, or Error with the exception that
 * tells what failed.
 */
package com.rentetor.bil_lib.core.interfaces

import com.rentetor.bil_lib.core.GetHistoryTransactionsResult
import com.rentetor.bil_lib.models.entities.Transaction

interface EventListenerHistoryTransactions {
    fun resultHistoryTransaction(getHistoryTransactionsResult: GetHistoryTransactionsResult<List<Transaction>>)
}
