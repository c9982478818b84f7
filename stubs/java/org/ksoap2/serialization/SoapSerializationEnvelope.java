/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (see org.ksoap2.SoapFault): writes the call as a SOAP
 * 1.1 (version 110) or 1.2 (120) envelope and reads the reply's body back into SoapObjects.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class SoapSerializationEnvelope {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;
    private Object bodyOut;
    private Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        this.version = version;
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public String getEnvelopeNamespace() {
        return version == 120 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
    }

    /**
     * The result of the call: the only property of the reply's element, a Vector of them when there are
     * several, null when there is none.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
        if (!(bodyIn instanceof SoapObject)) return bodyIn;
        SoapObject reply = (SoapObject) bodyIn;
        if (reply.values.isEmpty()) return null;
        if (reply.values.size() == 1) return reply.values.get(0);
        return new Vector<>(reply.values);
    }

    /** The envelope that carries the call. */
    public String write() {
        StringBuilder sb = new StringBuilder("<v:Envelope xmlns:i=\"" + XSI + "\" xmlns:d=\"" + XSD
                + "\" xmlns:v=\"" + getEnvelopeNamespace() + "\"><v:Header /><v:Body>");
        if (bodyOut instanceof SoapObject) {
            SoapObject call = (SoapObject) bodyOut;
            sb.append("<n0:").append(call.name).append(" xmlns:n0=\"").append(escape(call.namespace)).append("\">");
            writeProperties(sb, call);
            sb.append("</n0:").append(call.name).append('>');
        }
        return sb.append("</v:Body></v:Envelope>").toString();
    }

    private void writeProperties(StringBuilder sb, SoapObject object) {
        for (int i = 0; i < object.names.size(); i++) {
            String name = object.names.get(i);
            Object value = object.values.get(i);
            if (value == null) {
                sb.append('<').append(name).append(" i:nil=\"true\" />");
            } else if (value instanceof SoapObject) {
                sb.append('<').append(name).append('>');
                writeProperties(sb, (SoapObject) value);
                sb.append("</").append(name).append('>');
            } else {
                String type = value instanceof Integer ? "int" : value instanceof Long ? "long"
                        : value instanceof Boolean ? "boolean" : "string";
                sb.append('<').append(name).append(" i:type=\"d:").append(type).append("\">")
                        .append(escape(value.toString())).append("</").append(name).append('>');
            }
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads a reply envelope: its body's first element becomes the SoapObject or SoapFault of the reply. */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);
        bodyIn = null;
        boolean inBody = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            if (!inBody) {
                // Any element named Body opens the body, whatever its namespace, and the Header is
                // skipped unread. ksoap2 requires the Envelope and Body in the envelope namespace
                // and parses the header.
                inBody = "Body".equals(parser.getName());
                continue;
            }
            // Only the body's first element is read here, and id/href references stay unresolved.
            // ksoap2 reads the other body elements and resolves those references for SOAP-encoded
            // multiRef replies.
            Object element = readElement(parser);
            // Fault is matched by local name in any namespace. For version 120, ksoap2 returns its
            // SoapFault12 subclass, which this stub never makes.
            bodyIn = "Fault".equals(parser.getName()) && element instanceof SoapObject
                    ? fault((SoapObject) element) : element;
            return;
        }
        throw new XmlPullParserException("no SOAP body in the reply");
    }

    /** An element with children becomes a SoapObject, one with text only its text. */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(parser.getNamespace(), parser.getName());
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        StringBuilder text = new StringBuilder();
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                object.addProperty(name, readElement(parser));
            } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                text.append(parser.getText());
            }
        }
        if (!object.names.isEmpty()) return object;
        // A text-only element becomes a plain String here. ksoap2 gives a SoapPrimitive, whose
        // toString is the same text, so a cast to SoapPrimitive would fail.
        return nil ? null : text.toString();
    }

    /** SOAP 1.1 names faultcode and faultstring; 1.2 nests Code/Value and Reason/Text. */
    private static SoapFault fault(SoapObject f) {
        String code = f.names.contains("faultcode") ? String.valueOf(f.getProperty("faultcode")) : null;
        String reason = f.names.contains("faultstring") ? String.valueOf(f.getProperty("faultstring")) : null;
        if (code == null && f.names.contains("Code") && f.getProperty("Code") instanceof SoapObject) {
            code = String.valueOf(((SoapObject) f.getProperty("Code")).values.get(0));
        }
        if (reason == null && f.names.contains("Reason") && f.getProperty("Reason") instanceof SoapObject) {
            reason = String.valueOf(((SoapObject) f.getProperty("Reason")).values.get(0));
        }
        return new SoapFault(code, reason);
    }
}
