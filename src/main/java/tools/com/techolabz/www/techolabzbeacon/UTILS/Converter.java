package tools.com.techolabz.www.techolabzbeacon.UTILS;

public class Converter {

    //Bytes to upper-case hex, two chars a byte
    public static String convertToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        // Null data throws. For example, {0x0A, -1} gives "0AFF", since %02X prints a negative
        // byte as its unsigned value.
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    //Hex string to bytes, two chars a byte
    public static byte[] hexStringToByteArray(String s) {
        // An odd length drops the last char, and a non-hex char counts as -1. For example, "AB"
        // gives {(byte) 0xAB}.
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }

    //Each character as two hex chars of its code
    public static String strToHex(String s) {
        StringBuilder hex = new StringBuilder();
        for (char c : s.toCharArray()) {
            // Chars above 0xFF give more than two digits.
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }
}
