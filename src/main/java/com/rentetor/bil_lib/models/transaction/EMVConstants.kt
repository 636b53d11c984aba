package com.rentetor.bil_lib.models.transaction

/**
 * The gateway's sale statuses, and what goes back to the reader after the online step: the response code of tag
 * 8A as hex ("00" approved, "05" declined, "Z3" not answered, "96" failed), and the lengths of the ARPC and of the
 * authorisation code in hex.
 */
object EMVConstants {
    const val RENTETOR_STATUS_REJECTED = 0
    const val RENTETOR_STATUS_SUCCESS = 1
    const val RENTETOR_STATUS_PROCESS_ERROR = 3
    const val RENTETOR_STATUS_NETWORK_ERROR = 4

    const val EMV_OL_SUCCESS_TC = "3030"
    const val EMV_OL_SUCCESS_AAC = "3035"
    const val EMV_OL_INVALID = "5A33"
    const val EMV_OL_FAILED = "3936"

    const val EMV_RESPONSE_CODE_HEX_LENGTH = 4
    const val ARPC_HEX_LENGTH = 16
    const val ISSUER_RESPONSE_HEX_LENGTH = 12
    const val EMV_ISS_SCRIPT_71 = "71"
    const val EMV_ISS_SCRIPT_72 = "72"
}
