/*
 * Converts between hexadecimal text and byte or int arrays, pads numbers and sums bytes into a
 * checksum.
 */
package com.lannerix.ble;

public final class HexUtils {
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * 十六进制字符串转字节数组
     */
    public static byte[] hexToBytes(String hex){
        // Uppercasing lets lowercase input match HEX_DIGITS, and an odd trailing character is
        // dropped since len is length/2. E.g. "0a1B" gives {0x0A, 0x1B}.
        hex = hex.toUpperCase();
        int len = hex.length()/2;
        byte[] r = new byte[len];
        char[] hc = hex.toCharArray();
        for(int i=0; i<len; i++){
            int p = 2 * i;
            r[i] = (byte) (HEX_DIGITS.indexOf(hc[p]) << 4 | HEX_DIGITS.indexOf(hc[p + 1]));
        }
        return r;
    }
    
    /**
     * 十六进制字符串转整型数组
     */
    public static int[] hexToInts(String hex){
    	int[] r = new int[hex.length()/2];
    	int index = 0;
    	// Pairs are parsed base 16 in order, so "FF01" gives {255, 1}; odd-length input throws at
    	// the last substring.
    	for(int i=0; i<hex.length();){
    		String sub = hex.substring(i, i+2);
    		int n = Integer.parseInt(sub, 16);
    		i=i+2;
    		r[index++] = n;
    	}
    	return r;
    }
    
    /**
     * 十六进制转整数
     */
    private static int hexToInt(String hex){
    	return Integer.parseInt(hex, 16);
    }
    
    /**
     * 整数转十六进制字符串（长度为奇数时前面补 0）
     */
    public static String intToHex(int number){
    	// E.g. 10 gives "A", padded to "0A"; 256 gives "100", padded to "0100".
    	String r = Integer.toHexString(number).toUpperCase();
    	String prefix = "";
    	if(r.length()%2!=0)
    		prefix = "0";
    	r = prefix + r;
    	return r;
    }
    
    /**
     * 左侧补零
     * 
     * @param number    数字占用字符数
     */
    public static String padLeft(String txt, int number){
    	int count = number - txt.length();
    	if(count>0){
    		// E.g. padLeft("7", 3): count is 2, "%02d" formats 0 as "00", giving "007"; text
    		// already at or over the width is returned unchanged.
    		String prefix = "%0" + count + "d";
    		txt = String.format(prefix, 0) + txt;
    	}
    	return txt;
    }
    
    /**
     * 计算校验和(各字节简单相加)
     * 
     * @param hex	十六进制字符串
     */
    public static byte checksum(String hex){
    	// The sum is kept in a byte, so it wraps modulo 256: "FF02" adds 255 and 2 and returns 1.
    	byte sum = 0;
    	for(int i=0; i<hex.length();){
    		sum+=hexToInt(hex.substring(i, i+2));
    		i=i+2;
    	}
    	return sum;
    }
    
    /**
     * 转大写字符串
     */
    public static String bytesToHex(byte[] bytes){
    	StringBuffer buff = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            //两位一组，表示一个字节,把这样表示的16进制字符串，组成一个字符串
            String hexValue = Integer.toHexString(bytes[i] & 0xff);
            // Masking with 0xff keeps negative bytes positive, and single digits get a leading
            // zero: {0x0A, (byte)0xF0} gives "0AF0".
            buff.append(((hexValue.length() == 1) ? "0" : "") + hexValue);
        }
        return buff.toString().toUpperCase();
    }
    
}
