/*
 * Plain holder for a response status: an Integer flag and two text fields, info and msg, each with
 * a getter and a setter and each null until set.
 */
package com.ralsaria.framework2.model;

public class ResponseStatus {
    private Integer flag;
    private String  info;
    private String  msg;

    public Integer getFlag() {
        return flag;
    }

    public String getInfo() {
        return info;
    }

    public String getMsg() {
        return msg;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
