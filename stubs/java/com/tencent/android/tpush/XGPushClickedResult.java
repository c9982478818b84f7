/*
 * Stand-in for Tencent XG push (com.tencent.android.tpush), a push service out of reach here: a notification
 * that was opened or cleared. This stand-in shows none, so none is made.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
    public static final long NOTIFACTION_CLICKED_TYPE = 0;
    public static final long NOTIFACTION_DELETED_TYPE = 2;

    private long actionType;
    private String customContent;

    private XGPushClickedResult() {
    }

    public long getActionType() {
        return actionType;
    }

    public String getCustomContent() {
        return customContent;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [actionType=" + actionType + ", customContent=" + customContent + "]";
    }
}
