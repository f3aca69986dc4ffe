/*
 * Runs the phone-and-password account flows against the server through HttpRequest: requesting a
 * reset code, logging in by password or by a caller-built parameter map, resetting the password
 * and logging out. Passwords are not sent as typed; transPassword first turns them into a Base64
 * SHA-1 digest of the reversed UTF-8 bytes. Successful logins hand the parsed UserInfo to
 * Authorize, and the password login also broadcasts it through NcyAccountApi.
 */
package com.dordano.accountsdk.account;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.dordano.accountsdk.Address;
import com.dordano.accountsdk.HttpCallback;
import com.dordano.accountsdk.HttpRequest;
import com.dordano.accountsdk.NcyAccountApi;
import com.dordano.accountsdk.aidl.UserInfo;
import com.dordano.accountsdk.authentication.Authorize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Login {
	private String mAppid;
	private Context mContext;
	
	public Login(String appid,Context context) {
		mAppid = appid;
		mContext = context;
	}
	

	/**
	 * Asks the RESET_CODE address to send a code to the phone. The reply body is ignored, and
	 * success carries no data.
	 */
	public void identify(String phone, final NcyAccountApi.AccountCallBack callBack) {
		Map<String,String> params = new HashMap<String, String>();
		params.put("phone", phone);
		HttpRequest request = new HttpRequest(mAppid,mContext);
		request.post(Address.RESET_CODE, params, new HttpCallback() {
			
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
	
	public void login(String phone,String password, final NcyAccountApi.AccountCallBack callBack) {
		Map<String,String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("password", transPassword(password));
		HttpRequest request = new HttpRequest(mAppid, mContext);
		request.post(Address.LOGIN, params, new HttpCallback() {
			
			@Override
			public void success(String content) {
				// The caller hears of success before the nickname check. A login with a blank
				// nick, a nick of "null" or a nick with the fixed prefix still succeeds, but it is
				// neither passed to Authorize nor broadcast.
				final UserInfo info = HttpRequest.parse(content);
				callBack.success(info);
				if(!TextUtils.isEmpty(info.nick) && !"null".equalsIgnoreCase(info.nick) && !info.nick.startsWith("脑穿越")){
					Authorize.getInstance().login(info);
					// The broadcast is posted to the main looper, so it is sent from the main
					// thread whatever thread this callback runs on.
					Handler mainHandler = new Handler(Looper.getMainLooper());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(NcyAccountApi.BROADCAST);
							intent.putExtra("data", info);
							intent.putExtra("action", NcyAccountApi.KEY_LOGIN);
							NcyAccountApi.mContext.sendBroadcast(intent);
						}
					});
				}
			}
			
			@Override
			public void failed(int errorCode, String errorMsg) {
				callBack.failed(errorMsg);
			}
		});
		
	}

	/**
	 * The map is posted to USER_LOGIN as given, with no password hashing. Authorize receives the
	 * result after the callback, with no nickname check.
	 */
	public void login(Map<String, String> params, final NcyAccountApi.AccountCallBack callBack) {
		HttpRequest request = new HttpRequest(mAppid, mContext);
		request.post(Address.USER_LOGIN, params, new HttpCallback() {
			
			@Override
			public void success(String content) {
				UserInfo info = HttpRequest.parse(content);
				callBack.success(info);
				Authorize.getInstance().login(info);
				
			}
			
			@Override
			public void failed(int errorCode, String errorMsg) {
				callBack.failed(errorMsg);
			}
		});
	}



	/**
	 * identity is the code obtained through identify, and the password is hashed the same way as
	 * at login.
	 */
	public void resetPassword(String phone,String identity, String password,
			final NcyAccountApi.AccountCallBack callBack) {
		Map<String,String> params = new HashMap<String, String>();
		params.put("phone", phone);
		params.put("password", transPassword(password));
		params.put("code", identity);
		HttpRequest request = new HttpRequest(mAppid, mContext);
		request.post(Address.RESET_PASSWORD, params, new HttpCallback() {
			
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
	 * Reverses the bytes, so "abc" is hashed as "cba". The 20-byte SHA-1 digest Base64-encodes to
	 * 28 characters, and Base64.DEFAULT adds a trailing newline. Returns "" if the algorithm or
	 * charset is unavailable.
	 */
	private String transPassword(String password){
		try {
			byte[] param = password.getBytes("UTF-8");
			int pl = param.length;
			byte[] rtn = new byte[pl];
			for(int i=0;i<pl;i++){
				rtn[i] = param[pl-i-1];
			}
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(rtn);
			byte[] data = md.digest();
			return Base64.encodeToString(data, Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Only the account id is sent, and this method clears nothing local on success.
	 */
	public void logout(long accountId, final NcyAccountApi.AccountCallBack callBack) {
		Map<String,String> params = new HashMap<String, String>();
		params.put("accountId", accountId+"");
		HttpRequest request = new HttpRequest(mAppid, mContext);
		request.post(Address.LOGOUT, params, new HttpCallback() {
			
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

}
