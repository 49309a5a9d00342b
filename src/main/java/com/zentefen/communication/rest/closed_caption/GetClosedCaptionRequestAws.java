/*
 * Builds the request for one recording's closed captions by putting the session GUID into the URL
 * path under mTegWebServiceAesUrl. fillSoapEnvelope returns an empty string.
 */
package com.zentefen.communication.rest.closed_caption;

import com.zentefen.communication.transactions.Request;

public class GetClosedCaptionRequestAws extends Request {

    public GetClosedCaptionRequestAws(String sessionGuid) {
        super(Request.mTegWebServiceAesUrl + "api/recording/"+sessionGuid + "/cc");
        mCommType = 1;
    }

    @Override
    protected String fillSoapEnvelope() {
        return "";
    }
}
