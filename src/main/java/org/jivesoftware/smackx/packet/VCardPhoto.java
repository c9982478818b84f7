/*
 * Builds a vCard update in the vcard-temp namespace that sends a photo hash and type instead of
 * image data. The setters store the hash and type, and getChildElementXML reads them to choose
 * between a photo that carries the hash and an empty PHOTO element.
 */
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class VCardPhoto extends IQ
{
    
    private String photohash;
    
    private String imagetype;
    
    
    @Override
    public String getChildElementXML()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("<vCard xmlns='vcard-temp'>");
        // Without a hash, only an empty PHOTO element is sent, and any imagetype that was set is
        // ignored.
        if(photohash != null)
        {
            buf.append("<PHOTOHASH>");
            buf.append(StringUtils.escapeForXML(photohash));
            buf.append("</PHOTOHASH>");
            
            // With a hash set, the photo type is the imagetype set (image/jpeg when none) and
            // BINVAL is empty.
            buf.append("<PHOTO><TYPE>");
            buf.append(imagetype != null ? StringUtils.escapeForXML(imagetype) : "image/jpeg");
            buf.append("</TYPE><BINVAL></BINVAL></PHOTO>");
        }else{
            buf.append("<PHOTO></PHOTO>");
        }
        buf.append("</vCard>");
        return buf.toString();
    }

    public String getImagetype() {
        return imagetype;
    }

    public String getPhotohash() {
        return photohash;
    }

    public void setImagetype(String imagetype) {
        this.imagetype = imagetype;
    }

    public void setPhotohash(String photohash) {
        this.photohash = photohash;
    }
}
