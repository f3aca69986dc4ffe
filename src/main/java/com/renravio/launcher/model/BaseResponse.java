/*
 * Error code and message that Gson fills from a server reply.
 */
package com.renravio.launcher.model;

public class BaseResponse {
	public int err;
	public String errmsg;
}
