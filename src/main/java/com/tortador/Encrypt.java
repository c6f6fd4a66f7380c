/*
 * Turns decimal strings, passwords and serial numbers into the scrambled forms the server
 * exchanges, and reverses two of them. MD5 yields a 32-char lowercase hex digest; encryptPassword
 * and encryptSN reorder its first 16 chars with encrypt16, and encryptSN also puts the serial's
 * first four chars in front. encrypt shifts five digits of a 16-digit string modulo 10 and then
 * applies the same reordering. decryptIP undoes a 3-digit shift per group, keyed by slices of a
 * serial. decryptFileContent XORs a byte array in place with a hex key.
 */
package com.tortador;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

public class Encrypt {
	
	/**
	 * 测试函数
	 */
	public static void test(){
		//随机数
		System.out.println( randomNumber() );
		System.out.println( randomNumber() );
		System.out.println( randomNumber() );
		
		//密码加密
		System.out.println( encryptPassword("7pdm") );
		// Each result line is followed by a literal holding the value it should print, so the
		// output reads as actual/expected pairs.
		System.out.println( "bdef99ab86f445986ebc8be8c1006dfc" );
		System.out.println( encryptPassword("rx2a") );
		System.out.println( "8cac940ceda3cba4cb350ea08a7335d2" );
		
		//SN加密
		System.out.println( encryptSN("3001090720122506") );
		System.out.println( "300134674b8f6068465b94ac55b5f607c302" );
		System.out.println( encryptSN("3001114125001377") );
		System.out.println( "30018e40402f3b76db8aaa1ffb39615ca9a0" );
		System.out.println( encryptSN("6002150410006655") );
		System.out.println( "600279260dd4e65e21c29ce5b7a4feaa268f" );
		System.out.println( encryptSN("6002358610006645") );
		System.out.println( "60025890f64f4c5de1adbb64488d08f38c59" );
		//SN解密
		System.out.println( decryptSN("1***23***45678****90abcd****ef**") );
		System.out.println( "1234567890abcdef" );
		
		//IP加密
		System.out.println( encrypt("1672705104448325") );
		System.out.println( "0102678501355632" );
		System.out.println( decryptIP("247168665110", "1672705104448325") );
		System.out.println( "203.0.113.161" );
		System.out.println( decryptIP("247168665183", "1672705104448325") );
		System.out.println( "203.0.113.234" );
	}
	/**
	 * 生成16位的随机数字串
	 */
	public static String randomNumber(){
		// A new SecureRandom is made on each call; each of the 16 positions is an independent
		// digit 0-9, so leading zeros are kept and the result is always exactly 16 chars.
		Random r = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<16; i++){
			sb.append(r.nextInt(10));
		}
		return sb.toString();
	}
	

	/**
	 * 对字符串进行MD5加密
	 * 1>把全部字符转换为byte数组
	 * 2>求出这个byte数组的MD5散列
	 * 3>把这个散列转换为16进制的字串并返回
	 */
	public static String MD5(String s){
		char hexDigits[] = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

		try {
			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// on different devices; a null s throws here and ends in the null return below.
			byte[] btInput = s.getBytes();
			// 获得MD5摘要算法的 MessageDigest 对象
			MessageDigest mdInst = MessageDigest.getInstance("MD5");
			// 使用指定的字节更新摘要
			mdInst.update(btInput);
			// 获得密文
			byte[] md = mdInst.digest();
			// 把密文转换成十六进制的字符串形式
			char str[] = new char[md.length * 2];
			int k = 0;
			for (int i = 0; i < md.length; i++) {
				byte byte0 = md[i];
				// byte0 is sign-extended to int, but >>> 4 followed by & 0xf still keeps only the
				// high nibble; for example byte 0xA7 (-89) gives 'a' and then '7'.
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
		}
		// Reached only when an exception was caught, so callers get null instead of a digest.
		return null;
	}
	
	/**
	 * 把密码转换为密文
	 * 1>求出密码的MD5散列
	 * 2>把前16个字节的顺序调整一下，然后加上后16个字节，返回32字节的字串
	 */
	public static String encryptPassword(String password){
		// Null or empty input yields an empty string rather than the digest of nothing.
		if (password == null || password.length()==0) return "";
		
		String md5s = MD5(password);
		// The digest is 32 hex chars: chars 0-15 go through encrypt16 and chars 16-31 are appended
		// unchanged, so the length stays 32.
		md5s = encrypt16( md5s.substring(0,16) ) + md5s.substring(16);
		return md5s;
	}

	/**
	 * 把一个SN串加密为密文
	 * 1>求出SN的MD5散列
	 * 2>把前16个字节的顺序调整一下，然后加上后16个字节，再在前面拼上SN的前4位，返回36字节的字串
	 */
	public static String encryptSN(String sn){
		if(sn == null || sn.length()<4) return "";
		String sign = sn.substring(0,4);
		
		String md5s = MD5(sn);
		md5s = encrypt16( md5s.substring(0,16) ) + md5s.substring(16);
		// The first four chars of sn go in front of the 32-char scrambled digest, 36 chars in all,
		// which is why each test output starts with the first four digits of its input.
		return sign + md5s;
	}
	public static String decryptSN(String encryptedStr){
		// Only a 32-char input is accepted; it keeps chars 0, 4-5, 9-13, 18-23 and 28-29
		// (1+2+5+6+2 = 16 chars) and drops the rest, so the star-padded test input returns
		// 1234567890abcdef.
		if(encryptedStr == null || encryptedStr.length()!=32) return "";
		return encryptedStr.substring(0,1) + encryptedStr.substring(4,6) + encryptedStr.substring(9,14) +
			encryptedStr.substring(18,24) + encryptedStr.substring(28,30);
	}
	
	/**
	 * 对一个16位的字数字进行加密
	 * 1>第=10位赋值给a
	 * 2>第=8位赋值给b
	 * 3>第=6位赋值给c
	 * 4>第=4位赋值给d
	 * 5>第=2位赋值给e
	 * 6>第=3位赋值给f
	 * 7>第=5位赋值给g
	 * 8>第=7位赋值给h
	 * 9>第=9位赋值给i
	 * 10>第=1位赋值给j
	 * 11>第=14位赋值给k
	 * 12>第=13位赋值给l
	 * 13>第=16位赋值给m
	 * 14>第=12位赋值给n
	 * 15>第=11位赋值给o
	 * 16>第=15位赋值给p
	 * 
	 */
	public static String encrypt(String num){
		// Any length other than 16 returns an empty string; a non-digit at index 4, 9, 10, 11 or
		// 12 makes the digit helpers throw NumberFormatException.
		if( num == null || num.length() != 16 ) return "";
		char a[] = num.toCharArray();
		//分组转换，新key值=旧key值+增加量 >9 则减10
		a[9] = subAddCrypt(a[9], 6); 
		a[12] = subAddCrypt(a[12], 7);
		a[11] = subAddCrypt(a[11], 2);
		//分组转换，新key值=旧key值－增加量 <0 则加10
		a[4] = subSubCrypt(a[4], 9);
		a[10] = subSubCrypt(a[10], 1);
		//调整顺序
		return encrypt16(new String(a));
	}
	public static String decryptIP(String ip, String sn) {
		
		// ip must hold at least 12 digits, read as four 3-digit groups, and sn must reach index
		// 14. The first group subtracts sn[8..10]; the others add sn[12..14], sn[10..12] and
		// sn[5..7], each modulo 1000. With the test serial the keys are 044, 832, 448 and 051, so
		// 168+832=1000 wraps to 0. Groups come back without zero padding.
		String[] plst = new String[] {ip.substring(0, 3), ip.substring(3, 6), ip.substring(6, 9), ip.substring(9, 12)};
		String kh = sn.substring(8, 11);
		String kt = sn.substring(12, 15);
		String ks = sn.substring(10, 13);
		String kw = sn.substring(5, 8);
		String nh = subSub3Crypt(plst[0], kh);
		String nt = subAdd3Crypt(plst[1], kt);
		String ns = subAdd3Crypt(plst[2], ks);
		String nw = subAdd3Crypt(plst[3], kw);
		return nh + "." + nt + "." + ns + "." + nw;
	}
	/**
	 * Returns keyCode unchanged and ignores sn, so Group's l_crs equals the random number itself.
	 */
	public static String keycode2URL(String keyCode, String sn){
		return keyCode;
	}
	

	/**
	 * 把一个16位的字数字进行加密
	 * 将第=10位赋值给a
	 * 将第=8位赋值给b
	 * 将第=6位赋值给c
	 * 将第=4位赋值给d
	 * 将第=2位赋值给e
	 * 将第=3位赋值给f
	 * 将第=5位赋值给g
	 * 将第=7位赋值给h
	 * 将第=9位赋值给i
	 * 将第=1位赋值给j
	 * 将第=14位赋值给k
	 * 将第=13位赋值给l
	 * 将第=16位赋值给m
	 * 将第=12位赋值给n
	 * 将第=11位赋值给o
	 * 将第=15位赋值给p
	 * 
	 */ 
	private static String encrypt16(String num){
		// Output position i takes input index 9,7,5,3,1,2,4,6,8,0,13,12,15,11,10,14 in turn; for
		// example 0123456789abcdef becomes 9753124680dcfbae. Any length other than 16 yields an
		// empty string.
		if( num == null || num.length() != 16 ) return "";
		return ""  + 
			num.charAt(9) +
			num.charAt(7) +	
			num.charAt(5) +
			num.charAt(3) +	
			num.charAt(1) +
			num.charAt(2) +	
			num.charAt(4) +
			num.charAt(6) +	
			num.charAt(8) +
			num.charAt(0) +	
			num.charAt(13) +
			num.charAt(12) +
			num.charAt(15) +
			num.charAt(11) +
			num.charAt(10) +
			num.charAt(14);
	}

	/**
	 * 做一个字，增加量 比如出现2则把key值向后移动2次
	 * 也就是说如果key的值是2，而增加量也是2，电文中的这个字等于出现了两次2，所以直接举例
	 * 比如key=0,增加量=2，那么这个字被加密后成为了2
	 * 新key值=旧key值+增加量 >9 则减10
	 */
	private static char subAddCrypt(char key, int addNum){
		// key must be a digit char. One wrap is enough because callers in this class add at most
		// 7, so the sum stays below 20 and the result is a single digit.
		int subKey = Integer.parseInt("" + key);
		subKey += addNum;
		if(subKey > 9) subKey -= 10;
		return ("" + subKey).charAt(0);
	}
	
	/**
	 * 做一个字，减少量 比如出现2则把key值向前移动2次
	 * 也就是说如果key的值是2，而减少量也是2，电文中的这个字等于出现了两次2，所以直接举例
	 * 比如key=8,减少量=2，那么这个字被加密后成为了6
	 * 新key值=旧key值－减少量 <0 则加10
	 */
	private static char subSubCrypt(char key, int subNum){
		// Callers in this class subtract at most 9, so a single +10 brings any digit back into
		// 0-9; for example 3-9=-6 becomes 4.
		int subKey = Integer.parseInt("" + key);
		subKey -= subNum;
		if(subKey < 0) subKey += 10;
		return ("" + subKey).charAt(0);
	}

	/**
	 * 做一个字，增加量 比如出现2则把key值向后移动2次
	 * 也就是说如果key的值是2，而增加量也是2，电文中的这个字等于出现了两次2，所以直接举例
	 * 比如key=0,增加量=2，那么这个字被加密后成为了2
	 * 新key值=旧key值+增加量 >999 则减1000
	 */
	private static String subAdd3Crypt(String key, String addNum){
		// Both strings must parse as integers. One subtraction of 1000 covers two 3-digit values
		// (at most 999+999=1998), and the result has no leading zeros; for example 665+448=1113
		// gives 113.
		int subKey = Integer.parseInt(key);
		subKey += Integer.parseInt(addNum);
		if(subKey > 999) subKey -= 1000;
		return subKey + "";
	}
	
	/**
	 * 做一个字，减少量 比如出现2则把key值向前移动2次
	 * 也就是说如果key的值是2，而减少量也是2，电文中的这个字等于出现了两次2，所以直接举例
	 * 比如key=8,减少量=2，那么这个字被加密后成为了6
	 * 新key值=旧key值－减少量 <0 则加1000
	 */
	private static String subSub3Crypt(String key, String subNum){
		// For example 5-44=-39 becomes 961 after adding 1000.
		int subKey = Integer.parseInt(key);
		subKey -= Integer.parseInt(subNum);
		if(subKey < 0) subKey += 1000;
		return subKey + "";
	}
	
	
	/**
	 * 对字节数组中的数据进行解密
	 * @param fileContentBytes 待解密的数据，就地解密
	 * @param encryptKey 解密密钥，十六进制字串
	 * @return 解密后的数据
	 */
	public static byte[] decryptFileContent(byte[] fileContentBytes,String encryptKey){

		if (encryptKey == null || encryptKey.trim().length()==0){
			//encryptKey 为空时不解密
			return fileContentBytes;
		}
		
		// The key is parsed as hex, so a non-hex key throws NumberFormatException; for example
		// "5a" gives 90.
		int iKey = Integer.parseInt(encryptKey,16);
		if (iKey == 0) return fileContentBytes; //无需做异或运算
		
		for (int i=0; i<fileContentBytes.length; i++){
			// The XOR is done on ints and cast back, so only the key's low 8 bits matter: 0x30 ^
			// 0x5a = 0x6a. The array passed in is overwritten and returned as the same object, and
			// applying the same key twice restores it.
			fileContentBytes[i] =  (byte) ( fileContentBytes[i] ^ iKey);
		}

		return fileContentBytes;
	}
	
}
