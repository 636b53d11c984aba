// Stand-in for the white-box AES library's cipher (com.gardazo.august.common.wbaes.AES), which no registry serves:
// its serialized form, the "table file" AESEncrypt reads, holds the AES-128 key; crypt encrypts one State's block
// with it (AES, through the JDK) and leaves the result in the State in byte order.
package com.gardazo.august.common.wbaes;

import java.io.Serializable;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES implements Serializable {
    private static final long serialVersionUID = 1L;
    private final byte[] key;

    public AES(byte[] key) {
        if (key.length != 16) throw new IllegalArgumentException("an AES-128 key has 16 bytes");
        this.key = key.clone();
    }

    public void crypt(State state) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            state.setBlock(aes.doFinal(state.getBlock()));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
