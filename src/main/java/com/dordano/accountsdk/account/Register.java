/*
 * Signs up a phone number in two steps: identify asks the REGISTER_CODE address to send a code,
 * then register posts the phone, that code and the hashed password to REGISTER and hands back the
 * parsed UserInfo. Unlike the login flows, registration does not pass the new account to
 * Authorize.
 */
package com.dordano.accountsdk.account;

import android.content.Context;
import android.util.Base64;

import com.dordano.accountsdk.Address;
import com.dordano.accountsdk.HttpCallback;
import com.dordano.accountsdk.HttpRequest;
import com.dordano.accountsdk.NcyAccountApi;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Register {
	private String mAppid;
	private Context mContext;
	public Register(String appid, Context context) {
		mAppid = appid;
		mContext = context;
	}

	public void identify(String phone,final NcyAccountApi.AccountCallBack callBack) {
		Map<String,String> params = new HashMap<String, String>();
		params.put("phone", phone);
		HttpRequest request = new HttpRequest(mAppid,mContext);
		request.post(Address.REGISTER_CODE, params, new HttpCallback() {
			
			@Override
			public void success(String content) {
				
				callBack.success();
			}
			
			@Override
			public void failed(int errorCode, String errorMsg) {
				callBack.failed(errorMsg);
			}
		});
		
	}
	
	public void register(String phone,String identity,String password,final NcyAccountApi.AccountCallBack callBack) {
		Map<String,String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("password", transPassword(password));
		params.put("code", identity);
		HttpRequest request = new HttpRequest(mAppid, mContext);
		request.post(Address.REGISTER, params, new HttpCallback() {
			
			@Override
			public void success(String content) {
				callBack.success(HttpRequest.parse(content));
				
			}
			
			@Override
			public void failed(int errorCode, String errorMsg) {
				callBack.failed(errorMsg);
			}
		});
		
	}
	
	/**
	 * Builds the same digest as Login's transPassword: the reversed bytes go through SHA-1 and
	 * then Base64.DEFAULT. The bytes come from the platform default charset, which is UTF-8 on
	 * Android, so both methods produce the same text for the same password there.
	 */
	private String transPassword(String password){
		byte[] param = password.getBytes();
		int pl = param.length;
		byte[] rtn = new byte[pl];
		for(int i=0;i<pl;i++){
			rtn[i] = param[pl-i-1];
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(rtn);
			return Base64.encodeToString(md.digest(), Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
}
