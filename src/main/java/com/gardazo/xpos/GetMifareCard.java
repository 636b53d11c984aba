/*
 * Builds hex command strings for contactless card operations, sends them to a reader, and decodes
 * the replies into callbacks on the owning service. A caller hands sendCommand a command string
 * whose first two hex characters pick the operation. sendCommand calls buildCommand, which appends
 * the address and data read from the service, pads or checks them, sends the packet and waits for
 * the reply carrying the same serial number. sendCommand then has updateStatus record the reply's
 * status code in the shared status field, parses the rest of the reply by the same prefix and
 * passes the result to a matching service callback, or null or false on failure. The search
 * command stores the card UID and its length, which a later verify command embeds, so search has
 * to run before verify.
 */
package com.gardazo.xpos;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GetMifareCard {
    /**
     * Last status code as hex text. updateStatus sets it after every reply, each operation's
     * branch may overwrite it, and getStatus and getStatusDescription read it.
     */
    private String status = "";
    /**
     * Card type byte from the last successful search, as hex text with no leading zero, so 6 gives
     * "6".
     */
    private String cardType = "";
    /**
     * UID length in bytes and the UID as hex from the last search reply; verify commands copy both
     * into the outgoing packet.
     */
    private int cardUidLen = 0;
    private String cardUid = "";
    /**
     * Data bytes from the last successful read-card reply, as hex.
     */
    private String cardData = "";
    private ArrayList<String> dataList = new ArrayList<>();


    /**
     * Supplies the address, data and flags each command needs, receives every result callback and
     * takes error reports.
     */
    private QPOSService posService;

    public String getStatus() {
        return status;
    }
    /**
     * Card families in order, bracketed by BEGIN and END markers; nothing in this class converts
     * the reply's type byte into these values.
     */
    public enum mafirCardType {
        NFC_CARD_BEGIN, NFC_CARD_MIFARE_DESFIRE_CL1, NFC_CARD_MIFARE_DESFIRE_CL2, NFC_CARD_MIFARE_ULTRALIGHT, NFC_CARD_MIFARE_MINI, NFC_CARD_MIFARE_MINI_CL2, NFC_CARD_MIFARE_CLASSIC_1K, NFC_CARD_MIFARE_CLASSIC_4K, NFC_CARD_MIFARE_CLASSIC_1K_CL2, NFC_CARD_MIFARE_CLASSIC_4K_CL2,

        NFC_CARD_MIFARE_PLUS_2K, NFC_CARD_MIFARE_PLUS_4K, NFC_CARD_MIFARE_PLUS_CL2_2K, NFC_CARD_MIFARE_PLUS_CL2_4K, NFC_CARD_MIFARE_SMART_MX_1K, NFC_CARD_MIFARE_SMART_MX_4K, NFC_CARD_MIFARE_SMART_MX_CL2, NFC_CARD_MIFARE_TNP3xxx, NFC_CARD_MIFARE_CLASSIC_1K_PLUS_2K, NFC_CARD_MIFARE_CLASSIC_4K_PLUS_4K,

        NFC_CARD_MIFARE_CLASSIC_1K_CL2_PLUS_CL2_2K, NFC_CARD_MIFARE_CLASSIC_4K_CL2_PLUS_CL2_4K, NFC_CARD_QUICK_PASS, NFC_CARD_END
    }

    /**
     * The given service both feeds command inputs and receives results; every later call goes
     * through it.
     */
    protected GetMifareCard(QPOSService posService) {
        this.posService = posService;
    }

    /**
     * Builds the value-block payload for command 04: the value, its bitwise inverse, the value
     * again, then address, inverted address, address, inverted address. Each 8-digit hex part goes
     * through Util.getArray and Util.getReverseValue before being joined. A non-numeric value
     * makes Integer.parseInt throw NumberFormatException.
     */
    public String buildValueBlock(String value) {
        String valueO;
        String valueS;
        String addr = "";

        // Example: value "100" gives 100, hex "64", padded to "00000064"; its inverse -101 gives
        // "ffffff9b", which needs no padding because negative ints always print as 8 hex digits.
        int intValue = Integer.parseInt(value);
        valueO = Integer.toHexString(intValue);
        if (valueO.length() < 8) {//补齐8个字节
            int leng = valueO.length();
            for (int i = 0; i < 8 - leng; i++) {
                valueO = "0" + valueO;
            }
        }
        DebugLog.debug("valueO:" + valueO);
        int invert = ~intValue;
        valueS = Integer.toHexString(invert);
        if (valueS.length() < 8) {
            int leng = valueS.length();
            for (int i = 0; i < 8 - leng; i++) {
                valueS = "0" + valueS;
            }
        }
        DebugLog.debug("valueS:" + valueS);
        String addrStr = posService.getMifareAddr();
        // The address is read as hex, so "04" gives 4. Inverting gives -5, and masking with 0xff
        // keeps the low byte 0xfb, so addr below becomes "04fb04fb".
        int addrValue = Integer.parseInt(addrStr, 16);
        DebugLog.info("a:" + addrValue);
        int invertedAddrValue = ~addrValue;
        DebugLog.debug("addr2:" + invertedAddrValue);
        invertedAddrValue = invertedAddrValue & 0x000000ff;
        String invertedAddr = Integer.toHexString(invertedAddrValue);
        DebugLog.debug("addr2:" + invertedAddrValue);
        // Masked values below 0x10 print as one digit and need a leading zero to stay one byte
        // wide.
        if (invertedAddr.length() < 2) {
            int leng = invertedAddr.length();
            for (int i = 0; i < 2 - leng; i++) {
                invertedAddr = "0" + invertedAddr;
            }
        }

        addr = posService.getMifareAddr() + invertedAddr + posService.getMifareAddr() + invertedAddr;
        String finalValue = "";
        String[] arrayHexValueO = Util.getArray(valueO);
        arrayHexValueO = Util.getReverseValue(arrayHexValueO);

        String[] arrayHexValueS = Util.getArray(valueS);
        arrayHexValueS = Util.getReverseValue(arrayHexValueS);

        for (int i = 0; i < arrayHexValueO.length; i++) {
            finalValue += arrayHexValueO[i];
        }

        for (int i = 0; i < arrayHexValueS.length; i++) {
            finalValue += arrayHexValueS[i];
        }

        for (int i = 0; i < arrayHexValueO.length; i++) {
            finalValue += arrayHexValueO[i];
        }
        finalValue += addr;

        return finalValue;
    }

    /**
     * Appends the operation's parameters to the command prefix, sends the packet and blocks on the
     * reply tagged with cmdSN. When the address or a length check fails it reports INPUT_INVALID
     * to the service and returns null without sending. Prefixes with no branch here, such as 01,
     * 06, 0E, 10 and 11, are sent unchanged.
     */
    private ResponsePacket buildCommand(Vpos xpos, String cmd, int cmdSN) {
        String da;
        da = posService.getMifareData();
        // The address must fit in one byte, at most two hex digits; the check runs before every
        // command, including ones that never append the address.
        if (posService.getMifareAddr().length() > 2) {
            posService.onError(QPOSService.Error.INPUT_INVALID);
            return null;
        }

        if (cmd.startsWith("02")) {//Verify card
            // Verify data longer than 12 hex digits (6 bytes) is rejected. Shorter data is padded
            // to 12 with 'f', so "a0a1" gains eight f's. The whole string is lowercased on each
            // pass.
            if (da.length() > 12) {
                posService.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            }
            int leng = da.length() % 12;
            if(0 != leng){
                for(int i=0;i<12-leng;i++){
                    da = da.toLowerCase() + "F".toLowerCase();
                    DebugLog.debug("da:" + da);
                }
            }
            // Uses cardUidLen and cardUid from the last successful 01 search, so a search must
            // come before verify. The length is written as a hex byte, with a "0" before one digit.
            if (cardUidLen < 16 && cardUidLen > 0) {
                cmd += posService.getMifareAddr() + "0" + Integer.toHexString(cardUidLen) + cardUid + da;
            } else {
                cmd += posService.getMifareAddr() + Integer.toHexString(cardUidLen) + cardUid + da;
            }
            DebugLog.debug("pa2:" + cmd);
        } else if (cmd.startsWith("03")) {//Read card
            cmd += posService.getMifareAddr();
            DebugLog.debug("pa3:" + cmd);
        } else if (cmd.startsWith("04")) {//Write data
            String parData = "";
            DebugLog.debug("04");
            DebugLog.debug("04 data:" + da);
            // Decimal data goes out as a value block when the service flags one. Anything else is
            // sent as raw hex, padded with 'f' to 32 digits (16 bytes) when shorter, so "1234"
            // gains 28 f's; longer data is sent as given.
            if(Util.isInteger(da) && posService.isMifareValueBlock()){
                DebugLog.debug("04 data1:"+da);
                parData = buildValueBlock(da);
                cmd += posService.getMifareAddr() + parData;
            }else {
                DebugLog.debug("04 data2:"+da);
                int leng = da.length() % 32;
                if(da.length() < 32 && 0 != leng){
                    for(int i=0;i<32-leng;i++){
                        da = da.toLowerCase() + "F".toLowerCase();
                        DebugLog.debug("da:" + da);
                    }
                }
                cmd += posService.getMifareAddr() + da;
            }
            DebugLog.debug("parData:" + parData);
            DebugLog.debug("pa4:" + cmd);
        } else if (cmd.startsWith("05")) {//Operate data
            DebugLog.debug("05 data:" + da);
            cmd += posService.getMifareAddr() + da;
        } else if (cmd.startsWith("07")) {//Read data
            cmd += posService.getMifareAddr();
        } else if (cmd.startsWith("08")) {//Fast read data
            // Fast read puts the service data before the address, the opposite order to the other
            // commands.
            cmd += posService.getMifareData() + posService.getMifareAddr();
        } else if (cmd.startsWith("0B")) {//Write data
            // Shorter data is padded with 'f' to 8 digits; longer data is not rejected here,
            // unlike 0D below.
            if(da.length() < 8 ){
                int leng = da.length() % 8;
                for(int i=0;i<8-leng;i++) {
                    da = da.toLowerCase() + "F".toLowerCase();
                    DebugLog.debug("da:" + da);
                }
            }
            cmd += posService.getMifareAddr() + da;
        } else if (cmd.startsWith("0D")) {//veriflfy pwd
            // 0D sends only the data, at most 8 hex digits and padded with 'f' when shorter; no
            // address is appended.
            if (da.length() > 8) {
                posService.onError(QPOSService.Error.INPUT_INVALID);
                return null;
            }
            if(da.length() < 8 ){
                int leng = da.length() % 8;
                for(int i=0;i<8-leng;i++){
                    da = da.toLowerCase() + "F".toLowerCase();
                    DebugLog.debug("da:" + da);
                }
            }
            cmd += da;
        } else if (cmd.startsWith("0F")) {
            // The payload length becomes 8 hex digits, so 20 gives "14" and then "00000014". It
            // passes through Util.getReverseData before the data itself is appended.
            String hexData = Integer.toHexString(posService.getMifareDataLength());
            int l = hexData.length();

            if(l < 8){
                for(int i=0;i<8-l;i++){
                    hexData = "0"+hexData;
                }
            }else if(l>8){
                int leng = l - 8;
                if(leng > 0){
                    posService.onError(QPOSService.Error.INPUT_INVALID);
                    return null;
                }
            }
            hexData = Util.getReverseData(hexData);
            cmd += hexData + posService.getMifareData();

        }

        posService.resetCommandState();
        CommandPacket packet = new CommandPacket(0x17, 0x80, cmdSN, Util.HexStringToByteArray(cmd));
        xpos.sendPacket(packet);
        // The reply is read with the same cmdSN the packet was sent with.
        return xpos.receivePacket(cmdSN);
    }

    /**
     * Runs one command through buildCommand and dispatches the reply by the command's
     * two-character prefix. Nothing is parsed when checkResponse rejects the reply. Single-card
     * commands count as successful only with a zero result and a status byte of 00; otherwise
     * their callback gets null or false.
     */
    protected void sendCommand(Vpos xpos, String cmd, int cmdSN) {
        ResponsePacket feedback = buildCommand(xpos, cmd, cmdSN);
        if (!posService.checkResponse(feedback)) {
            return;
        }
        String cardDa;//存储卡的数据
        // Reply parsing for single-card commands starts at byte 1, which holds the status.
        int index = 1;
        if (feedback != null) {
            DebugLog.debug("commandCode:" + Util.byteArray2Hex(feedback.getBytes(0, feedback.length())));
            // updateStatus sets the status field before the per-command branches, which may set it
            // again.
            updateStatus(feedback, cmd);
        }
        // Batch write reply is a run of two-byte records, status then block address, each listed
        // as "status:addr". Example: bytes 00 04 00 00 give "00:04" and "00:00"; the last record
        // ends at the reply's end, so status becomes "00" and the description SUCCESS. The
        // description is set only when a record ends exactly at the reply's end.
        if (cmd.startsWith("11")) {
            if (feedback.getResult() == 0) {
                cardDa = Util.byteArray2Hex(feedback.getBytes(0, feedback.length()));
                int length = cardDa.length() / 2;

                int num = 0;
                String addrNum = null;
                String status = null;
                String statusDesc = null;
                Hashtable<String, List<String>> decodeData = new Hashtable<String, List<String>>();
                List<String> list = new ArrayList<String>();
                while (num < length) {
                    status = Util.byteArray2Hex(feedback.getBytes(num, 1));
                    num++;

                    addrNum = Util.byteArray2Hex(feedback.getBytes(num, 1));
                    num++;
                    list.add(status + ":" + addrNum);//添加一项数据
                    if (num == length) {
                        this.status = addrNum;
                        statusDesc = getStatusDescription(this.status);
                    }

                }
                decodeData.put("data", list);
                posService.onBatchWriteMifareCardResult(statusDesc + ":" + cardDa, decodeData);
            } else {
                posService.onBatchWriteMifareCardResult(null, null);
            }
        }
        // Batch read reply is a run of 18-byte records: status, block address and 16 data bytes,
        // listed as "status:addr:data". The description comes from the last record's address byte
        // and is set only when the length is a multiple of 18, so that a record ends exactly at
        // the reply's end.
        if (cmd.startsWith("10")) {
            if (feedback.getResult() == 0) {
                cardDa = Util.byteArray2Hex(feedback.getBytes(0, feedback.length()));
                int length = cardDa.length() / 2;

                int num = 0;
                String addrNum = null;
                String status = null;
                String statusDesc = null;
                Hashtable<String, List<String>> decodeData = new Hashtable<String, List<String>>();
                List<String> list = new ArrayList<String>();
                while (num < length) {
                    status = Util.byteArray2Hex(feedback.getBytes(num, 1));
                    num++;

                    addrNum = Util.byteArray2Hex(feedback.getBytes(num, 1));
                    num++;
                    String blockValue = Util.byteArray2Hex(feedback.getBytes(num, 16));
                    num += 16;
                    list.add(status + ":" + addrNum + ":" + blockValue);//添加一项数据
                    if (num == length) {
                        this.status = addrNum;
                        statusDesc = getStatusDescription(this.status);
                    }

                }
                decodeData.put("data", list);
                posService.onBatchReadMifareCardResult(statusDesc + ":" + cardDa, decodeData);
            } else {
                posService.onBatchReadMifareCardResult(null, null);
            }
        }

        // Reply layout from byte 1: status, card type, two ATQA bytes, SAK, UID length, UID, ATS
        // length, then ATS. Example: a 4-byte UID occupies bytes 7 to 10, and the ATS length sits
        // at byte 11.
        if (cmd.startsWith("01")) {//Search for mifare card
            if (feedback.getResult() == 0) {
                status = "0" + Integer.toHexString(feedback.getByte(index++));
                cardType = Integer.toHexString(feedback.getByte(index++));//卡类型
                String ATQA = Util.byteArray2Hex(feedback.getBytes(index, 2));//ATQA值
                index += 2;
                String SAK = Util.byteArray2Hex(feedback.getBytes(index, 1));//SAK值
                index += 1;
                DebugLog.debug("status+:" + status + "type:" + cardType + "atqa" + ATQA + "sak:" + SAK);
                // These values stay in the fields for the next verify command, which copies them
                // into its packet.
                cardUidLen = feedback.getByte(index++);//卡UID长度
                cardUid = Util.byteArray2Hex(feedback.getBytes(index, cardUidLen));//卡UID
                index += cardUidLen;
                int atsLen = feedback.getByte(index++);//ATS长度
                String cardAts = "";
                if (atsLen != 0) {
                    cardAts = Util.byteArray2Hex(feedback.getBytes(index, atsLen));//ATS
                }
                DebugLog.debug("cardlen:" + cardUidLen + " cad:" + cardUid);
                Hashtable<String, String> decodeData = new Hashtable<String, String>();
                if (status.equals("00")) {
                    decodeData.put("status", "poll card success!");
                } else {
                    decodeData.put("status", "poll card fail!");
                }
                decodeData.put("cardType", cardType);
                decodeData.put("ATQA", ATQA);
                decodeData.put("SAK", SAK);
                decodeData.put("cardUidLen", cardUidLen + "");
                decodeData.put("cardUid", cardUid);
                // Both branches store the ATS length and the ATS; the ATS is an empty string when
                // the length is zero.
                if (atsLen != 0) {
                    decodeData.put("cardAtsLen", atsLen + "");
                    decodeData.put("cardAts", cardAts);
                } else if (atsLen == 0) {
                    decodeData.put("cardAtsLen", atsLen + "");
                    decodeData.put("cardAts", cardAts);
                }
                posService.onSearchMifareCardResult(decodeData);
            } else {
                posService.onSearchMifareCardResult(null);
            }
        } else if (cmd.startsWith("0E")) {//Finish card operate
            if (feedback.getResult() == 0) {
                status = "0" + Integer.toHexString(feedback.getByte(index++));
                if (status.equals("00")) {
                    posService.onFinishMifareCardResult(true);
                } else {
                    posService.onFinishMifareCardResult(false);
                }
            } else {
                posService.onFinishMifareCardResult(false);
            }
        } else if (cmd.startsWith("02")) {//Verify card
            if (feedback.getResult() == 0) {
                status = "0" + Integer.toHexString(feedback.getByte(index++));
                if (status.equals("00")) {
                    posService.onVerifyMifareCardResult(true);
                } else {
                    posService.onVerifyMifareCardResult(false);
                }
            } else {
                posService.onVerifyMifareCardResult(false);
            }
        } else if (cmd.startsWith("03")) {//Read card
            // Read reply has status, the block address at byte 2, the data length at byte 3 and
            // data from byte 4; the data is also kept in cardData.
            if (feedback.getResult() == 0) {
                status = "0" + Integer.toHexString(feedback.getByte(index++));
                if (status.equals("00")) {
                    String addr = Util.byteArray2Hex(feedback.getBytes(index, 1));
                    index += 1;
                    int cardDataLen = feedback.getByte(index++);
                    cardData = Util.byteArray2Hex(feedback.getBytes(index, cardDataLen));
                    DebugLog.debug("cardDa:" + cardData);
                    Hashtable<String, String> decodeData = new Hashtable<String, String>();
                    decodeData.put("addr", addr);
                    decodeData.put("cardDataLen", cardDataLen + "");
                    decodeData.put("cardData", cardData);
                    posService.onReadMifareCardResult(decodeData);
                } else {
                    posService.onReadMifareCardResult(null);
                }
            } else {
                posService.onReadMifareCardResult(null);
            }
        } else if (cmd.startsWith("04")) {//Write data
            if (feedback.getResult() == 0) {
                status = "0" + Integer.toHexString(feedback.getByte(index++));
                if (status.equals("00")) {
                    posService.onWriteMifareCardResult(true);
                } else {
                    posService.onWriteMifareCardResult(false);
                }
            } else {
                posService.onWriteMifareCardResult(false);
            }
        } else if (cmd.startsWith("05")) {//Operate data
            // Operate reply carries one command byte and one block address byte after the status.
            if (feedback.getResult() == 0) {
                status = "0" + Integer.toHexString(feedback.getByte(index++));
                if (status.equals("00")) {
                    String cmdStr = Util.byteArray2Hex(feedback.getBytes(index, 1));
                    DebugLog.debug("05 cmd2:" + cmdStr);
                    index += 1;
                    String block = Util.byteArray2Hex(feedback.getBytes(index, 1));
                    DebugLog.debug("05 block:" + block);
                    index += 1;
                    Hashtable<String, String> decodeData = new Hashtable<String, String>();
                    decodeData.put("Cmd", cmdStr);
                    decodeData.put("blockAddr", block);
                    posService.onOperateMifareCardResult(decodeData);
                } else {
                    posService.onOperateMifareCardResult(null);
                }
            } else {
                posService.onOperateMifareCardResult(null);
            }
        } else if (cmd.startsWith("06")) {//Get mifare card version
            if (feedback.getResult() == 0) {
                status = "0" + Integer.toHexString(feedback.getByte(index++));
                if (status.equals("00")) {
                    int cardVersionLen = feedback.getByte(index++);
                    String cardVersion = Util.byteArray2Hex(feedback.getBytes(index, cardVersionLen));
                    index += cardVersionLen;
                    Hashtable<String, String> decodeData = new Hashtable<String, String>();
                    decodeData.put("versionLen", cardVersionLen + "");
                    decodeData.put("cardVersion", cardVersion);
                    posService.getMifareCardVersion(decodeData);
                } else {
                    posService.getMifareCardVersion(null);
                }
            } else {
                posService.getMifareCardVersion(null);
            }
        } else if (cmd.startsWith("07")) {//Read data
            if (feedback.getResult() == 0) {
                status = "0" + Integer.toHexString(feedback.getByte(index++));
                if (status.equals("00")) {
                    String mifarecardAddr = Util.byteArray2Hex(feedback.getBytes(index, 1));
                    index += 1;
                    int cardDataLen = feedback.getByte(index++);
                    String data = Util.byteArray2Hex(feedback.getBytes(index, cardDataLen));
                    index += cardDataLen;
                    Hashtable<String, String> decodeData = new Hashtable<String, String>();
                    decodeData.put("blockAddr", mifarecardAddr);
                    decodeData.put("dataLen", cardDataLen + "");
                    decodeData.put("cardData", data);
                    posService.getMifareReadData(decodeData);
                } else {
                    posService.getMifareReadData(null);
                }
            } else {
                posService.getMifareReadData(null);
            }
        } else if (cmd.startsWith("08")) {//Fast read data
            if (feedback.getResult() == 0) {
                status = "0" + Integer.toHexString(feedback.getByte(index++));
                if (status.equals("00")) {
                    String startAddr = Util.byteArray2Hex(feedback.getBytes(index, 1));
                    index += 1;
                    String endAddr = Util.byteArray2Hex(feedback.getBytes(index, 1));
                    index += 1;
                    int cardDataLen = feedback.getByte(index++);
                    String data = Util.byteArray2Hex(feedback.getBytes(index, cardDataLen));
                    index += cardDataLen;
                    Hashtable<String, String> decodeData = new Hashtable<String, String>();
                    decodeData.put("startAddr", startAddr);
                    decodeData.put("endAddr", endAddr);
                    decodeData.put("dataLen", cardDataLen + "");
                    decodeData.put("cardData", data);
                    posService.getMifareFastReadData(decodeData);
                } else {
                    posService.getMifareFastReadData(null);
                }
            } else {
                posService.getMifareFastReadData(null);
            }
        } else if (cmd.startsWith("0B")) {//write UL
            if (feedback.getResult() == 0) {
                status = "0" + Integer.toHexString(feedback.getByte(index++));
                if (status.equals("00")) {
                    String data = Util.byteArray2Hex(feedback.getBytes(index, 1));
                    posService.writeMifareULData(data);
                } else {
                    posService.writeMifareULData(null);
                }
            } else {
                posService.writeMifareULData(null);
            }
        } else if (cmd.startsWith("0D")) {//Verify pwd
            // Reply has a length byte and then that many bytes; the length is stored as decimal
            // text after a "0x" prefix, so 4 becomes "0x4".
            if (feedback.getResult() == 0) {
                status = "0" + Integer.toHexString(feedback.getByte(index++));
                if (status.equals("00")) {
                    int dataLen = feedback.getByte(index++);
                    String pack = Util.byteArray2Hex(feedback.getBytes(index, dataLen));
                    index += dataLen;
                    Hashtable<String, String> decodeData = new Hashtable<String, String>();
                    decodeData.put("dataLen", "0x" + dataLen);
                    decodeData.put("pack", pack);
                    posService.verifyMifareULData(decodeData);
                } else {
                    posService.verifyMifareULData(null);
                }
            } else {
                posService.verifyMifareULData(null);
            }
        } else if (cmd.startsWith("0F")) {//transfer data
            if (feedback.getResult() == 0) {
                status = "0" + Integer.toHexString(feedback.getByte(index++));
                if (status.equals("00")) {
                    // 将获取的payload字节数组转换为整数类型
                    byte[] payload = feedback.getBytes(index, 4);
                    DebugLog.debug("result:" + Util.byteArray2Hex(payload) + "==" + payload.length);
                    // The 4 bytes after the status form a little-endian length, with payload[0]
                    // lowest: bytes 10 00 00 00 give 16.
                    int result = (payload[3] & 0xFF) << 24 & 0xFF000000 | (payload[2] & 0xFF) << 16 & 0x00FF0000 | (payload[1] & 0xFF) << 8 & 0x0000FF00 | payload[0] & 0xFF;
                    DebugLog.debug("0f=========responseLen:" + result);
                    // Dropping the first 12 hex digits skips bytes 0 to 5, covering the leading
                    // byte, the status and the 4 length bytes.
                    String feedbackData = Util.byteArray2Hex(feedback.getBytes(0, feedback.length())).substring(12);
                    posService.transferMifareData("len:" + result + "\ndata:" + feedbackData);
                } else {
                    posService.transferMifareData(null);
                }
            } else {
                posService.transferMifareData(null);
            }
        }

    }

    /**
     * Records the reply's status code. For batch commands 10 and 11 it is the reply's last byte as
     * hex; for every other command it is byte 1 with "0" prepended, so 0 gives "00".
     */
    private void updateStatus(ResponsePacket feedback, String cmd) {
        String cardDa = "";
        if (cmd.startsWith("11") || cmd.startsWith("10")) {
            cardDa = Util.byteArray2Hex(feedback.getBytes(0, feedback.length()));
            int length = cardDa.length() / 2;
            status = Util.byteArray2Hex(feedback.getBytes(length - 1, 1));
        } else {
            status = "0" + Integer.toHexString(feedback.getByte(1));
        }
        DebugLog.debug("statusCode:"+status);
    }

    // Maps the current status code field to its name; the argument is not used.
    private String getStatusDescription(String statusCode) {
        String description;

        // Codes are matched as exact strings, so only two-character upper-case forms such as "0F"
        // or "FF" hit those cases; any unmatched code yields null.
        switch (status) {
            case "FF":
                description = "NFC_ERR_WRITE_FAIL";
                break;
            case "10":
                description = "NFC_ERR_READ_FAIL";
                break;
            case "0F":
                description = "NFC_ERR_BLOCK_ADDR";
                break;
            case "0E":
                description = "NFC_ERR_ERROR";
                break;
            case "00":
                description = "SUCCESS";
                break;
            case "07":
                description = "NFC_MIFARE_ERROR_END";
                break;
            case "06":
                description = "NFC_MIFARE_OPERATION_ERROR";
                break;
            case "05":
                description = "NFC_MIFARE_POLL_ERROR";
                break;
            case "04":
                description = "NFC_MIFARE_NACK_ERROR";
                break;
            case "03":
                description = "NFC_MIFARE_CRC_ERROR";
                break;
            case "02":
                description = "NFC_MIFARE_TIMEOUT_ERROR";
                break;
            case "01":
                description = "NFC_MIFARE_PARAM_ERROR";
                break;
            default:
                description = null;
                break;
        }

        return description;
    }
}
