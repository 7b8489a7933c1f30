/*
 * Carries one websocket message as an action name plus an untyped data payload.
 */
package com.yy.websocket.streamdata;

/**
 * websocket 流数据结构
 */
public class StreamDataStruct {
    private String action;
    private Object data;

    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public Object getData() {
        return data;
    }
    public void setData(Object data) {
        this.data = data;
    }
}
