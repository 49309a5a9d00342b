/*
 * Builds the localized subject and body text for an email about a course recording, and sends an
 * email request through the SOAP engine inherited from TransactionGateway. createSubject and
 * createBody take their fixed wording from string resources, using the context that MainManager
 * holds. sendEmail packs the caller's values into a SendEmailRequestAws and pairs it with a
 * SendEmailResponseAws built around the model handler.
 */
package com.zentefen.model;

import android.content.Context;
import android.text.Html;

import com.zentefen.communication.SoapEngine;
import com.zentefen.communication.rest.send_email.SendEmailRequestAws;
import com.zentefen.communication.rest.send_email.SendEmailResponseAws;
import com.zentefen.communication.transactions.Request;
import com.zentefen.communication.transactions.Response;
import com.zentefen.gui.R;
import com.zentefen.utilities.Globals;

public class SendEmailManager extends TransactionGateway {

    public SendEmailManager(SoapEngine soapEngine, ModelHandler modelHandler) {
        super(soapEngine, modelHandler);
    }

    public String createSubject(String sender, String courseName, String CourseID) {
        // The localized phrase sits right after "sender " with nothing between it and courseName,
        // so any spacing before the course name has to come from the resource string itself.
        return sender + " " + MainManager.getInstance().getContext().getResources().getString(R.string.sent_you_a_Question) + courseName + " (" + CourseID + ")'";
    }

    public String createBody(String msgBody, String userName, String recordingName, String courseName) {
        Context context = MainManager.getInstance().getContext();
        // The markup is written with escaped entities, and msgBody first has each newline replaced
        // by a br tag before Globals.convertToHTML runs. The %SessionLink% token is kept as
        // literal text.
        String linkBack = "&lt;p&gt;"+ Globals.convertToHTML(msgBody.replaceAll("\n","<br />")) + "&lt;/p&gt; &lt;hr /&gt;  " +
                context.getResources().getString(R.string.Click) + " &lt;a href='%SessionLink%'&gt;here&lt;/a&gt; " + context.getResources().getString(R.string.email_budy1)
                + ". &lt;br/&gt;&lt;br/&gt;&lt;table cellspacing='0' cellpadding='0' border='0'&gt; &lt;tr&gt;&lt;td&gt;&lt;b&gt;" + context.getResources().getString(R.string.User_Name) + ":                 &amp;nbsp;&lt;/td&gt;&lt;td&gt;&lt;/b&gt;" + userName + "&lt;/td&gt;&lt;/tr&gt; &lt;tr&gt;&lt;td&gt;&lt;b&gt;" + context.getResources().getString(R.string.Recording_Name) +
                ": &amp;nbsp;&lt;/td&gt;&lt;td&gt;&lt;/b&gt;" + recordingName + "&lt;/td&gt;&lt;/tr&gt; &lt;tr&gt;&lt;td&gt;&lt;b&gt;" + context.getResources().getString(R.string.Course_Name) + ":         &amp;nbsp;&lt;/td&gt;&lt;td&gt;&lt;/b&gt;" + courseName + "&lt;/td&gt;&lt;/tr&gt;";
        // Html.fromHtml decodes the entities, so the returned plain String holds the tag text
        // itself: for example the escaped p entity becomes "<p>".
        return Html.fromHtml(linkBack).toString();
    }

    public void sendEmail(String deviceTableGUID, String watchID, int sessionTime, String sender,String senderDetails, boolean sendCopyToSender,String subject, String body) {
        // The request is declared as the base Request type, so the cast on the next line is needed
        // to reach setParameters.
        Request request = new SendEmailRequestAws(deviceTableGUID);
        ((SendEmailRequestAws) request).setParameters(watchID,sessionTime,sender,senderDetails,sendCopyToSender,subject,body);
        // The response object is built around mModelHandler, the handler given to the constructor,
        // and it is passed to sendRequest together with the request.
        Response response = new SendEmailResponseAws(mModelHandler);
        mSoapEngine.sendRequest(request, response);
    }
}
