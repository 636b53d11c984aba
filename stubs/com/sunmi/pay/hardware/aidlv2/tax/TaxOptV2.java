// Stand-in for the Sunmi terminal's payment SDK: its fiscal module, which the library only keeps.
package com.sunmi.pay.hardware.aidlv2.tax;

public interface TaxOptV2 {
}
