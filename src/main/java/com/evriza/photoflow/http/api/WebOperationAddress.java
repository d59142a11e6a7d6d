/*
 * Holds the server root and the service file names that callers concatenate into endpoint
 * addresses. The default root ends with a slash, so a service name is appended directly. All
 * fields are public and writable.
 */
package com.evriza.photoflow.http.api;

/**
 * Web service addresses. The root is the system property photoflow.server when it is set.
 */
public class WebOperationAddress {
	public static String rootUrl = System.getProperty("photoflow.server", "http://www.vendor-site.example/");
	public static String driftService = "DriftService.asmx";
	public static String commonService = "CommonService.asmx";
	public static String friendService = "FriendService.asmx";
	public static String uploadService = "UploadService.asmx";
	public static String sketchService = "SketchService.asmx";
}
