/*
 * Checks strings against regular expressions. A null pattern or string never matches, and
 * String.matches must fit the whole string, so a password must be all digits.
 */
package com.galsabex.ski.util;

public class RegularExpressionUtil {
	//====================================
    //          password
    //====================================
    public static final String REGEXP_PASSWORD = "^[0-9]*$";
	public static final boolean match(String regexp, String str){
		return (null!=regexp && null!=str) ? str.matches(regexp) : false;
	}	
	public static final boolean matchPassword(String password){
		return (null==password) ? false : password.matches(REGEXP_PASSWORD);
	}
    
}
