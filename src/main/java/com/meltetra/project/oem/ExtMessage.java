/*
 * Carries the fields of an Extmsg packet in a Parcelable form that Android can pass between
 * components. It is built once from an Extmsg and then flattened by writeToParcel. The CREATOR
 * rebuilds it through the Parcel constructor. Both directions handle the same thirteen strings in
 * one fixed order. A null field survives the round trip as null.
 */
package com.meltetra.project.oem;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.packet.Extmsg;

public class ExtMessage implements Parcelable {

    /**
     * The first six fields are reachable only through their accessors.
     */
    private String protocolid;
    private String needreply;
    private String textid;
    private String count;
    private String from;
    private String to;
    /**
     * The swh_ fields are public and can be read or set directly as well as through their
     * accessors.
     */
    public String swh_title;
    public String swh_content;
    public String swh_username;
    public String swh_url;
    public String swh_roomid;
    public String swh_event;
    public String swh_appJid;
    
    /**
     * Reads thirteen strings in the order writeToParcel wrote them; a new field must go at the
     * same position in both methods, or every later field gets the wrong value.
     */
    public ExtMessage(Parcel in){//实现读取的功能

        protocolid = in.readString();//注意读和写的顺序一致
        needreply = in.readString();
        textid = in.readString();
        count = in.readString();
        
        from = in.readString();
        to = in.readString();
        swh_title = in.readString();
        swh_content = in.readString();
        
        swh_username = in.readString();
        swh_url = in.readString();
        swh_roomid = in.readString();
        swh_event = in.readString();
        
        swh_appJid = in.readString();
    }
    
    /**
     * Copies each field straight from the packet with no checks; a null msg throws
     * NullPointerException.
     */
    public ExtMessage(Extmsg msg){
        this.protocolid = msg.getProtocolid();
        this.needreply = msg.getNeedreply();;
        this.textid = msg.getTextid();
        this.count = msg.getCount();
        
        this.from = msg.getFrom();
        this.to = msg.getTo();
        this.swh_title = msg.getSwh_title();
        this.swh_content = msg.getSwh_content();
        this.swh_username = msg.getSwh_username();
        this.swh_url = msg.getSwh_url();
        this.swh_roomid = msg.getSwh_roomid();
        this.swh_event = msg.getSwh_event();
        this.swh_appJid = msg.getSwh_appJid();
    }
    
    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here, protocolid first and swh_appJid last, is the order the Parcel
        // constructor reads back.
        dest.writeString(protocolid);
        dest.writeString(this.needreply);
        dest.writeString(textid);
        dest.writeString(count);
        
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(swh_title);
        dest.writeString(swh_content);
        
        dest.writeString(swh_username);
        dest.writeString(swh_url);
        dest.writeString(swh_roomid);
        dest.writeString(swh_event);
        
        dest.writeString(swh_appJid);
    }
    /**
     * Android finds this unmarshalling factory by its exact name, CREATOR, as a public static
     * field.
     */
    public static final Parcelable.Creator<ExtMessage> CREATOR = new Parcelable.Creator<ExtMessage>() {
        @Override
        public ExtMessage createFromParcel(Parcel source) {
            return new ExtMessage(source);
        }

        @Override
        public ExtMessage[] newArray(int size) {
            // The array is filled by the caller; every slot starts as null.
            return new ExtMessage[size];
        }
    };

    /**
     * These accessors only read or assign the field, with no validation or conversion.
     */
    public String getSwh_username() {
        return swh_username;
    }

    public void setSwh_username(String swh_username) {
        this.swh_username = swh_username;
    }

    public String getSwh_url() {
        return swh_url;
    }

    public void setSwh_url(String swh_url) {
        this.swh_url = swh_url;
    }

    public String getSwh_roomid() {
        return swh_roomid;
    }

    public void setSwh_roomid(String swh_roomid) {
        this.swh_roomid = swh_roomid;
    }

    public String getSwh_event() {
        return swh_event;
    }

    public void setSwh_event(String swh_event) {
        this.swh_event = swh_event;
    }

    public String getSwh_appJid() {
        return swh_appJid;
    }

    public void setSwh_appJid(String swh_appJid) {
        this.swh_appJid = swh_appJid;
    }

    public String getSwh_title() {
        return swh_title;
    }

    public void setSwh_title(String swh_title) {
        this.swh_title = swh_title;
    }

    public String getSwh_content() {
        return swh_content;
    }

    public void setSwh_content(String swh_content) {
        this.swh_content = swh_content;
    }

    /**
     * The packet fields here keep the string form they had in the Extmsg, so a count or flag is
     * not parsed to a number or boolean.
     */
    public String getProtocolid() {
        return protocolid;
    }

    public void setProtocolid(String protocolid) {
        this.protocolid = protocolid;
    }

    public String getNeedreply() {
        return needreply;
    }

    public void setNeedreply(String needreply) {
        this.needreply = needreply;
    }

    public String getTextid() {
        return textid;
    }

    public void setTextid(String textid) {
        this.textid = textid;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    /**
     * from and to hold the sender and receiver strings copied from the packet, unchanged.
     */
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

}
