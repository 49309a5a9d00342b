/*
 * Builds a request to the instructor-profile page whose body is the form string "user=<id>", so
 * setData must be called before the body is filled or the value reads "user=null".
 */
package com.zentefen.communication.rest.instructor_profile;

import com.zentefen.communication.transactions.Request;

public class GetInstructorProfileRequest extends Request  {

    public final static String REQUEST = "getInstructorProfile.aspx";
    private String mUserId;

    public GetInstructorProfileRequest(){

        super(mTagWebServiceBaseUrl + REQUEST);
        mCommType = 1;
    }

    @Override
    protected String fillSoapEnvelope() {
        return "user=" + mUserId;
    }

    public void setData (String userId){
        mUserId = userId;
    }
}
