/*
 * Resolves a user-entered connection code into the resolver service URL to call and the code to
 * send, then wraps that code in a ResolveByCode SOAP body. A code containing ':' names a
 * "central-" host by its prefix, a code starting with '.' names a whole host, a leading digit 0 to
 * 6 selects one of the fixed server URLs, and anything else goes to the default central URL. In
 * each prefixed form the prefix is stripped before the code is sent.
 */
package com.zentefen.communication.transactions.connect;

import com.zentefen.communication.transactions.Request;
import com.zentefen.utilities.Log;

public class ConnectRequest extends Request {
    public static final String CENTRAL_SERVER_URL0 = "https://mobiletest-qa.lecturecap.example/";
    public static final String CENTRAL_SERVER_URL1 = "https://central-qabr.lecturecap.example/";
    public static final String CENTRAL_SERVER_URL2 = "https://central-qa.lecturecap.example/";
    public static final String CENTRAL_SERVER_URL3 = "https://central-perf.lecturecap.example/";
    public static final String CENTRAL_SERVER_URL4 = "https://central-prod.lecturecap.example/";
    public static final String CENTRAL_SERVER_URL5 = "https://nwsfm1.lecturecap.example/";
    public static final String CENTRAL_SERVER_URL = "https://central.lecturecap.example/";
    public static final String CENTRAL_SERVER_URL6 = "https://campus.dev-np.lecturecap.example/";

    public static final String SERVICE_URL_B = CENTRAL_SERVER_URL + "ResolverService/Service.svc";
    public static final String SERVICE_URL_CENTRAL1 = "https://central-";
    public static final String SERVICE_URL_CENTRAL2 = ".lecturecap.example/ResolverService/Service.svc";
    public static final String SERVICE_URL0 = CENTRAL_SERVER_URL0 + "ResolverService/Service.svc";
    public static final String SERVICE_URL1 = CENTRAL_SERVER_URL1 + "ResolverService/Service.svc";
    public static final String SERVICE_URL2 = CENTRAL_SERVER_URL2 + "ResolverService/Service.svc";
    public static final String SERVICE_URL3 = CENTRAL_SERVER_URL3 + "ResolverService/Service.svc";
    public static final String SERVICE_URL4 = CENTRAL_SERVER_URL4 + "ResolverService/Service.svc";
    public static final String SERVICE_URL5 = CENTRAL_SERVER_URL5 + "ResolverService/Service.svc";
    public static final String SERVICE_URL6 = CENTRAL_SERVER_URL + "ResolverService/Service.svc";

    public static final  String RESOLVER_SERVICE_SERVICE = "ResolverService/Service.svc";

    private String mConnectionCode;
    
    public ConnectRequest(String connectionCode) {
        
        // The tests run in this order, so a colon anywhere wins over a leading dot or digit; e.g.
        // "2ABC" yields SERVICE_URL2, "7ABC" and "" yield SERVICE_URL_B, and a null code throws.
        super(connectionCode.contains(":") ? getURLColon(connectionCode) :
			            connectionCode.startsWith(".")? getURLDot(connectionCode) :
                        connectionCode.startsWith("0")?SERVICE_URL0:
                        connectionCode.startsWith("1")?SERVICE_URL1:
                        connectionCode.startsWith("2")?SERVICE_URL2:
                        connectionCode.startsWith("3")?SERVICE_URL3:
                        connectionCode.startsWith("4")?SERVICE_URL4:
                        connectionCode.startsWith("5")?SERVICE_URL5:
                        connectionCode.startsWith("6")?SERVICE_URL6: SERVICE_URL_B);

        // As above, the colon rule takes precedence over the digit test: "2qa:X" takes its URL
        // from the colon rule and sends "X" as the code.
        if (!connectionCode.contains(":") && (connectionCode.startsWith("0") || connectionCode.startsWith("1") || connectionCode.startsWith("2") || connectionCode.startsWith("3") || connectionCode.startsWith("4") || connectionCode.startsWith("5") || connectionCode.startsWith("6"))) {
            mConnectionCode = connectionCode.substring(1, connectionCode.length());
        }
        else {
            if (connectionCode.contains(":")) {
                // The code is everything after the last colon, so "qa:x:1234" sends "1234" while
                // its URL uses "qa".
                mConnectionCode = connectionCode.substring(connectionCode.lastIndexOf(':')+1, connectionCode.length());
            }
            else if(connectionCode.startsWith(".")) {
                // E.g. ".campus.5678" sends "5678"; with only a leading dot, ".5678" also sends
                // "5678".
                mConnectionCode = connectionCode.substring(connectionCode.lastIndexOf('.')+1, connectionCode.length());
            }
            else {
                // E.g. "7ABC" is sent unchanged.
                mConnectionCode = connectionCode;
            }
        }
    }

	private static String getURLColon(String connection) {
        String str = connection;
		try{
			str=connection.substring(0, connection.indexOf(':'));
		}
		catch(Exception e) {
			Log.v("ConnectRequest", "getURLColon", e);
		}	
		return SERVICE_URL_CENTRAL1 + str + SERVICE_URL_CENTRAL2;
    }

    private static String getURLDot(String connection) {

		String str=connection.substring(1);

        try{
			// After the leading dot is dropped the host runs to the next dot; e.g. ".campus.5678"
			// gives host "campus". Without a second dot, indexOf returns -1, substring throws, and
			// the whole remainder is used, so ".5678" gives host "5678".
			str=str.substring(0, str.indexOf('.'));
		}
		catch(Exception e) {
            Log.v("ConnectRequest", "getURLDot", e);
        }
		return "https://" + str + ".lecturecap.example/"+RESOLVER_SERVICE_SERVICE;
    }

    @Override
    public String fillSoapEnvelope() {
        StringBuilder sb = new StringBuilder();
        sb.append("<ResolveByCode xmlns=\"http://tempuri.org/\">");
        sb.append("<code>");
        sb.append(mConnectionCode);
        sb.append("</code>");
        sb.append("</ResolveByCode>");

        return sb.toString();
    }
    

	@Override
    public String getSoapAction() {
        return SOAP_TEMPURY.concat("IResolveZentefenServer/ResolveByCode");
    }
}
