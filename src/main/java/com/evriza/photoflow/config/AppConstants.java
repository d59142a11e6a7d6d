/*
 * Shared keys for passing data from network threads to their handlers.
 */
package com.evriza.photoflow.config;

public class AppConstants {
	//服务器返回结果（GetResponse）在Bundle中的键
	public static final String SOAP_RESPONSE = "soap_response";
}
