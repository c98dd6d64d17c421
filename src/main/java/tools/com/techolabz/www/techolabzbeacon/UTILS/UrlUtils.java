package tools.com.techolabz.www.techolabzbeacon.UTILS;

import java.util.Arrays;
import java.util.List;

import tools.com.techolabz.www.techolabzbeacon.Activity.ECDeviceConnect;

/**
 * Eddystone URL codes. The position in each list is the code written to the beacon and the
 * spinner position of the same array.
 */
public class UrlUtils {
    public static final List<String> URI_SCHEMES = Arrays.asList("http://www.", "https://www.", "http://", "https://");

    //The last one is no code: the URL is written without a suffix byte
    public static final List<String> URL_CODES = Arrays.asList(".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov", "no suffix");

    /**
     * Decodes the first length bytes: prefix code, main characters, an optional suffix code,
     * sub characters. Sets the prefix and suffix positions and both parts in ECDeviceConnect.
     */
    public static String decodeUrl(byte[] data, int length) {
        // A length beyond the array is clamped. An empty array throws at data[0].
        int end = Math.min(length, data.length);
        int noSuffix = URL_CODES.size() - 1;
        StringBuilder main = new StringBuilder();
        StringBuilder sub = new StringBuilder();
        ECDeviceConnect.urlFirst = data[0];
        // Stays at the "no suffix" position (14) unless a suffix code turns up.
        ECDeviceConnect.urlLast = (byte) noSuffix;
        StringBuilder part = main;
        for (int i = 1; i < end; i++) {
            //The first suffix code ends the main part
            if (part == main && data[i] >= 0 && data[i] < noSuffix) {
                ECDeviceConnect.urlLast = data[i];
                part = sub;
            } else {
                part.append((char) data[i]);
            }
        }
        ECDeviceConnect.convertedMainUrl = main.toString();
        ECDeviceConnect.convertedSubUrl = sub.toString();

        // An unknown prefix code gives no scheme.
        String url = data[0] >= 0 && data[0] < URI_SCHEMES.size() ? URI_SCHEMES.get(data[0]) : "";
        return url + main + (ECDeviceConnect.urlLast == noSuffix ? "" : URL_CODES.get(ECDeviceConnect.urlLast)) + sub;
    }
}
