package net.dalsalix.nfc.apdu;

import net.dalsalix.iso7816.HexUtils;

/**
 * ISO 7816 status words (SW1 SW2) that end every response APDU. Each is kept as a byte array so it
 * can be returned on its own as a whole response, as ResponseProcessor does, or appended after
 * response data, as ReverseChannelProcessor does with SW_OK.
 */
public class StatusWords {
    /// 0x9000
    public static final byte[] SW_OK = HexUtils.shortToBytes(0x9000);
    /// 0x6100
    public static final byte[] SW_BYTES_REMAINING = HexUtils.shortToBytes(0x6100);
    /// 0x6700
    public static final byte[] SW_WRONG_LENGTH = HexUtils.shortToBytes(0x6700);

    /// 0x6982
    public static final byte[] SW_SECURITY_STATUS_NOT_SATISFIED = HexUtils.shortToBytes(0x6982);
    /// 0x6983
    public static final byte[] SW_AUTH_METHOD_BLOCKED = HexUtils.shortToBytes(0x6983);
    /// 0x6984
    public static final byte[] SW_REFERENCE_DATA_INVALID = HexUtils.shortToBytes(0x6984);
    /// 0x6985
    public static final byte[] SW_CONDITIONS_NOT_SATISFIED = HexUtils.shortToBytes(0x6985);
    /// 0x6986
    public static final byte[] SW_COMMAND_NOT_ALLOWED = HexUtils.shortToBytes(0x6986);

    /// 0x6999
    public static final byte[] SW_APPLET_SELECT_FAILED = HexUtils.shortToBytes(0x6999);

    /// 0x6A80
    public static final byte[] SW_WRONG_DATA = HexUtils.shortToBytes(0x6A80);
    /// 0x6A81
    public static final byte[] SW_FUNCTION_NOT_SUPPORTED = HexUtils.shortToBytes(0x6A81);
    /// 0x6A82
    public static final byte[] SW_FILE_NOT_FOUND = HexUtils.shortToBytes(0x6A82);
    /// 0x6A83
    public static final byte[] SW_RECORD_NOT_FOUND = HexUtils.shortToBytes(0x6A83);
    /// 0x6A86
    public static final byte[] SW_INCORRECT_P1P2 = HexUtils.shortToBytes(0x6A86);    // Incorrect parameters P1 P2

    /// 0x6B00
    public static final byte[] SW_WRONG_P1P2_OFFSET = HexUtils.shortToBytes(0x6B00);
    /// 0x6C00
    public static final byte[] SW_WRONG_LE = HexUtils.shortToBytes(0x6C00);
    /// 0x6D00
    public static final byte[] SW_INS_NOT_SUPPORTED = HexUtils.shortToBytes(0x6D00);
    /// 0x6E00
    public static final byte[] SW_CLA_NOT_SUPPORTED = HexUtils.shortToBytes(0x6E00);
    /// 0x6F00
    public static final byte[] SW_UNKNOWN = HexUtils.shortToBytes(0x6F00);

    /// 0x6A84
    public static final byte[] SW_NOT_ENOUGH_MEMORY = HexUtils.shortToBytes(0x6A84);
    /// 0x6881
    public static final byte[] SW_LOGICAL_CHANNEL_NOT_SUPPORTED = HexUtils.shortToBytes(0x6881);
    /// 0x6882
    public static final byte[] SW_SECURE_MESSAGING_NOT_SUPPORTED = HexUtils.shortToBytes(0x6882);
    /// 0x6200
    public static final byte[] SW_WARNING_NO_INFO = HexUtils.shortToBytes(0x6200);

    /// 0x6883
    public static final byte[] SW_LAST_COMMAND_EXPECTED = HexUtils.shortToBytes(0x6883);
    /// 0x6884
    public static final byte[] SW_COMMAND_CHAINING_NOT_SUPPORTED = HexUtils.shortToBytes(0x6884);
}
