/*
 * Sends profile edits for an account and hands the server's reply to an AccountCallBack. The
 * nickname and gender edits build a form map with the account id, post it through HttpRequest to
 * the MODIFYINFO address, parse the reply into a UserInfo and pass it to Authorize before
 * reporting success; on error only the message is passed on. The avatar edit instead writes a
 * multipart request by hand over HttpURLConnection, blocking the caller until the reply is read,
 * and does not pass the result to Authorize. Requests through HttpRequest are built from the app
 * id and Context given at construction.
 */
package com.dordano.accountsdk.account;

import android.content.Context;
import android.text.TextUtils;

import com.dordano.accountsdk.Address;
import com.dordano.accountsdk.HttpCallback;
import com.dordano.accountsdk.HttpRequest;
import com.dordano.accountsdk.NcyAccountApi;
import com.dordano.accountsdk.aidl.UserInfo;
import com.dordano.accountsdk.authentication.Authorize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class Information {

	private String mAppid;
	private Context mContext;
	
	public Information(String appid,Context context){
		mAppid = appid;
		mContext = context;
	}
	
	/**
	 * Posts only the new nick. The account id is sent as its decimal text, so 42 becomes "42". The
	 * error code from HttpCallback is dropped and only the message reaches the caller.
	 */
	public void modifyName(long acountId,String name, final NcyAccountApi.AccountCallBack callBack) {
		Map<String,String> params = new HashMap<String, String>();
		params.put("nick", name);
		params.put("accountId", acountId+"");
		HttpRequest request = new HttpRequest(mAppid,mContext);
		request.post(Address.MODIFYINFO, params, new HttpCallback() {
			
			@Override
			public void success(String content) {
				UserInfo info = HttpRequest.parse(content);
				Authorize.getInstance().login(info);
				callBack.success(info);
			}
			
			@Override
			public void failed(int errorCode, String errorMsg) {
				callBack.failed(errorMsg);
			}
		});
	}


	/**
	 * Runs the whole upload on the calling thread. uploadAvatar returns an empty reply for a
	 * non-200 status or any exception, and that is reported as a failure with the fixed message;
	 * otherwise the parsed body goes to success.
	 */
	public void modifyAvatar(String avatar, NcyAccountApi.AccountCallBack callBack) {
		String content = uploadAvatar(Address.MODIFYINFO, avatar);
		if(TextUtils.isEmpty(content)){
			callBack.failed("上传失败...");
		}else{
			callBack.success(HttpRequest.parse(content));
		}
	}

	/**
	 * Sends nick and sex together in one post; gender.getValue() supplies the text stored under
	 * "sex".
	 */
	public void modify(long accountId,String nick, NcyAccountApi.Gender gender,final NcyAccountApi.AccountCallBack callBack) {
		Map<String,String> params = new HashMap<String, String>();
		params.put("nick", nick);
		params.put("accountId", accountId+"");
		params.put("sex", gender.getValue());
		HttpRequest request = new HttpRequest(mAppid,mContext);
		request.post(Address.MODIFYINFO, params, new HttpCallback() {
			
			@Override
			public void success(String content) {
				UserInfo info = HttpRequest.parse(content);
				Authorize.getInstance().login(info);
				callBack.success(info);
			}
			
			@Override
			public void failed(int errorCode, String errorMsg) {
				callBack.failed(errorMsg);
			}
		});
	}

	public void modifySex(long accountId,NcyAccountApi.Gender gender, final NcyAccountApi.AccountCallBack callBack) {
		Map<String,String> params = new HashMap<String, String>();
		params.put("sex", gender.getValue());
		params.put("accountId", accountId+"");
		HttpRequest request = new HttpRequest(mAppid,mContext);
		request.post(Address.MODIFYINFO, params, new HttpCallback() {
			
			@Override
			public void success(String content) {
				UserInfo info = HttpRequest.parse(content);
				Authorize.getInstance().login(info);
				callBack.success(info);
			}
			
			@Override
			public void failed(int errorCode, String errorMsg) {
				callBack.failed(errorMsg);
			}
		});
	}
	
	/**
	 * avatar is a local file path, and its bytes are sent as the single part named "image" with
	 * the fixed filename avatar.jpg. Returns the response body for status 200, gunzipped when the
	 * server marks it gzip, and "" otherwise.
	 */
	private String uploadAvatar(String url, String avatar) {
		// A fresh random UUID on each call makes it very unlikely that the boundary appears inside
		// the image bytes.
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String PREFIX = "--";
		String LINE_END = "\r\n";
		String CONTENT_TYPE = "multipart/form-data"; // 内容类型
		try {
			URL uri = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);// 允许输出流
			conn.setDoInput(true);// 允许输入流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestProperty("Connection", "keep-alive");
			conn.setRequestProperty("Charsert", "UTF-8");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary="
					+ BOUNDARY);
			conn.connect();
			OutputStream outStream = conn.getOutputStream();
			FileInputStream fs = null;
			StringBuilder sb = new StringBuilder();
			// If the file is missing, this throws, the catch below handles it, and the method
			// returns "".
			fs = new FileInputStream(new File(avatar));
			if (fs != null) {
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"image\";filename=\""
						+ "avatar.jpg" + "\"" + LINE_END);
				sb.append("Content-Type: text/plain; charset=" + "unicode"
						+ LINE_END);
				sb.append(LINE_END);
				outStream.write(sb.toString().getBytes());
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = fs.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				fs.close();
			}
			// The part body must end with CRLF before the closing delimiter, which is the boundary
			// with "--" on both sides.
			outStream.write(LINE_END.getBytes());
			byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
			outStream.write(end_data);
			outStream.flush();
			// Reading the status code completes the request and waits for the reply.
			int code = conn.getResponseCode();
			switch (code) {
			case 200:
				InputStream is = conn.getInputStream();
				if(is != null){
					if ("gzip".equals(conn.getContentEncoding())) {
						is = new GZIPInputStream(is);
					}
				}
				return readStream(is);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Reads the stream as UTF-8 and joins the lines without their line breaks, so "a\nb" comes
	 * back as "ab". A null stream yields "".
	 */
	private String readStream(InputStream inStream) throws Exception {
		String result = "";
		if (inStream != null) {
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inStream, "utf-8"));
				StringBuffer buffer = new StringBuffer();
				String line;
				while ((line = reader.readLine()) != null) {
					buffer.append(line);
				}
				result = buffer.toString();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		return result;
	}
	
}
