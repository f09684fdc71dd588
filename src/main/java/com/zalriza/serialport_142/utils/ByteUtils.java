/*
 * Converts between byte arrays and text forms: uppercase hex, 8-bit binary, and decimal nibble
 * digits. It also reads arrays as unsigned big-endian numbers and formats the current local time.
 * The number readers build a binary string with bytesToBinary and parse it, and padLeft supplies
 * the leading zeros that several converters rely on. Most converters return null for null or empty
 * input rather than an empty result.
 */
package com.zalriza.serialport_142.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ByteUtils{

    /**
     * No bounds are checked: end below start throws NegativeArraySizeException, and a range past
     * the array throws ArrayIndexOutOfBoundsException. For example, copyOfRange({1,2,3,4}, 1, 3)
     * gives {2,3}.
     */
    public static byte[] copyOfRange(byte[] bytes, int start, int end) {
        int length = end - start;
        byte []result = new byte[length];
        for(int i=0;i<length;i++) {
            result[i] = bytes[start+i];
        }
        return result;
    }

    /***
     * 合并byte数组
     * @param mainArr 主数组
     * @param subArr 子数组
     * @return
     */
    public static byte[] concat(byte[] mainArr, byte[] subArr) {
        // When one side is null, the other array itself is returned, not a copy, and two nulls
        // give null.
        if(mainArr == null){
            return subArr;
        }
        if (subArr == null) {
            return mainArr;
        }
        int mainArrLen = mainArr.length;
        int subArrLen = subArr.length;
        int newArrLen = mainArrLen + subArrLen;
        byte[] resultArr = new byte[newArrLen];
        System.arraycopy(mainArr, 0, resultArr, 0, mainArrLen);
        System.arraycopy(subArr, 0, resultArr, mainArrLen, subArrLen);
        return resultArr;
    }

    /**
     * 从字节数组到十六进制字符串转换
     *
     * @param byteArray
     *            byte[]
     * @return String 大写十六进制字符串
     */
    public static String bytesToHex(byte[] byteArray) {
        StringBuilder builder = new StringBuilder("");
        if (byteArray == null || byteArray.length <= 0) {
            return null;
        }
        int length = byteArray.length;
        for (int i = 0; i < length; i++) {
            // Masking with 0xff stops sign extension, so byte -1 becomes 255 and prints "FF", not
            // a run of F digits. A value such as 0x0A prints as "a" and gets a leading 0 here.
            int n = byteArray[i] & 0xff;
            String strHex = Integer.toHexString(n);
            if (strHex.length() < 2) {
                builder.append(0);
            }
            builder.append(strHex);
        }
        return builder.toString().toUpperCase(Locale.US);
    }

    /**
     * 从字节到十六进制字符串转换
     *
     * @param byteArray
     *            byte
     * @return String 大写十六进制字符串
     */
    public static String byteToHex(byte byteArray) {
        StringBuilder builder = new StringBuilder("");

        int n = byteArray & 0xff;
        String strHex = Integer.toHexString(n);
        if (strHex.length() < 2) {
            builder.append(0);
        }
        builder.append(strHex);
        return builder.toString().toUpperCase(Locale.US);
    }

    /**
     * 十六进制字符串转换字节数组
     *
     * @param hexStr
     *            String 十六进制
     * @return byte[]
     */
    public static byte[] hexToBytes(String hexStr) {
        if (hexStr == null || hexStr.equals("")) {
            return null;
        }
        hexStr = hexStr.toUpperCase(Locale.US);
        int len = hexStr.length();
        // An odd-length string gets a zero on the left, so "ABC" becomes "0ABC" and decodes to
        // {0x0A, 0xBC}.
        if (len % 2 != 0) {
            len += 1;
            hexStr = padLeft(hexStr, len);
        }
        // 长度为偶数
        int resultLen = len / 2;
        char[] charArr = hexStr.toCharArray();
        byte[] result = new byte[resultLen];
        for (int i = 0; i < resultLen; i++) {
            int index = i * 2;
            // The high character fills the top four bits and the low character the bottom four:
            // "3F" gives 3<<4 | 15 = 0x3F.
            int digit = hexCharToNibble(charArr[index]) << 4 | hexCharToNibble(charArr[index + 1]);
            result[i] = (byte) digit;
        }
        return result;
    }

    public static byte hexCharToNibble(char hexChar) {
        // Only uppercase hex digits map to 0 to 15. Any other character gives -1, which, once
        // shifted and OR-ed in hexToBytes, yields a wrong byte instead of an exception.
        return (byte) "0123456789ABCDEF".indexOf(hexChar);
    }

    /**
     * 字节数组到二进制字符串转换
     *
     * @param byteArray
     *            byte[]
     * @return
     */
    public static String bytesToBinary(byte[] byteArray) {
        if (byteArray == null || byteArray.length <= 0) {
            return null;
        }
        int length = byteArray.length;
        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < length; i++) {
            int n = byteArray[i] & 0xff;
            String strBinary = Integer.toBinaryString(n);
            // Each byte is widened to exactly 8 characters, so 5 becomes "101" and then
            // "00000101", and every byte can be cut apart again at 8-character steps.
            String strBinarySupply = padLeft(strBinary, 8);
            builder.append(strBinarySupply);
        }
        return builder.toString();
    }

    public static String byteToBinary(byte byteValue) {
        StringBuilder builder = new StringBuilder("");
        int n = byteValue & 0xff;
        String strBinary = Integer.toBinaryString(n);
        String strBinarySupply = padLeft(strBinary, 8);
        builder.append(strBinarySupply);
        return builder.toString();
    }

    /**
     * 二进制字符串转字节数组
     *
     * @param binaryStr
     *            String
     * @return byte[]
     */
    public static byte[] binaryToBytes(String binaryStr) {
        if (binaryStr == null || binaryStr.equals("")) {
            return null;
        }
        // 每8位转换为一个byte, 末尾不足8位的部分忽略
        int numberLen = binaryStr.length() / 8;
        byte[] result = new byte[numberLen];
        for (int i = 0; i < numberLen; i++) {
            int index = i * 8;
            String strBin = binaryStr.substring(index, index + 8);
            // parseInt yields 0 to 255, and the byte cast wraps values from 128 up, so "11111111"
            // gives -1.
            result[i] = (byte) Integer.parseInt(strBin, 2);
        }
        return result;
    }

    /**
     * Prints each nibble as its decimal value, high nibble first, which reads packed BCD: 0x12
     * gives "12". Nibbles 10 to 15 print as two digits, so 0xAB gives "1011" and the output is no
     * longer two characters per byte.
     */
    public static String bytesToDigits(byte[] byteArray) {
        if (byteArray == null || byteArray.length <= 0) {
            return null;
        }
        int length = byteArray.length;
        StringBuilder builder = new StringBuilder("");
        for (int i = 0; i < length; i++) {
            int n = byteArray[i] & 0xff;
            String strBinary = Integer.toBinaryString(n);
            String strBinarySupply = padLeft(strBinary, 8);
            // 高四位
            int highNibble = Integer.parseInt(strBinarySupply.substring(0, 4), 2);

            String digit = String.valueOf(highNibble);
            builder.append(digit);

            // 低四位
            int lowNibble = Integer.parseInt(strBinarySupply.substring(4, 8), 2);

            digit = String.valueOf(lowNibble);
            builder.append(digit);
        }
        return builder.toString();
    }

    public static byte[] digitsToBytes(String digitsStr) {
        if (digitsStr == null || digitsStr.equals("")) {
            return null;
        }
        // 每两个数字合成一个byte
        int byteLength = digitsStr.length() / 2;
        byte[] result = new byte[byteLength];
        for (int i = 0; i < byteLength; i++) {
            int index = i * 2;
            String strHighBit = digitsStr.substring(index, index + 1);
            String strLowBit = digitsStr.substring(index + 1, index + 2);

            String bHighBit = byteToBinary((byte) Integer.parseInt(strHighBit));
            String bLowBit = byteToBinary((byte) Integer.parseInt(strLowBit));

            // Dropping the first four of the 8 bits keeps the digit's low nibble: 9 is "00001001"
            // and becomes "1001".
            bHighBit = bHighBit.substring(4);
            bLowBit = bLowBit.substring(4);
            String binary = bHighBit + bLowBit;
            byte[] rb = binaryToBytes(binary);
            result[i] = rb[0];
        }
        return result;
    }

    /***
     * 包装成long用
     * @param bytes
     * @return
     */
    public static long bytesToLong(byte[] bytes) {
        String binStr = bytesToBinary(bytes);
        // Reads the bytes as unsigned big-endian. Null or empty input makes bytesToBinary return
        // null, and parseLong then throws NumberFormatException. It also throws for more than 8
        // bytes, or 8 bytes whose top bit is set.
        return Long.parseLong(binStr, 2);
    }

    /***
     * 包装成int用
     * @param bytes
     * @return
     */
    public static int bytesToInt(byte[] bytes) {
        String binStr = bytesToBinary(bytes);
        // {0x01, 0x00} gives 256. Four bytes whose top bit is set, or more than four bytes, exceed
        // the int range and throw NumberFormatException.
        return Integer.parseInt(binStr, 2);
    }

    public static int byteToInt(byte byteValue) {
        String binStr = byteToBinary(byteValue);
        // Gives the unsigned value 0 to 255, so (byte)0xFF reads as 255.
        return Integer.parseInt(binStr, 2);
    }

    /**
     * 获取当前的时间戳,格式是"yyyyMMddHHmmss"
     * @param
     * @return
     */
    public static String currentTimestamp() {
        // A new formatter is built on each call, and the result uses the device's default time
        // zone.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

        /**
         * 获取当前的时间戳,格式是"yyyy-MM-dd HH:mm:ss:SSS"
         * @param
         * @return
         */
    public static String currentTimestampMillis() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US).format(new Date());
    }

    /**
     * Content already at or beyond the length is returned untruncated: padLeft("101", 8) gives
     * "00000101", and padLeft("101", 2) gives "101".
     */
    public static String padLeft(String content, int length) {
        int strLen = content.length();
        if (strLen >= length)
            return content;

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length - strLen; i++) {
            sb.append("0");
        }
        sb.append(content);
        return sb.toString();
    }

}
