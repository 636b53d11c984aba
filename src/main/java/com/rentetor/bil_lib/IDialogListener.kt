package com.rentetor.bil_lib

/** Told which button of a dialog was pressed; the dialog's tag says which dialog it was. */
interface IDialogListener {
    fun onPositiveClick(callingDialog: BPBaseDialog?, data: Any?)
    fun onNegativeClick(callingDialog: BPBaseDialog?, data: Any?)
}
