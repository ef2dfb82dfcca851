/*
 * Static parsers that pull fields out of request text. From a URL they extract the message type,
 * value, sender NodeID and message by their markers. From body lines they extract the type named
 * in a Content-Disposition header and the content after a type prefix. Both getRequestType
 * variants and parseContent throw a plain Exception when nothing matches.
 */
package mdtc.utils;

import com.google.gson.Gson;

import java.util.List;

import mdtc.api.transaction.data.NodeID;
import mdtc.api.transaction.message.IMessage;
import mdtc.api.transaction.message.MessageType;

public class RequestUtils {

    public static MessageType getRequestType(String url) throws Exception {
        // The type sits between "/type=" and "value=": "/type=abcvalue=42" gives type "abc" here
        // and value "42" in getRequestValue.
        final String type = url.substring(url.indexOf("/type=") + 6, url.indexOf("value="));
        for (MessageType requestType : MessageType.values()) {
            if (requestType.getId().equals(type)) {
                return requestType;
            }
        }
        throw new Exception("Unknown request url=" + url);
    }

    public static String getRequestValue(String url) {
        return url.substring(url.indexOf("value=") + 6);
    }

    public static NodeID getID(String url) {
        // The JSON between "/id=" and "message=" is decoded with a fresh Gson into a NodeID.
        String id = url.substring(url.indexOf("/id=") + "/id=".length(), url.indexOf("message="));
        Gson gson = new Gson();
        return gson.fromJson(id, NodeID.class);
    }

    public static IMessage getMessage(String url) {
        String message = url.substring(url.indexOf("message=") + "message=".length());
        Gson gson = new Gson();
        return gson.fromJson(message, IMessage.class);
    }

    public static MessageType getRequestType(List<String> lines) throws Exception {
        for (String line : lines) {
            if (line.startsWith("Content-Disposition:") && line.contains("name=")) {
                // Takes the text after name=" and drops the line's final character, the closing
                // quote, so name="abc" gives abc.
                final String type = line.substring(line.indexOf("name=\"") + 6, line.length() - 1);
                for (MessageType requestType : MessageType.values()) {
                    if (requestType.getId().equals(type)) {
                        return requestType;
                    }
                }
            }
        }
        throw new Exception("Unknown request");
    }

    public static String parseContent(List<String> lines, MessageType requestType) throws Exception {
        for (String line : lines) {
            if (line.startsWith(requestType.toString())) {
                // Skips the type name and one separator character: with type text T, "T:payload"
                // gives "payload".
                return line.substring(line.indexOf(requestType.toString()) + requestType.toString().length() + 1);
            }
        }
        throw new Exception("Can not parse content");
    }
}
