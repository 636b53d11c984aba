/*
 * Declares top-level compile-time string constants, most of them equal to their own names, so
 * other code can share one spelling.
 */
package com.rentetor.bil_lib.utils

const val USER_TOKEN = "USER_TOKEN"

const val TOKEN_DEVICE = "TOKEN_DEVICE"

const val BUSINESS_NAME = "BUSINESS_NAME"

const val EMAIL = "EMAIL"

const val PIN = "PIN"

const val IS_SUNMI_READER = "IS_SUNMI_READER"

const val IS_LOGGER = "IS_LOGGER"

/**
 * Uses spaces rather than underscores.
 */
const val ERROR_INIT_SDK = "ERROR INIT SDK"

/**
 * The value drops the EXTRA_ prefix.
 */
const val EXTRA_PARAMS = "PARAMS"

const val BRAND = "BRAND"

const val LABEL = "LABEL"

const val ANDROID_ID = "ANDROID_ID"

const val MODEL = "MODEL"

const val RELEASE = "RELEASE"
