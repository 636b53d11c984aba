package com.rentetor.bil_lib.core

/**
 * The outcomes the SDK hands to the client's listeners: Success with its data, or Error with the exception whose
 * message tells what failed.
 */
sealed class InitSDKResult<out T> {
    data class Success<out T>(val data: T) : InitSDKResult<T>()
    data class Error(val exception: Exception) : InitSDKResult<Nothing>()
}

sealed class BluetoothDevicesResult<out T> {
    data class Success<out T>(val data: T) : BluetoothDevicesResult<T>()
    data class Error(val exception: Exception) : BluetoothDevicesResult<Nothing>()
}

sealed class ReaderConnectionResult<out T> {
    data class Success<out T>(val data: T) : ReaderConnectionResult<T>()
    data class Error(val exception: Exception) : ReaderConnectionResult<Nothing>()
}

sealed class ReaderDisconnectionResult<out T> {
    data class Success<out T>(val data: T) : ReaderDisconnectionResult<T>()
    data class Error(val exception: Exception) : ReaderDisconnectionResult<Nothing>()
}

sealed class GetHistoryTransactionsResult<out T> {
    data class Success<out T>(val data: T) : GetHistoryTransactionsResult<T>()
    data class Error(val exception: Exception) : GetHistoryTransactionsResult<Nothing>()
}
