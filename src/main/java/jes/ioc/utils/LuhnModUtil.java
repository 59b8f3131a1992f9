/*
 * Computes one check digit (0 to 9) for a code string. It reads characters right to left and
 * scores letters as their char value minus 64. main prints the digit for a sample code.
 */
package jes.ioc.utils;

/**
 * 使用Luhn算法生成机构代码的校验码。
 *
 */
public class LuhnModUtil {

	/**
	 * 通过代码得到一位校验码。
	 * 算法如下:
	 * 		1、 从右至左，获取每一位的数字（字母按字符值减64计）。
	 * 		2、 奇数位的数字乘以2，得到一个新的值
	 * 		3、 如果奇数位数字*2之后的值>=10，则将值拆开变为两个位数相加(eg:12:=1+2)。
	 * 		4、 所有偶数位的数字+奇数位数字处理后的结果
	 * 		5、 通过求余得到校验码。
	 *
	 */
	public static int getVerifyCodeZcd( String code ) {
		int sum = 0 ;
		int result = 0 ;
		char[] chars = code.toCharArray() ;
		// index 1 is the rightmost character, so doubling starts at the last character.
		for ( int index = 1 ; index <= chars.length ; index++ ) {
			int ch = chars[chars.length - index] ;
			if ( index % 2 == 1 ) {// 奇数位置
				if ( ch - 48 > 9 ) { //包含字符
					if ( (ch - 64) * 2 >= 10 ) {
						sum += ((ch - 64) * 2) / 10 + ((ch - 64) * 2) % 10 ;
					} else {
						sum += (ch - 64) * 2 ;
					}
				} else {
					if ( (ch - 48) * 2 >= 10 ) {
						sum += ((ch - 48) * 2) / 10 + ((ch - 48) * 2) % 10 ;
					} else {
						sum += (ch - 48) * 2 ;
					}
				}
			} else {// 偶数位置
				if ( ch - 48 > 9 ) {
					if ( (ch - 64) * 2 >= 10 ) {
						sum += (ch - 64) / 10 + (ch - 64) % 10 ;
					} else {
						sum += ch - 64 ;
					}
				} else {
					sum += ch - 48 ;
				}
			}
		}
		// Example: for main's sample the sum is 33, so the digit is 10 - 3 = 7. A sum ending in 0
		// gives 0, never 10.
		if ( sum % 10 == 0 ) {
			result = 0 ;
		} else {
			result = 10 - (sum % 10) ;
		}
		return result;
	}
	
	public static void main( String[] args ) {
		System.out.println( getVerifyCodeZcd("C1000121955555") ) ;
	}
}
