package com.gardazo.xpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.gardazo.august.common.wbaes.AES;
import com.gardazo.august.common.wbaes.AESEncrypt;
import com.gardazo.xpos.utils.TlvNode;
import com.gardazo.xpos.utils.TlvParser;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The helpers' calls, as HelpersExample runs them, and the error paths their code checks. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Three TLV elements: 9F02 with 6 bytes, 5F2A with 2, and the constructed E0 with 0A = 10
     * bytes, holding 9F1A (2 bytes) and 9A (3 bytes).
     */
    private static final String TLV = "9F02060000000150005F2A020484E00A9F1A0204849A03261217";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final HelpersExample example = new HelpersExample();

    /**
     * example.start must run before call, since call uses the reader, the MIFARE helper and the
     * LED controller that start sets up.
     */
    @Before public void start() throws Exception {
        example.start();
    }

    @Test public void tlvParserReadsNestedAndFlatTlv() throws Exception {
        List<TlvNode> first = TlvParser.parse("5F2A020484");
        List<TlvNode> nodes = TlvParser.parse(TLV);                           // the constructed E0 gives its two elements
        assertEquals("[TlvNode{tag=5f2a, length=02, value=0484}]", first.toString());   // a second parse leaves the first's list
        // 9F02, 5F2A and the two elements inside E0 make 4; E0 itself is not listed.
        assertEquals(4, nodes.size());
        // Tags are stored in lower case, yet the upper-case query "9A" still finds the node.
        assertEquals("261217", TlvParser.findByTag(nodes, "9A").value);
        List<TlvNode> flat = TlvParser.parseFlat("9F02069F1A029A03");            // a list of tags and lengths (a DOL)
        // Each entry is a tag and its length with no value: 9F02 06, 9F1A 02, 9A 03. So entry 1 is
        // 9f1a and entry 2 has length 03.
        assertEquals("9f1a", flat.get(1).tag);
        assertEquals("03", flat.get(2).lengthBytes);
        // A complete element needs its whole tag, a length byte and as many value bytes as the
        // length says; 9F02 06 followed by 6 value bytes is complete.
        assertTrue(TlvParser.isCompleteTlv("9F0206000000015000"));
        assertFalse(TlvParser.isCompleteTlv("9F02060000"));                  // the value is cut short
        assertFalse(TlvParser.isCompleteTlv("9A"));                          // no length yet
        // The low five bits of 9F are all set, so by the BER tag rule a further tag byte must
        // follow.
        assertFalse(TlvParser.isCompleteTlv("9F"));                          // the tag is cut short
    }

    @Test public void bluetoothBondHelperBondsAndUnbondsAPairedDevice() throws Exception {
        // 12 and 10 are BluetoothDevice.BOND_BONDED and BOND_NONE. call marks the shadow device as
        // bondable first, which is why bonding by reflection succeeds here.
        assertEquals("[bond state 12, returns true]", example.call("BluetoothBondHelper bondDeviceReflect [\"00:15:83:0A:00:42\"]").toString());
        assertEquals("[bond state 10, returns true]", example.call("BluetoothBondHelper unbondDeviceReflect [\"00:15:83:0A:00:42\"]").toString());
        // With a null device no bond state is added, and the helper returns false.
        assertEquals("[returns false]", example.call("BluetoothBondHelper bondDeviceReflect [null]").toString());
    }

    @Test public void getMifareCardReadsWritesAndChangesAValueBlock() throws Exception {
        // 01 searches for the card; the first callback heard carries its UID.
        assertTrue(example.call("GetMifareCard 01 []").get(0).contains("cardUid=A1B2C3D4"));
        // The arguments are the block address, then the data, which for 020A is key A. Only the
        // all-FF key verifies block 04.
        assertEquals("[onVerifyMifareCardResult false]", example.call("GetMifareCard 020A [\"04\",\"000000000000\"]").toString());
        assertEquals("[onVerifyMifareCardResult true]", example.call("GetMifareCard 020A [\"04\",\"FFFFFFFFFFFF\"]").toString());
        assertEquals("[onWriteMifareCardResult true]", example.call("GetMifareCard 04 [\"04\",\"00112233445566778899AABBCCDDEEFF\"]").toString());
        assertTrue(example.call("GetMifareCard 03 [\"04\"]").get(0).contains("cardData=00112233445566778899AABBCCDDEEFF"));
        // true marks a value block, so the decimal 100 is written as a value rather than as raw
        // data.
        example.call("GetMifareCard 04 [\"05\",\"100\",true]");
        // The amount is 4 bytes, little endian: 1E000000 is 30.
        example.call("GetMifareCard 05C0 [\"05\",\"1E000000\"]");                 // 100 - 30
        // 70 is 0x46. The block holds the value, its inverse B9FFFFFF, the value again, then the
        // address 05 with its inverse FA, twice over, which is the MIFARE value block layout.
        assertTrue(example.call("GetMifareCard 03 [\"05\"]").get(0).contains("cardData=46000000B9FFFFFF4600000005FA05FA"));
        assertEquals("[onError INPUT_INVALID]", example.call("GetMifareCard 03 [\"100\"]").toString());
    }

    @Test public void ledControllerSetsAndReadsBackEachLed() throws Exception {
        // Before any set call, every LED is off.
        assertEquals("[returns true]", example.call("LedController isAllLedHidden []").toString());
        for (String led : new String[] {"Blue", "Yellow", "Green", "Red"}) {
            example.call("LedController set" + led + "Led [true]");
            assertEquals("[returns true]", example.call("LedController is" + led + "LedOn []").toString());
        }
        assertEquals("[returns true]", example.call("LedController isAllLedOn []").toString());
        // playBeep returns nothing here; the only entry is the text it printed, which call
        // captures.
        assertEquals("[beeper: 2 x 150 ms]", example.call("LedController playBeep [false,150,2]").toString());
    }

    @Test public void aesEncryptIsAesCbcWithTheKeyOfItsTableFile() throws Exception {
        // A zero IV of 16 bytes, because CBC needs one block of IV.
        byte[] key = Util.HexStringToByteArray("2B7E151628AED2A6ABF7158809CF4F3C"), iv = new byte[16];
        File table = folder.newFile("wbaes.table");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(table))) { out.writeObject(new AES(key)); }
        // The texts are 9, 16 and 28 bytes long. PKCS5 padding adds a whole block to the 16-byte
        // text, so the outputs are 16, 32 and 32 bytes.
        for (String text : new String[] {"Pedido 42", "exactly 16 bytes", "Pedido 42 de la tienda T-001"}) {
            Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            assertArrayEquals(text, jdk.doFinal(data), AESEncrypt.encrypt(data, iv, table.getPath()));
        }
        // A missing table file gives null instead of an exception.
        assertNull(AESEncrypt.encrypt(new byte[3], iv, new File(folder.getRoot(), "missing.table").getPath()));
    }
}
