package com.yy.sword.core.report;

import org.json.JSONObject;

/**
 * What a plugin detected: its type, a key that tells one issue from another, a description and
 * the details as JSON.
 */
public abstract class Issue {

    private final String type;
    private String key;
    private String desc;
    private JSONObject content;

    protected Issue(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }
}
