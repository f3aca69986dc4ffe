/*
 * Backend endpoint URLs, all plain HTTP on one host and port. Each URL is concatenated once when
 * the class initializes, so assigning host later does not change them.
 */
package com.renravio.launcher.network;

public class ApiUrls {

    public static String host = "api.launcher.example:9011";
    public static String updateUrl = "http://"+host+"/version/update";
    public static String avatarUploadUrl = "http://"+host+"/uploadAvatar";
    public static String uploadTokenUrl = "http://"+host+"/user/uploadToken";
    public static String feedbackUrl = "http://"+host+"/feedbacks/form";
    public static String qiniuProcessUrl = "http://"+host+"/qiniu/url/process";
    public static String helpUrl ="http://"+host+"/help";
    public static String protocolUrl ="http://"+host+"/protocol";

   
}
