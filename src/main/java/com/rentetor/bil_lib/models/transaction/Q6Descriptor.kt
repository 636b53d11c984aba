package com.rentetor.bil_lib.models.transaction

import java.math.BigDecimal

/** An interest-free plan (meses sin intereses): its commission, months (0: a single payment) and least amount. */
data class Q6Descriptor(val commission: BigDecimal, val installments: Int, val minAmount: BigDecimal)
