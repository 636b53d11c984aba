/*
 * Checks DispatchPayNetVM's getPayNetKey, which joins a six-digit issuer, the user padded to ten
 * digits and one check digit, and answers errors for a bad issuer length or a user that does not
 * fit.
 */
package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchPayNetVMTest {
    private final CordovaJs js = new CordovaJs(MainActivity.class);

    @Test public void referenceIsIssuerPaddedUserAndCheckDigit() throws Exception {
        // 123456 + 0000000789, then the digit that brings the 2-1 weighted digit sum (46) to 50
        assertEquals("OK 12345600000007894", js.exec("DispatchPayNetVM", "getPayNetKey", "[\"123456\",\"789\"]", 5000).toString());
        // Spaces around the issuer are dropped, so the same key comes back.
        assertEquals("OK 12345600000007894", js.exec("DispatchPayNetVM", "getPayNetKey", "[\" 123456 \",\"789\"]", 5000).toString());
    }

    @Test public void wrongIssuerOrUserAnswersErrors() throws Exception {
        assertEquals("ERROR  java.lang.IllegalArgumentException: La longitud del issuer debe ser de 6 digitos.",
            js.exec("DispatchPayNetVM", "getPayNetKey", "[\"12345\",\"789\"]", 5000).toString());
        // An eleven-digit user cannot fit in the ten places that 789 is padded to.
        assertEquals("ERROR  java.lang.IllegalArgumentException: El parametro referencia es invalido.",
            js.exec("DispatchPayNetVM", "getPayNetKey", "[\"123456\",\"12345678901\"]", 5000).toString());
    }
}
