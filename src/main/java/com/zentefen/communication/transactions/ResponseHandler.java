/*
 * SAX content handler that keeps a stack of open element names and forwards each event to its
 * Response by local name, sending text to whichever element is on top of the stack. Text inside
 * faultstring is logged as an error instead of forwarded, and exceptions thrown by the Response
 * callbacks are logged and swallowed so parsing goes on.
 */
package com.zentefen.communication.transactions;

import com.zentefen.utilities.Log;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResponseHandler extends DefaultHandler{
    private String TAG ="ResponseHandler";
    private Stack<String> mElements;
    private Attributes mAtts;
    private Response mResponse;
    
    public ResponseHandler(Response response) {
        mElements = new Stack<String>();
        mResponse = response;
    }
    
    @Override
    public void endDocument() throws SAXException {
    }
   
    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        mElements.push(localName);
        try {
            // Only the attributes of the most recently started element are kept, so getAtribute
            // reads from that element, and calling it before any start tag throws.
            mAtts = atts;
            mResponse.startElement(localName);
        } catch (Exception e) { 
            Log.e(TAG,"startElement", e);
        }
    }
 
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if (!mElements.empty()) {
            String el = mElements.pop();
            // A mismatched or missing opening name is only logged; the Response still receives the
            // end event.
            if (!el.equals(localName)) {
                Log.e(TAG, "cannot close node: < localName " + localName + ", namespaceURI " + uri + "/>");
            }
        }
        else {
            Log.e(TAG, "cannot close node: < localName " + localName + ", namespaceURI " + uri + "/>");
        }
        
        try {
            mResponse.endElement(localName);
        } catch (Exception e) { 
            Log.e(TAG,"endElement", e);
        }
    }
 
    @Override
    public void characters(char ch[], int start, int length) {
        try {
            // Text outside any element makes peek throw on the empty stack, which the catch below
            // logs.
            String curElement = mElements.peek();
            
            if (curElement.equals("faultstring")) {
                Log.e(TAG, new String(ch, start, length) );
            }
            else {
                mResponse.characters(curElement, new String(ch, start, length) );
            }
        } catch (Exception e) { 
            Log.e(TAG,"characters", e);
        }
    }
    
    public String peek() {
        return mElements.peek();
    }
    
    public String getAtribute(String str) {
        return mAtts.getValue(str);
    }
}
