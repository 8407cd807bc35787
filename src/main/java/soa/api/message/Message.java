/*
 * Holds a message's id, text, type, url, data, template and timestamp as strings. It has only
 * getters, and every field starts null.
 */
package soa.api.message;

/**
 * A message sent to an account.
 */
public class Message {

    private String resourceId = null;
    private String text = null;
    private String type = null;
    private String url = null;
    private String data = null;
    private String template = null;
    /**
     * A string with no format enforced here, so parsing or comparing it depends on the format the
     * sender used.
     */
    private String timestamp = null;

    public String getResourceId() {
        return resourceId;
    }

    public String getText() {
        return text;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getData() {
        return data;
    }

    public String getTemplate() {
        return template;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
