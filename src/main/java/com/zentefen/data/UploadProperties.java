/*
 * Holds the parameters for an upload to a storage service: a session token, an access key and
 * secret key, and the target container, blob and region names. The fields start as empty strings
 * and are set either all at once through setParameters or one by one through the setters. The
 * values are kept exactly as given, with no checks.
 */
package com.zentefen.data;

public class UploadProperties {
	private String mSessionToken;
    private String mAccessKey;
    private String mSecretKey;
    private String mContainerName;
    private String mBlobName; //blob name
    private String mRegionName;
    
    /**
     * Every field starts as "" rather than null, so the getters return a string even before any
     * value is set.
     */
    public UploadProperties() {
    	mSessionToken = "";
        mAccessKey = "";
        mSecretKey = "";
        mContainerName = "";
        mBlobName = "";
        mRegionName = "";
    }
    
    /**
     * The six arguments are taken by position in this order, so mixing up two strings of the same
     * type silently stores them in the wrong fields.
     */
    public void setParameters(String sessionToken, String accessKey, String secretKey, String containerName, 
    							String blobName, String regionName) {
    	mSessionToken = sessionToken;
        mAccessKey = accessKey;
        mSecretKey = secretKey;
        mContainerName = containerName;
        mBlobName = blobName;
        mRegionName = regionName;
    }
    
    public void setSessionToken (String token) {
    	 mSessionToken = token;
    }
    
    public String getSessionToken() {
    	return mSessionToken;
    }
    
    public void setAccessKey (String key) {
    	mAccessKey = key;
    }
   
    public String getAccessKey() {
    	return mAccessKey;
    }
    
    public void setSecretKey(String key) {
    	mSecretKey = key;
    }
  
    public String getSecretKey(){
    	return mSecretKey;
    }
    
    public void setContainerName(String name) {
    	mContainerName = name;
    }
    
    public String getContainerName() {
    	return mContainerName;
    }
    
    public void setBlobName(String name) {
    	mBlobName = name;
    }
    
    public String getBlobName() {
    	return mBlobName;
    }
    
    public void setRegionName(String name) {
    	mRegionName = name;
    }
    
    public String getRegionName() {
    	return mRegionName;
    }
}
