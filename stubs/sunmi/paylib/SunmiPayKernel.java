// Stand-in for the Sunmi terminal's payment SDK (sunmi.paylib.SunmiPayKernel), which no registry serves: the
// connection to the terminal's pay service, which hands out its card reader, EMV kernel, PIN pad and key store.
// One terminal, behaving as its reader does: initPaySDK connects (the callback on the main thread, as a bound
// service answers); checkCard finds the card of -Dsunmi.card ("chip:PAN:YYMM", default chip:4761739001010010:3012,
// cardholder verified by signature; "swipe:PAN:YYMM"; or "none": error -2 after the timeout); the EMV kernel
// selects the application among those added (addAid), confirms the card number, asks to go online, and ends with
// code 0 when the online result approves (tag 8A 3030) and 1 otherwise; getTlvList gives the card's and the
// terminal's tags as TLV; the key store keeps DUKPT keys by index and moves their KSN on. The kernel's and the
// reader's callbacks come on the terminal's own thread, as a binder thread would.
package sunmi.paylib;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.bean.EMVCandidateV2;
import com.sunmi.pay.hardware.aidlv2.bean.EMVTransDataV2;
import com.sunmi.pay.hardware.aidlv2.bean.PinPadConfigV2;
import com.sunmi.pay.hardware.aidlv2.bean.PinPadTextConfigV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVListenerV2;
import com.sunmi.pay.hardware.aidlv2.emv.EMVOptV2;
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadListenerV2;
import com.sunmi.pay.hardware.aidlv2.pinpad.PinPadOptV2;
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.sunmi.pay.hardware.aidlv2.security.SecurityOptV2;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;
import com.sunmi.pay.hardware.aidlv2.tax.TaxOptV2;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SunmiPayKernel {
    public interface ConnectCallback {
        void onConnectPaySDK();
        void onDisconnectPaySDK();
    }

    private static final SunmiPayKernel INSTANCE = new SunmiPayKernel();

    public EMVOptV2 mEMVOptV2;
    public BasicOptV2 mBasicOptV2;
    public PinPadOptV2 mPinPadOptV2;
    public ReadCardOptV2 mReadCardOptV2;
    public SecurityOptV2 mSecurityOptV2;
    public TaxOptV2 mTaxOptV2;

    public static SunmiPayKernel getInstance() {
        return INSTANCE;
    }

    /** Binds the terminal's pay service: its options are set, then the callback hears it connected. */
    public void initPaySDK(Context context, ConnectCallback callback) {
        Terminal terminal = new Terminal();
        mEMVOptV2 = terminal;
        mBasicOptV2 = terminal;
        mPinPadOptV2 = terminal;
        mReadCardOptV2 = terminal;
        mSecurityOptV2 = terminal;
        mTaxOptV2 = terminal;
        new Handler(Looper.getMainLooper()).post(callback::onConnectPaySDK);
    }

    /** The terminal behind the pay service. */
    private static final class Terminal implements EMVOptV2, BasicOptV2, PinPadOptV2, ReadCardOptV2, SecurityOptV2, TaxOptV2 {
        private static final String HOLDER = "CLIENTE/PRUEBA";
        private final ExecutorService thread = Executors.newSingleThreadExecutor();
        private final SecureRandom random = new SecureRandom();
        private final Map<Integer, Map<String, String>> tlvs = new HashMap<>();
        private final Map<Integer, byte[]> ksns = new HashMap<>();
        private final Map<String, String> system = new HashMap<>();
        private final List<String> aids = new ArrayList<>();
        private EMVListenerV2 emv;
        private String[] card;
        private int atc;

        // The reader: the card of -Dsunmi.card, found when its kind is among those asked for.
        @Override public void checkCard(int cardType, CheckCardCallbackV2 callback, int timeoutSeconds) {
            card = System.getProperty("sunmi.card", "chip:4761739001010010:3012").split(":");
            thread.execute(() -> {
                if (card[0].equals("chip") && (cardType & AidlConstants.CardType.IC.getValue()) != 0) {
                    callback.findICCard("3B6800000073C84000009000");
                } else if (card[0].equals("swipe") && (cardType & AidlConstants.CardType.MAGNETIC.getValue()) != 0) {
                    Bundle tracks = new Bundle();
                    tracks.putString("TRACK1", "B" + card[1] + "^" + HOLDER + "^" + card[2] + "201");
                    tracks.putString("TRACK2", card[1] + "=" + card[2] + "201");
                    tracks.putString("TRACK3", "");
                    callback.findMagCard(tracks);
                } else {
                    try {
                        Thread.sleep(timeoutSeconds * 1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                    callback.onError(-2, "no card");
                }
            });
        }

        // The EMV kernel: each step waits for the app's answer to the one before.
        @Override public void initEmvProcess() {
            tlvs.remove(0x100);
        }

        @Override public int addAid(String aid) {
            if (!aids.contains(aid)) aids.add(aid);
            return 0;
        }

        @Override public void transactProcess(EMVTransDataV2 data, EMVListenerV2 listener) {
            emv = listener;
            String pan = card[1];
            String aid = pan.startsWith("34") || pan.startsWith("37") ? "A00000002501" : pan.startsWith("5") || pan.startsWith("2") ? "A0000000041010" : "A0000000031010";
            String label = aid.startsWith("A000000025") ? "AMERICAN EXPRESS" : aid.startsWith("A000000004") ? "MASTERCARD" : "VISA CREDITO";
            Map<String, String> read = new LinkedHashMap<>();
            read.put("5A", pan.length() % 2 == 0 ? pan : pan + "F");
            String track2 = pan + "D" + card[2] + "201";
            read.put("57", track2.length() % 2 == 0 ? track2 : track2 + "F");
            read.put("5F24", card[2] + "31");
            read.put("5F20", hex(HOLDER.getBytes(StandardCharsets.US_ASCII)));
            read.put("5F34", "01");
            read.put("4F", aid);
            read.put("84", aid);
            read.put("9F06", aid);
            read.put("50", hex(label.getBytes(StandardCharsets.US_ASCII)));
            read.put("9F02", String.format("%012d", Long.parseLong(data.amount)));
            read.put("9A", new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()));
            read.put("9C", "00");
            byte[] arqc = new byte[8];
            random.nextBytes(arqc);
            read.put("9F26", hex(arqc));
            read.put("9F27", "80");
            read.put("9F36", String.format("%04X", ++atc));
            read.put("95", "0000000000");
            read.put("9F37", String.format("%08X", random.nextInt()));
            read.put("82", "3900");
            read.put("9F34", "1E0300");
            tlvs.put(0x100, read);
            EMVCandidateV2 candidate = new EMVCandidateV2();
            candidate.appLabel = label;
            candidate.appName = label;
            thread.execute(() -> {
                if (aids.contains(aid)) listener.onWaitAppSelect(Collections.singletonList(candidate), true);
                else listener.onTransResult(-1, "no application");
            });
        }

        @Override public void importAppSelect(int index) {
            if (emv == null) return;
            thread.execute(() -> emv.onAppFinalSelect(tlvs.get(0x100).get("9F06")));
        }

        @Override public void importAppFinalSelectStatus(int status) {
            if (emv == null) return;
            thread.execute(() -> emv.onConfirmCardNo(card[1]));
        }

        @Override public void importCardNoStatus(int status) {
            if (emv == null) return;
            thread.execute(emv::onOnlineProc);
        }

        @Override public void importPinInputStatus(int pinType, int status) {
            if (emv == null) return;
            thread.execute(emv::onOnlineProc);
        }

        @Override public void importSignatureStatus(int status) {
        }

        @Override public void importCertStatus(int status) {
        }

        @Override public void importDataExchangeStatus(int status) {
        }

        /** The online result: 0 with tag 8A 3030 approves (code 0); anything else declines (code 1). */
        @Override public int importOnlineProcStatus(int status, String[] tags, String[] values, byte[] outData) {
            if (emv == null) return -1;
            boolean approved = false;
            for (int i = 0; i < tags.length; i++) {
                if (tags[i].equals("8A")) approved = status == 0 && "3030".equalsIgnoreCase(values[i]);
            }
            boolean done = approved;
            EMVListenerV2 listener = emv;
            emv = null;
            thread.execute(() -> listener.onTransResult(done ? 0 : 1, done ? "approved" : "declined"));
            return 0;
        }

        @Override public void setTlvList(int opCode, String[] tags, String[] values) {
            Map<String, String> set = tlvs.computeIfAbsent(opCode, k -> new HashMap<>());
            for (int i = 0; i < tags.length; i++) {
                if (values[i] != null) set.put(tags[i], values[i]);
            }
        }

        /** The tags asked for that the card (flow 0) or the kernel's configuration for opCode has, as TLV. */
        @Override public int getTlvList(int opCode, String[] tags, byte[] outData) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (String tag : tags) {
                String value = opCode == 0 && tlvs.containsKey(0x100) && tlvs.get(0x100).containsKey(tag) ? tlvs.get(0x100).get(tag)
                    : tlvs.getOrDefault(opCode, Collections.emptyMap()).get(tag);
                if (value == null) continue;
                byte[] t = HexFormat.of().parseHex(tag), v = HexFormat.of().parseHex(value);
                out.write(t, 0, t.length);
                out.write(v.length);
                out.write(v, 0, v.length);
            }
            byte[] tlv = out.toByteArray();
            System.arraycopy(tlv, 0, outData, 0, tlv.length);
            return tlv.length;
        }

        // The key store: DUKPT keys by index, each with its KSN.
        @Override public int saveKeyDukpt(int keyType, byte[] key, byte[] checkValue, byte[] ksn, int encryptType, int keyIndex) {
            if (key == null || key.length == 0 || ksn == null || ksn.length != 10) return -1;
            ksns.put(keyIndex, ksn.clone());
            return 0;
        }

        @Override public int dukptIncreaseKSN(int keyIndex) {
            byte[] ksn = ksns.get(keyIndex);
            if (ksn == null) return -1;
            for (int i = ksn.length - 1; i >= 0 && ++ksn[i] == 0; i--) { }
            return 0;
        }

        @Override public int dukptCurrentKSN(int keyIndex, byte[] ksn) {
            byte[] current = ksns.get(keyIndex);
            if (current == null) return -1;
            System.arraycopy(current, 0, ksn, 0, current.length);
            return 0;
        }

        @Override public int setSysParam(String key, String value) {
            system.put(key, value);
            return 0;
        }

        // The PIN pad: the cardholder enters the PIN and confirms.
        @Override public void setPinPadText(PinPadTextConfigV2 config) {
        }

        @Override public String initPinPad(PinPadConfigV2 config, PinPadListenerV2 listener) {
            thread.execute(() -> listener.onConfirm(config.getPinType(), new byte[8]));
            return "";
        }

        private static String hex(byte[] bytes) {
            return HexFormat.of().withUpperCase().formatHex(bytes);
        }
    }
}
