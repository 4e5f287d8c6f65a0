// Small working replacement for ksoap2's HttpTransportSE: writes the SOAP 1.1 request for the
// envelope's SoapObject, posts it with the SOAPAction header, and parses the reply into
// SoapObjects (elements with child elements) and SoapPrimitives (text elements).
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Writes every parameter as an untyped child element and reads the reply into plain SoapObjects
 * and SoapPrimitives, ignoring the envelope's dotNet and implicitTypes flags and the debug field,
 * where ksoap2 uses them and keeps request and response dumps when debugging.
 */
public class HttpTransportSE {
    private final String url;
    public boolean debug;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws Exception {
        SoapObject request = (SoapObject) envelope.bodyOut;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(SoapEnvelope.ENV).append("\"><soap:Body>")
                .append("<").append(request.getName()).append(" xmlns=\"").append(request.getNamespace()).append("\">");
        for (int i = 0; i < request.getPropertyCount(); i++) {
            String name = request.getPropertyName(i);
            Object value = request.getProperty(i);
            xml.append("<").append(name).append(">").append(escape(value == null ? "" : value.toString()))
                    .append("</").append(name).append(">");
        }
        xml.append("</").append(request.getName()).append("></soap:Body></soap:Envelope>");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any status of 300 or more throws an IOException before the body is read, so a SOAP
            // fault sent with status 500 surfaces as that error, whereas ksoap2 parses it and
            // throws a SoapFault.
            if (status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, "UTF-8");
                envelope.bodyIn = readBody(parser);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Returns the first element inside soap:Body, the method's response or a fault. */
    private static Object readBody(XmlPullParser parser) throws Exception {
        boolean inBody = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            if (inBody) {
                Object body = readElement(parser);
                if ("Fault".equals(parser.getName())) {
                    throw new IOException("SOAP fault: " + body);
                }
                return body;
            }
            inBody = "Body".equals(parser.getName()) && SoapEnvelope.ENV.equals(parser.getNamespace());
        }
        throw new IOException("no SOAP body in the reply");
    }

    /** Reads the element the parser stands on, up to its end tag. */
    private static Object readElement(XmlPullParser parser) throws Exception {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        SoapObject element = null;
        StringBuilder text = new StringBuilder();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String childName = parser.getName();
                Object child = readElement(parser);
                if (element == null) {
                    element = new SoapObject(namespace, name);
                }
                element.addProperty(childName, child);
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return element != null ? element : new SoapPrimitive(text.toString());
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
