// Stand-in for the card reader SDK's link to the reader (com.gardazo.xpos.Vpos), with a MIFARE Classic 1K card in the
// reader's field: its UID is -Dmifare.card (4 bytes in hex, default A1B2C3D4), its blocks as a new card has them
// (keys A and B FFFFFFFFFFFF). The card answers the MIFARE commands GetMifareCard sends as a card does: search (01)
// gives its type, ATQA, SAK and UID; verify (02, then 0A or 0B for key A or B) authenticates a sector with its key;
// read (03) and write (04) need the block's sector authenticated, block 0 cannot be written; operate (05, then C1
// increment, C0 decrement or C2 restore, the amount 4 bytes little-endian) changes a value block; finish (0E) ends.
// Answers: the command's code, then the status (00 done, 01 bad parameters, 04 refused, 06 not possible).
package com.gardazo.xpos;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Vpos {
    private final byte[] uid = Util.HexStringToByteArray(System.getProperty("mifare.card", "A1B2C3D4"));
    private final byte[][] blocks = new byte[64][16];
    private final Map<Integer, ResponsePacket> answers = new HashMap<>();
    private int authenticatedSector = -1;

    public Vpos() {
        System.arraycopy(uid, 0, blocks[0], 0, 4);
        blocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
        blocks[0][5] = 0x08;
        blocks[0][6] = 0x04;
        for (int sector = 0; sector < 16; sector++) {
            byte[] trailer = blocks[4 * sector + 3];
            Arrays.fill(trailer, 0, 6, (byte) 0xFF);
            System.arraycopy(Util.HexStringToByteArray("FF078069"), 0, trailer, 6, 4);
            Arrays.fill(trailer, 10, 16, (byte) 0xFF);
        }
    }

    public void sendPacket(CommandPacket packet) {
        answers.put(packet.serialNumber, new ResponsePacket(run(packet.data), 0));
    }

    public ResponsePacket receivePacket(int serialNumber) {
        return answers.remove(serialNumber);
    }

    private byte[] run(byte[] d) {
        int code = d[0] & 0xFF;
        switch (code) {
            case 0x01: {
                byte[] answer = new byte[12];
                byte[] head = {0x01, 0x00, 0x06, 0x00, 0x04, 0x08, 0x04};
                System.arraycopy(head, 0, answer, 0, head.length);
                System.arraycopy(uid, 0, answer, 7, 4);
                return answer;
            }
            case 0x02: {
                if (d.length != 14 || d[3] != 4) return answer(code, 0x01);
                int block = d[2] & 0xFF, sector = block / 4;
                byte[] trailer = blocks[4 * sector + 3];
                byte[] key = Arrays.copyOfRange(trailer, d[1] == 0x0B ? 10 : 0, d[1] == 0x0B ? 16 : 6);
                boolean ok = block < 64 && Arrays.equals(Arrays.copyOfRange(d, 4, 8), uid) && Arrays.equals(Arrays.copyOfRange(d, 8, 14), key);
                authenticatedSector = ok ? sector : -1;
                return answer(code, ok ? 0x00 : 0x04);
            }
            case 0x03: {
                int block = d.length > 1 ? d[1] & 0xFF : 64;
                if (block >= 64 || block / 4 != authenticatedSector) return answer(code, 0x04);
                byte[] answer = {0x03, 0x00, (byte) block, 16};
                byte[] out = Arrays.copyOf(answer, 20);
                System.arraycopy(blocks[block], 0, out, 4, 16);
                return out;
            }
            case 0x04: {
                int block = d.length == 18 ? d[1] & 0xFF : 64;
                if (block >= 64) return answer(code, 0x01);
                if (block / 4 != authenticatedSector) return answer(code, 0x04);
                if (block == 0) return answer(code, 0x06);
                blocks[block] = Arrays.copyOfRange(d, 2, 18);
                return answer(code, 0x00);
            }
            case 0x05: {
                if (d.length != 7) return answer(code, 0x01);
                int op = d[1] & 0xFF, block = d[2] & 0xFF;
                if (block >= 64 || block / 4 != authenticatedSector) return answer(code, 0x04);
                byte[] b = blocks[block];
                int value = littleEndian(b, 0);
                if (value != ~littleEndian(b, 4) || value != littleEndian(b, 8)) return answer(code, 0x06);
                int amount = littleEndian(d, 3);
                int result = op == 0xC1 ? value + amount : op == 0xC0 ? value - amount : op == 0xC2 ? value : Integer.MIN_VALUE;
                if (result == Integer.MIN_VALUE) return answer(code, 0x01);
                for (int i = 0; i < 4; i++) {
                    b[i] = b[8 + i] = (byte) (result >> (8 * i));
                    b[4 + i] = (byte) (~result >> (8 * i));
                }
                return new byte[] {0x05, 0x00, (byte) op, (byte) block};
            }
            case 0x0E:
                authenticatedSector = -1;
                return answer(code, 0x00);
            default:
                return answer(code, 0x01);
        }
    }

    private static byte[] answer(int code, int status) {
        return new byte[] {(byte) code, (byte) status};
    }

    private static int littleEndian(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }
}
