/*
 * Extends the base message with per-language sets of text bodies, rich-text, picture and voice
 * entries, plus an optional sender, name and offline file, and writes them all out as one message
 * XML stanza. Every add, find and remove call first passes its language through resolveLanguage,
 * so a null or empty language becomes the message's own language or, if that is unset, the default
 * language. The four collections are hash sets of small value objects whose equality is language
 * plus content. toXML emits the entry for the resolved language without a language tag, and every
 * other entry with an xml:lang attribute.
 */
package org.jivesoftware.smack.packet;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;

public class MutilMessage extends Message {  
       
    // 聊天文件信息
    private org.jivesoftware.smack.util.FileNode fileNode = null;
    
    public org.jivesoftware.smack.util.FileNode GetFileNode() {
        return fileNode;
    }

    public void SetFileNode(org.jivesoftware.smack.util.FileNode _fileNode) {
        this.fileNode = _fileNode;
    }
    
	
	//格式化文件大小单位代码
	private static String formatFileSize(long fileS)
	{
	  // Zero or negative sizes stop here, because log10 of them would not give a usable group
	  // index.
	  if(fileS<=0)
	      return "0";

	  String[] units = {"B","KB","MB","GB","TB"};

	  // Truncating the base-1024 logarithm gives the power of 1024 just below the value: 0 for
	  // bytes, 1 for KB, and so on.
	  int digitGroups = (int)(Math.log10(fileS)/Math.log10(1024));

	  // The pattern groups thousands and keeps at most one decimal digit, dropping a trailing
	  // zero, so 2048 bytes prints as "2KB".
	  DecimalFormat df = new DecimalFormat("#,##0.#");
	  
	  return df.format(fileS/Math.pow(1024, digitGroups))+units[digitGroups];
	}
	
	
    
    private String senderJID;
    private String name;
    private String language;
    /**
     * Kept only through its getter and setter; toXML does not write it.
     */
    private String delayTime;

    /**
     * Each set holds value objects, so adding the same language and text twice keeps a single
     * entry. Entries with the same language but different text both stay.
     */
    private final Set<Body> bodies = new HashSet<Body>();
    private final Set<Body.Picture> pictures = new HashSet<Body.Picture>();
    private final Set<Body.Voice> voices = new HashSet<Body.Voice>();
    private final Set<Rtf> rtfs = new HashSet<Rtf>();

    public String getSenderJID() {
        return senderJID;
    }

    public void setSenderJID(String senderJID) {
        this.senderJID = senderJID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getAndroidpicture() {
        return getAndroidpicture(null);
    }
    
    /**
     * A null value removes the picture for the resolved language. Any other value adds a new entry
     * and does not replace an earlier one with the same language.
     */
    public void setAndroidpicture(String android) {
        if(android == null){
            // An empty string resolves the same way as null, so this removes the entry for the
            // message's own language or the default language.
            removeAndroidpicture("");
        }else{
            addMultiAndroidpicture(null, android);
        }
    }
    
    public String getAndroidpicture(String language) {
        Body.Picture pic = findPicture(language);
        return pic == null ? null : pic.getPicture();
    }

    public boolean removeAndroidpicture(String language) {
        language = resolveLanguage(language);

        // Returns straight after removing, so the loop never continues over a set that has just
        // changed. Only the first matching entry is removed.
        for (Body.Picture pic : pictures) {
            if (language.equals(pic.getLanguage())) {
                return pictures.remove(pic);
            }
        }

        return false;
    }
    
    public  Collection<Body.Picture> getMultiPictures() {
        // Callers get a read-only view, so new entries have to go through the add methods and get
        // a resolved language.
        return Collections.unmodifiableCollection(pictures);
    }
    
    public Body.Picture addMultiAndroidpicture(String language, String picture) {
        language = resolveLanguage(language);

        // Can throw a NullPointerException from the constructor if the picture text is null, or if
        // resolveLanguage still yields null.
        Body.Picture b = new Body.Picture(language, picture);
        pictures.add(b);

        return b;
    }
    
    private Body.Picture findPicture(String language) {
        language = resolveLanguage(language);

        for (Body.Picture pic : pictures) {
            // Entries with empty picture text are passed over, so an empty picture counts as
            // absent for its language. Bodies and rtf entries are matched on language alone.
            if (language.equals(pic.getLanguage()) && !pic.getPicture().equalsIgnoreCase("")) {
                return pic;
            }
        }

        return null;
    }
    
    
    
    
    public String getAndroidvoice() {
        return getMultiAndroidvoice(null);
    }
    
    public String getMultiAndroidvoice(String language) {
        Body.Voice voice = findVoice(language);
        return voice == null ? null : voice.getVoice();
    }

    public boolean removeMultiAndroidvoice(String language) {
        language = resolveLanguage(language);

        for (Body.Voice voice : voices) {
            if (language.equals(voice.getLanguage())) {
                return voices.remove(voice);
            }
        }

        return false;
    }
    
    public  Collection<Body.Voice> getMultiVoices() {
        return Collections.unmodifiableCollection(voices);
    }
    
    /**
     * Same rules as setAndroidpicture: null removes the voice for the resolved language, and any
     * other value adds a new entry.
     */
    public void setMultiAndroidvoice(String android) {
        if(android == null){
            removeMultiAndroidvoice("");
        }else{
            addMultiAndroidvoice(null, android);
        }           
    }
    
    public Body.Voice addMultiAndroidvoice(String language, String voice) {
        language = resolveLanguage(language);

        Body.Voice b = new Body.Voice(language, voice);
        voices.add(b);

        return b;
    }
    
    private Body.Voice findVoice(String language) {
        language = resolveLanguage(language);

        for (Body.Voice voice : voices) {
            // As with pictures, a voice with empty text is not returned. toXML then writes no
            // untagged voice for that language.
            if (language.equals(voice.getLanguage()) && !voice.getVoice().equalsIgnoreCase("")) {
                return voice;
            }
        }

        return null;
    }


    
    public String getDelaytime() {
        return delayTime;
    }

    public String getBody() {
        return getBody(null);
    }
        
    public void setDelaytime(String delaytime) {
        this.delayTime = delaytime;
    }

    /**
     * Setting a second text for the same language adds another entry. findBody then returns
     * whichever matching entry the hash set yields first.
     */
    public void setBody(String body) {
        if(body == null){
            removeBody("");
        }else{
            addMutilBody(null, body);
        }     
    }

    public String getBody(String language) {
        Body body = findBody(language);
        return body == null ? null : body.getMessage();
    }

    public boolean removeBody(String language) {
        language = resolveLanguage(language);

        // Matches on resolved language only, so the message text does not affect which entry is
        // removed.
        for (Body body : bodies) {
            if (language.equals(body.getLanguage())) {
                return bodies.remove(body);
            }
        }

        return false;
    }

    public  Collection<Body> getMutilBodies() {
        return Collections.unmodifiableCollection(bodies);
    }

    public Body addMutilBody(String language, String message) {
        language = resolveLanguage(language);

        Body b = new Body(language, message);
        bodies.add(b);

        return b;
    }

    private Body findBody(String language) {
        language = resolveLanguage(language);

        // Unlike findPicture and findVoice, an empty message text still counts as a match.
        for (Body body : bodies) {
            if (language.equals(body.getLanguage())) {
                return body;
            }
        }

        return null;
    }
    
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
    
    
    public String getRtf() {
        return getRtf(null);
    }

    public void setRtf(String rtf) {
        if(rtf == null){
            removeRtf("");
        }else{
            addRtf(null, rtf);
        }
        
    }

    public String getRtf(String language) {
        Rtf rtf = findRtf(language);
        return rtf == null ? null : rtf.getRtf();
    }

    public boolean removeRtf(String language) {
        language = resolveLanguage(language);

        for (Rtf rtf : rtfs) {
            if (language.equals(rtf.getLanguage())) {
                return rtfs.remove(rtf);
            }
        }

        return false;
    }

    public  Collection<Rtf> getRtfs() {
        return Collections.unmodifiableCollection(rtfs);
    }

    public Rtf addRtf(String language, String message) {
        language = resolveLanguage(language);

        Rtf b = new Rtf(language, message);
        rtfs.add(b);

        return b;
    }

    private Rtf findRtf(String language) {
        language = resolveLanguage(language);

        for (Rtf rtf : rtfs) {
            if (language.equals(rtf.getLanguage())) {
                return rtf;
            }
        }

        return null;
    }
    
    
    
    /**
     * Resolution order is: the given language if it is non-empty, then this message's language,
     * then getDefaultLanguage(). Example: with setLanguage("en") called, addMutilBody(null, "hi")
     * and addMutilBody("", "hi") both store language "en".
     */
    private String resolveLanguage(String language) {
        if ("".equals(language)) {
            language = null;
        }

        if (language == null && this.language != null) {
            language = this.language;
        }
        else if (language == null) {
            language = getDefaultLanguage();
        }
        return language;
    }

    public String toXML() {

        // The language argument is null, so getMessageSuccessed resolves its own language.
        Successed successed = getMessageSuccessed(null);
        StringBuilder sb = new StringBuilder();
        sb.append("<message");
        // The attributes are written in a fixed order. Each one is written only when its value is
        // non-null.
        if (getSenderJID() != null) {
            sb.append(" SenderJID=\"").append(StringUtils.escapeForXML(getSenderJID())).append("\"");
        }
        if (getUID() != null) {
            sb.append(" UID=\"").append(getUID()).append("\"");
        }
        if (getFrom() != null) {
            sb.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append("\"");
        }
        if (successed != null) {
            sb.append(" successed=\"").append(StringUtils.escapeForXML(successed.getSuccessed()))
                    .append("\"");
        }
        if (getTo() != null) {
            sb.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append("\"");
        }
        // The normal type is left out of the output, so a missing type attribute stands for
        // normal.
        if (type != Type.normal) {
            sb.append(" type=\"").append(getType()).append("\"");
        }
        if (getName() != null) {
            sb.append(" name=\"").append(StringUtils.escapeForXML(getName())).append("\"");
        }
        sb.append(">");

        // Output the body of the message.
        Body body = findBody(null);
        // The entry for the resolved language is written first with no xml:lang. Example: with
        // language "en" and bodies for "en" and "fr", this writes <body>…</body> followed by <body
        // xml:lang="fr">.
        if (body != null) {
            sb.append("<body>").append(StringUtils.escapeForXML(body.getMessage())).append("</body>");
        }
        // Then add all the other languages
        for (Body bodyLanguage : getMutilBodies()) {
            // When body is null, equals(null) is false, so every entry is written with its
            // language tag.
            if (!bodyLanguage.equals(body)) {
                sb.append("<body xml:lang=\"").append(bodyLanguage.getLanguage()).append("\">");
                sb.append(StringUtils.escapeForXML(bodyLanguage.getMessage()));
                sb.append("</body>");
            }
        }

        // Output rtf information
        Rtf rtf = findRtf(null);
        if (rtf != null) {
            sb.append("<rtf>").append(StringUtils.escapeForXML(rtf.getRtf())).append("</rtf>");
        }
        // Then add all the other languages
        for (Rtf rtfLanguage : getRtfs()) {
            if (!rtfLanguage.equals(rtf)) {
                sb.append("<rtf xml:lang=\"").append(rtfLanguage.getLanguage()).append("\">");
                sb.append(StringUtils.escapeForXML(rtfLanguage.getRtf()));
                sb.append("</rtf>");
            }
        }
        
        // Output Android picture information
        Body.Picture picture = findPicture(null);
        if (picture != null) {
            sb.append("<picture>").append(StringUtils.escapeForXML(picture.getPicture()));
            sb.append("</picture>");
        }
        // Then add all the other languages
        for (Body.Picture pic : getMultiPictures()) {
            // Empty pictures are skipped here too, in line with findPicture, so no language gets
            // an empty picture element.
            if (!pic.equals(picture) && !pic.getPicture().equalsIgnoreCase("")) {
                sb.append("<picture xml:lang=\"").append(pic.getLanguage()).append("\">");
                sb.append(StringUtils.escapeForXML(pic.getPicture()));
                sb.append("</picture>");
            }
        }
        
        // Output Android voice information
        Body.Voice voice = findVoice(null);
        if(voice != null){
            sb.append("<voice>").append(StringUtils.escapeForXML(voice.getVoice()));
            sb.append("</voice>");	
            // A duration element follows each voice, both untagged and tagged, and each takes the
            // same getDuration() value.
            sb.append("<duration>").append(getDuration());
            sb.append("</duration>");
        }
        // Then add all the other languages
        for(Body.Voice vc : getMultiVoices()){
            if(!vc.equals(voice) && !vc.getVoice().equalsIgnoreCase("")){
                sb.append("<voice xml:lang=\"").append(vc.getLanguage()).append("\">");
                sb.append(StringUtils.escapeForXML(vc.getVoice()));
                sb.append("</voice>");	
                sb.append("<duration xml:lang=\"").append(vc.getLanguage()).append("\">");
                sb.append(getDuration());
                sb.append("</duration>");
            }
        }

        // 增加离线文件信息     
        if (fileNode != null) {
        	sb.append("<offlinedir>");
            sb.append(fileNode.getServerDir());
            sb.append("</offlinedir>");            
            
            //文件
            String fullPath =fileNode.getFileName();
            // Only the last path component is sent. Example: "/tmp/a/report.pdf" becomes
            // "report.pdf".
            File f = new File(fullPath);
            String name = f.getName();
            //文件完整名称
            sb.append("<roomofflinefilename>");
            sb.append(StringUtils.escapeForXML(name));
            sb.append("</roomofflinefilename>");
            
            //文件大小单位
            sb.append("<offlinefilesize>");
            sb.append(formatFileSize(fileNode.getFileSize()));
            sb.append("</offlinefilesize>");
        }

        if (getLocation() != null) {
            sb.append("<location>").append(getLocation());
            sb.append("</location>");
        }

        // Add the error sub-packet, if there is one.
        if (type == Type.error) {
            XMPPError error = getError();
            if (error != null) {
                sb.append(error.toXML());
            }
        }
        sb.append("</message>");
        return sb.toString();
    }

    
    /**
     * A value object pairing a language with rich-text content. Both are checked for null on
     * construction and cannot change afterwards.
     */
    public static class Rtf 
    {
        private String language;
        private String rtf;

        /**
         * The private constructor means entries come only from addRtf, which resolves the language
         * first.
         */
        private Rtf(String language, String rtf) {
            if (language == null) {
                throw new NullPointerException("Language cannot be null.");
            }
            if (rtf == null) {
                throw new NullPointerException("Rtf cannot be null.");
            }
            this.language = language;
            this.rtf = rtf;
        }

        public String getLanguage() {
            return language;
        }

        public String getRtf() {
            return rtf;
        }

        /**
         * Check whether it is equal to the object.
         * 
         */
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            Rtf rtf = (Rtf) object;
            // Equality needs both the same language and the same text, which is what lets the hash
            // set drop exact duplicates.
            return (language != null ? language.equals(rtf.language) : rtf.language == null)
                    && this.rtf.equals(rtf.rtf);
        }

        public int hashCode() {
            int result;
            // Combines the text hash and the language hash with the multiplier 31, using the same
            // fields as equals, so equal entries land in the same hash bucket.
            result = rtf.hashCode();
            result = 31 * result + (language != null ? language.hashCode() : 0);
            return result;
        }
    }
    
    
    public static class Body  {

        /**
         * A per-language picture value with the same null checks and value equality as Body. Only
         * the outer class creates instances.
         */
        public static class Picture {

            private String language;
            private String picture;

            private Picture(String language, String picture) {
                if (language == null) {
                    throw new NullPointerException("Language cannot be null.");
                }
                if (picture == null) {
                    throw new NullPointerException("Picture cannot be null.");
                }
                this.language = language;
                this.picture = picture;
            }

            public String getLanguage() {
                return language;
            }

            public String getPicture() {
                return picture;
            }

            /**
             * Check whether it is equal to the object.
             * 
             */
            public boolean equals(Object object) {
                if (this == object) {
                    return true;
                }
                if (object == null || getClass() != object.getClass()) {
                    return false;
                }
                Picture picture = (Picture) object;
                // A picture is equal to another only when both language and picture text match.
                // Two pictures in one language with different texts are therefore separate
                // entries.
                return (language != null ? language.equals(picture.language)
                        : picture.language == null) && this.picture.equals(picture.picture);
            }

            public int hashCode() {
                int result;
                result = picture.hashCode();
                result = 31 * result + (language != null ? language.hashCode() : 0);
                return result;
            }
        }

        /**
         * A per-language voice value that follows the same rules as Picture. Its text is what
         * toXML writes inside the voice element.
         */
        public static class Voice {

            private String language;
            private String voice;

            private Voice(String language, String voice) {
                if (language == null) {
                    throw new NullPointerException("Language cannot be null.");
                }
                if (voice == null) {
                    throw new NullPointerException("Picture cannot be null.");
                }
                this.language = language;
                this.voice = voice;
            }

            public String getLanguage() {
                return language;
            }

            public String getVoice() {
                return voice;
            }

            /**
             * Check whether it is equal to the object.
             * 
             */
            public boolean equals(Object object) {
                if (this == object) {
                    return true;
                }
                if (object == null || getClass() != object.getClass()) {
                    return false;
                }
                Voice voice = (Voice) object;
                // Voices compare by language and voice text together, in line with the hashCode
                // below.
                return (language != null ? language.equals(voice.language)
                        : voice.language == null) && this.voice.equals(voice.voice);
            }

            public int hashCode() {
                int result;
                result = voice.hashCode();
                result = 31 * result + (language != null ? language.hashCode() : 0);
                return result;
            }
        }

        private String language;
        private String message;

        /**
         * Do not create a body with a null message body.
         * 
         */
        private Body(String language, String message) {
            // Throwing here guarantees that every stored body has a non-null language and message.
            // The equals and hashCode of Body rely on this.
            if (language == null) {
                throw new NullPointerException("Language cannot be null.");
            }
            if (message == null) {
                throw new NullPointerException("Message cannot be null.");
            }
            this.language = language;
            this.message = message;
        }

        public String getLanguage() {
            return language;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Check whether it is equal to the object.
         * 
         */
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (object == null || getClass() != object.getClass()) {
                return false;
            }
            Body body = (Body) object;
            // The null branch for language cannot be reached for built instances, because the
            // constructor rejects null.
            return (language != null ? language.equals(body.language) : body.language == null)
                    && message.equals(body.message);
        }

        public int hashCode() {
            int result;
            // Uses the message hash first and then folds in the language, matching the two fields
            // that equals compares.
            result = message.hashCode();
            result = 31 * result + (language != null ? language.hashCode() : 0);
            return result;
        }

       
    }    

}
