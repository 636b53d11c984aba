// Stand-in for the Sunmi terminal's payment SDK (com.sunmi.pay.hardware), which no registry serves: the kinds of
// card its reader finds, as flags that can be combined.
package com.sunmi.pay.hardware.aidl;

public class AidlConstants {
    public enum CardType {
        MAGNETIC(1), IC(2), NFC(4);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
