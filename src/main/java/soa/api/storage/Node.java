package soa.api.storage;

import java.util.List;
import soa.api.common.Extra;

/**
 * A file or a folder of the storage; a file carries its content, a folder its children.
 */
public class Node {

    private String resourceId = null;
    private String name = null;
    private String path = null;
    private String type = null;
    private String content = null;
    private List<Extra> extra = null;
    private List<Node> children = null;

    public String getResourceId() {
        return resourceId;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public List<Extra> getExtra() {
        return extra;
    }

    public List<Node> getChildren() {
        return children;
    }
}
