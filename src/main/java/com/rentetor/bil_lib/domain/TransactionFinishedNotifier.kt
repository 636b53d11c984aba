package com.rentetor.bil_lib.domain

/** Reports the finished transaction to the listener, appending the terminal error in parentheses. */
internal suspend fun notifyTransactionFinished(
    info: String,
    errorTerminal: String,
) {
    // Example: info "Declined" and errorTerminal "E1" give "Declined (E1)".
    ReaderManagerBT.listenerTransaction.onTransactionFinished("$info ($errorTerminal)")
}
