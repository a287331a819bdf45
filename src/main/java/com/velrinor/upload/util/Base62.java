package com.velrinor.upload.util;

import java.math.BigInteger;

/**
 * Converts between non-negative integers and strings of digits drawn from CHAR_SET, most
 * significant digit first.
 */
class Base62 {

    private static final BigInteger BASE = BigInteger.valueOf(62);
    private static final String CHAR_SET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final String padding_str="00000000000000000000000000000000";//32 bytes

    /**
     * Encode a non-negative number into Base62 string.
     * The result would be "0" if the parameter integer is zero.
     * Otherwise, the result would only contains alphanumerics.
     * @throws NumberFormatException if the parameter is negative
     */
    private static String encode(BigInteger bi) {
        if (-1 == bi.compareTo(BigInteger.ZERO))
            throw new NumberFormatException("Number should be positive!");

        StringBuilder encodedString = new StringBuilder();

        // Each remainder is the next higher digit, so it goes in at the front; 62 gives remainder
        // 0, then 1, building "10". Zero skips the loop and becomes "0".
        while (1 == bi.compareTo(BigInteger.ZERO)) {
            BigInteger t[] = bi.divideAndRemainder(BASE);

            bi = t[0];
            int digit = t[1].intValue();
            encodedString.insert(0, CHAR_SET.charAt(digit));
        }
        return encodedString.length() == 0L? CHAR_SET.substring(0, 1) : encodedString.toString();
    }

    private static String encode(long l) {
        return encode(BigInteger.valueOf(l));
    }

    /**
     * Decode the input string into integer.
     * @throws IllegalArgumentException if the input string is empty
     */
    static BigInteger decode(String s) {
        int len = s.length();

        if (len == 0)
            throw new IllegalArgumentException("String is empty!");

        BigInteger charIndex;
        BigInteger power = BigInteger.ZERO;
        BigInteger decodeResult = BigInteger.ZERO;

        for (int i = 0; i < len; i++) {
            // The last character has weight 62^0, so "10" decodes to 1*62 + 0 = 62.
            charIndex = BigInteger.valueOf(CHAR_SET.indexOf(s.charAt(len-i-1)));
            power = BASE.pow(i);
            power = charIndex.multiply(power);
            decodeResult = decodeResult.add(power);
        }

        return decodeResult;
    }

    /**
     * Encoding a positive number into Base62 string
     * And add bytes before number's string
     * <note> if string of number has already over the max_len byte, will return null
     * @param num number to encode
     * @param max_len length of the result
     * @param prefixString string put in front of the padding
     * @return Base62 String
     */
    static String encodeWithPadding(long num, int max_len, String prefixString){

        // A negative num throws NumberFormatException here, before the length check.
        String numStr = encode(num);
        StringBuilder encodeString=new StringBuilder(padding_str);//32 bytes

        if (numStr.length()>max_len)
            return null;

        if (!prefixString.isEmpty())
            encodeString.insert(0,prefixString);

        encodeString.setLength(max_len);
        // The digits overwrite the tail and cover prefix characters if needed; num 62, max_len 6
        // and prefix "AB" give "AB0010".
        encodeString.replace(max_len - numStr.length(), max_len, numStr);


        return encodeString.toString();
    }
}
