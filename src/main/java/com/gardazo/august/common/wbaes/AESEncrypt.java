/*
 * Encrypts data in chained 16-byte blocks with an AES object deserialized from a file. Each padded
 * block is XORed with the previous output block, or with the caller's vector for the first block,
 * and run through crypt as a transposed State; the result becomes both that block's output and the
 * next vector.
 */
package com.gardazo.august.common.wbaes;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;

public class AESEncrypt {
    /**
     * The fill bytes of the last block all come from the entry at index 15 - (length % 16).
     */
    public static byte[] pkcs5PaddingBytes = {0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08,
            0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15, 0x16,
            0x17, 0x18, 0x19, 0x1A, 0x1B, 0x1C, 0x1D, 0x1E, 0x1F, 0x20};


    /**
     * Uses only the first 16 bytes of each array, so shorter arrays throw.
     */
    public static byte[] xor(byte[] message, byte[] initVector) {
        byte[] result = new byte[16];

        for (int i = 0; i < 16; i++) {
            result[i] = (byte) (message[i] ^ initVector[i]);
        }

        return result;
    }

    public static byte[] encrypt(byte[] data, byte[] initVector, String filePath) {
        // deserialize
        AES aes = null;
        // Failures to open or deserialize the file are printed and returned as null.
        try (FileInputStream fin = new FileInputStream(filePath);
            ObjectInputStream ois = new ObjectInputStream(fin)) {
            aes = (AES) ois.readObject();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        int dataLen = data.length;
        // paddingNum is 1 to 16, so the output always has one extra block. With 20 bytes there are
        // 2 blocks, the last holding bytes 16 to 19 plus 12 fill bytes; with 32 bytes there are 3,
        // the last all fill.
        int paddingNum = 16 - (dataLen % 16);
        int noofblocks = dataLen / 16 + (paddingNum == 0 ? 2 : 1);
        int paddingChar = 15 - (dataLen % 16);
        byte[] datas = new byte[noofblocks * 16];
        byte[] newInitVector = initVector.clone();

        for (int i = 0; i < noofblocks; i++) {
            byte[] block;
            if (i == noofblocks - 1) {
                block = new byte[16];
                for (int j = 0; j < 16; j++) {
                    if (j < 16 - paddingNum) {
                        block[j] = data[i * 16 + j];
                    } else {
                        block[j] = pkcs5PaddingBytes[paddingChar];
                    }
                }
            } else {
                block = Arrays.copyOfRange(data, i * 16, i * 16 + 16);
            }
            byte[] messageAndIV = xor(block, newInitVector);
            State message_state = new State(messageAndIV, true, false);
            message_state.transpose();

            aes.crypt(message_state);

            newInitVector = message_state.getStateCopy();
            for (int j = 0; j < 16; j++) {
                datas[i * 16 + j] = newInitVector[j];
            }
        }

        return datas;
    }

}
