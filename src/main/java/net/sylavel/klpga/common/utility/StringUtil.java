/*
 * Static string helpers: null-to-empty defaults and emptiness tests, URL decoding, padding,
 * truncation, random text, link markup, dash insertion, thousands grouping and a days-in-month
 * lookup. Each method works only on its arguments. notNullString is reused by several of the
 * others so that null input compares as "" instead of being dereferenced.
 */
package net.sylavel.klpga.common.utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	
	/**
	 * Returning "" for null lets isEmptyObject call equals on the result without a null check.
	 */
	public static Object notNullObject (Object objData) {
		if (objData == null) {
			return "";
		} else {
			return objData;
		}
	} 
	
	public static String notNullString (String sData) {
		if (sData == null) {
			return "";
		} else {
			return sData;
		}
	}
	
	public static String notNullString (String sData, String sDefault) {
		
		// Both null and "" fall back to sDefault, so (null, "-") and ("", "-") give "-", while
		// ("a", "-") gives "a".
		if (notNullString(sData).equals("")) {
			return sDefault;
		} else {
			return sData;
		}
		
	}
	
	public static boolean isEmptyString (String str) {
		
		// This is true for null, "" and the four-letter text "null". Whitespace such as " " counts
		// as not empty.
		return notNullString(str).equals("") || notNullString(str).equals("null") || notNullString(str).equals(null);
	}
	
	public static boolean isEmptyObject (Object obj) {
		
		return notNullObject(obj).equals("") || notNullObject(obj).equals(null);
	}
	
    /**
     * Null passes through unchanged. Otherwise the text is decoded as UTF-8, where "+" becomes a
     * space, so "a%20b+c" becomes "a b c".
     */
    public static String urlDecode(String str)
    {
        if (str == null){
        	return str;
        }
        
        try {
			str = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
        
        return str;
    }
    
    /**
     * iMonth must be 1 to 12, because any other value indexes outside lastDays and throws.
     * February gives 29 whenever iYear divides evenly by 4, and 28 otherwise.
     */
    public static int getMonthLastDay(int iYear, int iMonth) {
			
		int lastDay = 0;
		int lastDays [] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		
		if (iMonth == 2) {
			if (iYear % 4 == 0) {
				lastDay = 29;
			} else {
				lastDay = lastDays[iMonth-1];
			}
		} else {
			lastDay = lastDays[iMonth-1];
		}
		
		return lastDay;
    }
	
    public static int getMonthLastDay(String sYear, String sMonth) {

    	int iYear = Integer.parseInt(sYear);
    	int iMonth = Integer.parseInt(sMonth);
    	
    	return getMonthLastDay(iYear, iMonth);
    }
	
	public static String getLeftLengthData (String sData, int iLength, String sAdd) {
		
		if (sAdd == null || sAdd.length() == 0) {
			sAdd = " ";
		}
								
		// sAdd is prepended until the length reaches iLength, so ("7", 3, "0") gives "007". A
		// multi-character sAdd can pass iLength, and text already long enough is returned as is.
		if (sData.length() < iLength) {
			while(sData.length() < iLength ) {
				sData = sAdd + sData;
			}
		}
		
		return sData;
	}
	
	public static String getRightLengthData (String sData, int iLength, String sAdd) {
		
		if (notNullString(sAdd).equals("")) {
			sAdd = " ";
		}
		
		// Length is measured in bytes of the platform default charset, not in characters, so
		// multi-byte text needs fewer pad characters. For example, ("ab", 4, null) gives "ab  ".
		while (sData.getBytes().length < iLength) {
			sData = sData + sAdd;
		}
		
		return sData;
	}
	
	public static String randomString(int iLength) {
		
		String chrs = "1234567890abcdefghijklmnopqrstuvwABCDEFGHIJKLMNOPQRSTUVW";
		String strReturn = "";
        
		for (int i = 0; i < iLength; i++) {  
			// The pool holds 56 characters, so Math.random() * 56 truncates to an index from 0 to
			// 55.
			strReturn += chrs.charAt((int)(Math.random() * 56));
		}
		
		return strReturn;
	}
	
	public static String getPatternMatchReply(String sData) {

        String _ptNoteMatchExp ="([\\p{Alnum}]+)://([a-z0-9.\\-&/%=?:@#$(),.+;~\\_]+)";
        
        int iFlags = Pattern.CASE_INSENSITIVE;
        Pattern ptNoteMatch;
        Matcher mcNoteMatch;
        String sReplace = "<a href='$1://$2' target='_blank'>$1://$2</a>";
        
        ptNoteMatch = Pattern.compile(_ptNoteMatchExp, iFlags);
        mcNoteMatch = ptNoteMatch.matcher(sData);
        
        return mcNoteMatch.replaceAll(sReplace);
	}
	
	public static String getDataFormat2 (String strInputTel) {
		
		char chrTel[] = new char[strInputTel.length()];
		strInputTel.getChars(0, strInputTel.length(), chrTel, 0);
		// 4번째와 6번째 문자 뒤에 "-"를 붙입니다
		
		String strRtnTel = "";
		int iCnt = 0;

		// "12345678" gives "1234-56-78". Any characters after the sixth follow the second dash
		// unchanged, and a three-character input gets no dash.
		for (int i=0; i<chrTel.length; i++) {
			iCnt = iCnt+1;
			
			strRtnTel = strRtnTel+ chrTel[i];
			if (iCnt==4) {
				strRtnTel = strRtnTel+ "-";
			}
			if (iCnt==6) {
				strRtnTel = strRtnTel+ "-";
			}										
		}
		
		return strRtnTel;
	}
	
	public static String getSubString(String sData, int iLen) {
		
		// ("abcdef", 3) gives "abc...", so the result can be up to three characters longer than
		// iLen. Text no longer than iLen is returned without an ellipsis.
		if(iLen < sData.length()){
			return sData.substring(0, iLen).concat("...");
		} else {
			return sData;
		}
	}
	
	public static String setMoneyFormat(String sData) {
		if (isEmptyString(sData)) sData = "0";
		
		//이제 실제로 포맷을 수정합니다. 뒤에 붙은 값은 3자리 수마다 콤마(,)를 사용하겠다는 뜻입니다
		DecimalFormat formatter = new DecimalFormat("#,##0");

		//이제 콤마를 다른 문자로 바꿀 수 있습니다
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();

		//setGroupingSeparator 이 함수는 콤마를 변경하는 함수입니다
		symbols.setGroupingSeparator(',');
		
		//setGroupingSize 이 함수는 자릿수를 설정해 주는 함수입니다. 설정값내부의 자릿수에 따라 콤마가 찍힙니다. 2라면 2자리 수마다 찍게 됩니다 
		formatter.setGroupingSize(3);
		
		//setDecimalFormatSymbols 이 함수는 원하는 형태로 바꾸라고 설정하는 함수입니다 
		formatter.setDecimalFormatSymbols(symbols);
		// Only whole numbers parse here, so "1234567" gives "1,234,567" and "-1500" gives
		// "-1,500". Text with a decimal point or other characters throws NumberFormatException.
		long lSetValue = Long.parseLong(sData);
		
	    return formatter.format(lSetValue);
	}
}
