package com.meltetra.project.oem.utils;

import android.text.TextUtils;

import com.ralsaria.framework2.utils.HashUtils;
import com.meltetra.project.oem.model.PluginModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.jivesoftware.smack.util.StringUtils;

public class UrlMacroUtils {
	/**
	 * <解释>UTF8编码</br>
	 * <详细功能描述>URLEncoder.encode(new String(str.getBytes("utf-8")), "utf-8")</br>
	 * @param str
	 * @throws UnsupportedEncodingException 
	 */
	private static String urlEncodeUtf8(String str) throws UnsupportedEncodingException {
		return URLEncoder.encode(new String(str.getBytes("utf-8")), "utf-8");
	}
	/**
	 * 对字符串进行des编码,并转换成16进制
	 * @param input
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String encryptAndToHex(String input,String key) throws UnsupportedEncodingException {
		// With an empty key the value is returned unchanged, so the DES macros then carry plain
		// text.
		if(!TextUtils.isEmpty(key)){
			input=CryptoUtils.toHexString(CryptoUtils.encryptDES(input,key));
		}
		return input;
	}
	/**
	 * 获取可以用于跳转的url，替换了下面的部分宏变量，UTF8编码<BR>
	 * LoginName,Base64LoginName,UTF8LoginName,<BR>
	 * LoginPwd,Base64Pwd,UTF8LoginPwd,MD5Key,<BR>
	 * JID,Base64JID,Time,DESTime,DESUserName,<br>
	 * JumpSSOurl
	 * @param model 使用factor的值作为密钥对DESLoginName,DESLoginPwd,DESTime,DESUserName进行加密
	 */
	public static String getMacroUrl(PluginModel model) throws UnsupportedEncodingException{
		String url=URLDecoder.decode(model.getUrl(), "utf-8");
		
		if (url.startsWith("[JumpSSOurl]")) //单点登录标志，jumpSSOurl=
		{
			// Splits at the first "=" only, so any "=" inside the target stays. The target's last
			// character is dropped, so "[JumpSSOurl]=abc;" yields "abc". A template with no "="
			// falls through to the checks below.
			String[] spliteString = url.trim().split("=", 2);	
			
			if (spliteString.length == 2)
			{
			    int length = spliteString[1].length();
			    
			    String jumpSSOurl = spliteString[1].substring(0, length-1);
			    
			    // Base64 comes first and URL-encoding second, so any "+", "/" or "=" in the Base64
			    // text survives in the query.
			    String base64 = StringUtils.encodeBase64(jumpSSOurl);
			    
			    jumpSSOurl = urlEncodeUtf8(base64);
			    
			    url = "sso&jump=" + jumpSSOurl;
			    
			    // 单点登陆时 url转码的特殊处理
			    return LoginUrlBuilder.getEncodeURL(url);
			}
		}
		
		if (url.startsWith("apk://")) {
		    model.setType("3");

		    url = url.replace("apk://", "");
		    if (url.contains("/")) {
		        url = url.split("/")[0];
		    }
		}
		else {
		    // The plugin's factor is the DES key for the four DES macros.
		    String key=model.getFactor();
	        String loginName=UserConfig.getLoginName();
	        String loginPwd=UserConfig.getLoginPwd();
	        String jid=UserConfig.getJid();
	        
	        
	        // String.replace changes every occurrence of each macro. [Time] and [DESTime] are both
	        // built from the current time through DateUtils.formatyyyyMMddHH.
	        url=url.replace("[LoginName]", loginName)
	                .replace("[Base64LoginName]", StringUtils.encodeBase64(loginName))
	                .replace("[UTF8LoginName]", urlEncodeUtf8(loginName))
	                .replace("[DESLoginName]", encryptAndToHex(loginName, key))
	                .replace("[LoginPwd]", loginPwd)
	                .replace("[Base64Pwd]", StringUtils.encodeBase64(loginPwd))
	                .replace("[UTF8LoginPwd]", urlEncodeUtf8(loginPwd))
	                .replace("[DESLoginPwd]", encryptAndToHex(loginPwd, key))
	                .replace("[MD5Key]",HashUtils.getInstance().hash("Wise"+loginName+loginPwd))
	                .replace("[JID]", jid)
	                .replace("[Base64JID]", StringUtils.encodeBase64(jid))
	                .replace("[Time]", DateUtils.formatyyyyMMddHH(System.currentTimeMillis()))
	                .replace("[DESTime]", encryptAndToHex(DateUtils.formatyyyyMMddHH(System.currentTimeMillis()), key))
	                .replace("[DESUserName]", encryptAndToHex(UserConfig.getUserName(), key));
	    }
		return url;
	}
}
