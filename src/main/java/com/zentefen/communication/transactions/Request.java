/*
 * Builds the outgoing text of one server transaction: a subclass supplies its payload through
 * fillSoapEnvelope, and getEnvelope either wraps it in an XML declaration, SOAP envelope and body,
 * or, for the non-SOAP types, appends it to the request URL as a query string. The per-request URL
 * is fixed at construction, while the static setUrl stores one web-service address shared by every
 * request and derives two variants from it. Subclasses override getSoapAction, getPostMessage and
 * getTimeout where their transport needs them.
 */
package com.zentefen.communication.transactions;

public abstract class Request {

    public static final String EMPTY_STR = ""; 

    public static final String SOAP_ENVELOPE = " <soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">";
    public static final String SOAP_BODY = " <soap:Body>";
    public static final String END_SOAP_BODY = "</soap:Body>";
    public static final String END_SOAP_ENVELOPE = "</soap:Envelope>";
    public static final String XML_PARSER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    public static final int SOAP = 0;
    public static final int GET = 1;
    public static final int POST = 2;

    public static final String SOAP_ZENTEFEN = "http://www.lecturecap.example/";
    public static final String SOAP_TEMPURY = "http://tempuri.org/";
    public static final String XMLNS_SOAP_TEMPURY = " xmlns=\"http://tempuri.org/\">";
    public static final String XMLNS_SOAP_ZENTEFEN = " xmlns=\"http://www.lecturecap.example/\">";

    public static final int ZERO = 0;
    /**
     * Selects the branch taken by getEnvelope; it defaults to SOAP, so a subclass must set GET or
     * POST itself to get a URL-with-parameters message.
     */
    protected int mCommType = SOAP;

    public static final String CENTRAL_SERVER_URL = "https://central.lecturecap.example/";

    public static final String SERVICE_URL = CENTRAL_SERVER_URL + "ResolverService/Service.svc";

    public static final String SERVER07_URL = "http://192.168.0.7/";
    public static final String CALADAN_SERVER_URL = "http://caladan.lecturecap.example/"; 
    protected static String mTegWebServiceAesUrl;
    private String mUrl;
    protected static String mTagWebServiceUrl;
    protected static String mTagWebServiceBaseUrl;

    public Request(String url) {
        mUrl = url;
    }

    public static void setUrl(String url) {
        mTegWebServiceAesUrl = url;
        mTagWebServiceUrl = (mTegWebServiceAesUrl != null ?  mTegWebServiceAesUrl.replace("AES", "") : null);
        mTagWebServiceBaseUrl = (mTegWebServiceAesUrl != null ? mTegWebServiceAesUrl.replace("TegWebServiceAES.asmx", "") : null);
    }
    
    public static String getTagWebServiceBaseUrl() {
        return mTagWebServiceBaseUrl;
    }

    protected abstract String fillSoapEnvelope();
    
    public String getEnvelope() {
        String message;
        // SOAP message 
        if (mCommType == SOAP) {
            StringBuilder sb = new StringBuilder();
            sb.append(XML_PARSER);
            sb.append(SOAP_ENVELOPE);
            sb.append(SOAP_BODY);
            sb.append(fillSoapEnvelope());
            sb.append(END_SOAP_BODY);
            sb.append(END_SOAP_ENVELOPE);
            message = sb.toString();  
        }
        // non-SOAP message: URL with parameters
        else {
            String params = fillSoapEnvelope();
            
            // In this branch fillSoapEnvelope must not return null, or isEmpty throws; an empty
            // string yields the bare URL, while "a=1" gives the URL plus "?a=1".
            if (params.isEmpty()) {
                message = mUrl;
            }
            else {
                message = mUrl + "?" + params;
            }
        }
        
        return message;
    }
    
    public String getPostMessage() {
        return EMPTY_STR;
    }
    
    public String getSoapAction() {
        // No SOAPAction by default; ConnectRequest returns its own.
        return null;
    }

    public int getTimeout() {
        return ZERO;
    }
    
    public String getUrl() {
        return mUrl;
    }
    
    public int commType() {
        return mCommType;
    }
}
