/*
 * Carries a service reply made of a response status, a message code, message text and an exit
 * event, each null until set. @XmlRootElement lets JAXB marshal an instance as the root XML
 * element.
 */
package soa.api.common.services;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Bean implements Serializable {

    /**
     * Values meant for response, but setResponse takes any string, so nothing limits response to
     * these three.
     */
    public static String RESPONSE_OK = "OK";
    public static String RESPONSE_ERROR = "ERROR";
    public static String RESPONSE_WARNING = "WARNING";

    private String response = null;
    private String messageCode = null;
    private String message = null;
    private String exitEvent = null;

    public String getResponse() {
        return response;
    }

    public void setResponse(String res) {
        this.response = res;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String map) {
        this.message = map;
    }

    public String getExitEvent() {
        return exitEvent;
    }

    public void setExitEvent(String exitEvent) {
        this.exitEvent = exitEvent;
    }

    public String getMessageCode() {
        return messageCode;
    }

    public void setMessageCode(String messageCode) {
        this.messageCode = messageCode;
    }

}
