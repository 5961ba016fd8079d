/*
 * Holds the progress record of one file upload: the client's file name, size and modification
 * value, the remote and local paths, and how many bytes are stored locally. It saves this record
 * to a small UTF-8 XML status file and loads it back. serialize writes toXmlString to
 * statusFilePath, and deserialize reads the same element names back into a new instance, so the
 * two must change together when a field is added. isDone and toResponseString both work from the
 * stored byte count.
 */
package brabevio.support.common;

import brabevio.JKException;
import brabevio.JKIoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class for the information of upload file.<br>
 * If you want to use this solution as a library, maybe this class can help you.<br>
 */
public class ExtensionStatus {
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// FIELD
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private ExtensionActionType actionType;
    private String remotePath;
    private String filename;
    private long fileSize;
    private String key;
    private String modified;
    /**
     * Path of the XML status file itself. serialize needs it to be set, and deserialize fills it
     * from its argument.
     */
    private String statusFilePath;
    private String localFilePath;
    /**
     * Bytes already written locally; isDone compares it with fileSize, and toResponseString
     * reports it as size.
     */
    private long localFileSize;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// CONSTRUCTOR
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * The constructor
     */
    public ExtensionStatus() {
        // Every field starts empty: action NotExtension, null for text and 0 for sizes. These are
        // also the values deserialize leaves in place for any element missing from the file.
        this.setActionType(ExtensionActionType.NotExtension);
        this.setKey(null);
        this.setRemotePath(null);
        this.setFilename(null);
        this.setFileSize(0L);
        this.setModified(null);
        this.setStatusFilePath(null);
        this.setLocalFilePath(null);
        this.setLocalFileSize(0L);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// METHOD
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * The serialization method
     * @param status The status instance
     */
    public static void serialize(ExtensionStatus status) {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;
        try {
            // Opening the stream truncates any earlier content, so each call replaces the whole
            // status instead of appending to it.
            fos = new FileOutputStream(status.getStatusFilePath());
            osw = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osw);
            bw.write(status.toXmlString());
        } catch (FileNotFoundException | UnsupportedEncodingException ex) {
            throw new JKException(ex);
        } catch (IOException ex) {
            throw new JKException(ex);
        } finally {
            // The writer chain is closed outermost first, so BufferedWriter flushes its buffered
            // text through the UTF-8 encoder before the file stream closes; there is no separate
            // flush call.
            JKIoUtil.closeIO(bw, osw, fos);
        }
    }

    /**
     * Gets the <![CDATA[]]> string from the element for XML. If there aren't the CDATA, It returns the value of original element.
     * @param element The element instance
     * @return The CDATA string or original string of element
     */
    private static String getCDATA(Element element) {
        // Takes the first child when it is character data, which covers both a CDATA section and
        // plain text. An empty element has no child and falls to getNodeValue, which is null for
        // an element, so the field becomes null.
        Node child = element.getFirstChild();
        if (null != child && child instanceof CharacterData) {
            return ((CharacterData) child).getData();
        }
        return element.getNodeValue();
    }

    /**
     * The deserialization method
     * @param chunkedPath The status file path
     * @return The ExtensionStatus instance
     * @throws FileNotFoundException File not found exception
     */
    public static ExtensionStatus deserialize(String chunkedPath) throws FileNotFoundException {
        ExtensionStatus status = new ExtensionStatus();
        status.setStatusFilePath(chunkedPath);
        File file = new File(chunkedPath);
        // Checked up front so a missing file gives the declared FileNotFoundException instead of
        // being wrapped in JKException.
        if (!file.exists()) {
            throw new FileNotFoundException(String.format("[JK] The status file[%1$s] does not exist.", chunkedPath));
        }
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // The status file never carries a DTD; refuse one to block external entities
            docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // Entity references are left unexpanded, alongside the DOCTYPE refusal above.
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(file);
            // normalize merges adjacent text nodes, so getCDATA sees one text child instead of
            // fragments.
            doc.getDocumentElement().normalize();
            // Only the first element of each name is read. The key and action type are not stored
            // in the file and stay at their constructor values.
            NodeList nodes = doc.getElementsByTagName("file-name");
            if (0 < nodes.getLength()) {
                status.setFilename(ExtensionStatus.getCDATA((Element) nodes.item(0)));
            }
            nodes = doc.getElementsByTagName("file-size");
            if (0 < nodes.getLength()) {
                String strSize = ExtensionStatus.getCDATA((Element) nodes.item(0));
                // A non-numeric size makes Long.parseLong throw, and the catch below wraps that
                // and any parser error in JKException.
                status.setFileSize(Long.parseLong(strSize));
            }
            nodes = doc.getElementsByTagName("file-modified");
            if (0 < nodes.getLength()) {
                status.setModified(ExtensionStatus.getCDATA((Element) nodes.item(0)));
            }
            nodes = doc.getElementsByTagName("remote-file-path");
            if (0 < nodes.getLength()) {
                status.setRemotePath(ExtensionStatus.getCDATA((Element) nodes.item(0)));
            }
            nodes = doc.getElementsByTagName("local-file-path");
            if (0 < nodes.getLength()) {
                status.setLocalFilePath(ExtensionStatus.getCDATA((Element) nodes.item(0)));
            }
            nodes = doc.getElementsByTagName("local-file-size");
            if (0 < nodes.getLength()) {
                String strSize = ExtensionStatus.getCDATA((Element) nodes.item(0));
                status.setLocalFileSize(Long.parseLong(strSize));
            }
            return status;
        } catch (Exception ex) {
            throw new JKException(ex);
        }
    }

    /**
     * Is the file uploading done?
     * @return transfer is done or not.
     */
    public boolean isDone() {
        // Equal sizes mean done. For example, fileSize 1000 with localFileSize 400 gives false,
        // and a fresh instance with both at 0 already gives true.
        if (this.getFileSize() == this.getLocalFileSize()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Converts the property to response format string.
     * @return The string which is responded to the client.
     */
    public String toResponseString() {
        // For key "abc" and 400 stored bytes this yields "key=abc;size=400"; a null key prints as
        // "null".
        return String.format("key=%1$s;size=%2$d", this.getKey(), this.getLocalFileSize());
    }

    /**
     * Converts the property to XML format string.
     * @return The XML format of string
     */
    public String toXmlString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<BrabeVio-file>");
        // Each value is wrapped in CDATA, so names with < or & need no escaping. A null string
        // field is written as the text null and reads back as that text, not as null.
        sb.append(String.format("<file-name><![CDATA[%1$s]]></file-name>", this.getFilename()));
        sb.append(String.format("<file-size><![CDATA[%1$d]]></file-size>", this.getFileSize()));
        sb.append(String.format("<file-modified><![CDATA[%1$s]]></file-modified>", this.getModified()));
        sb.append(String.format("<remote-file-path><![CDATA[%1$s]]></remote-file-path>", this.getRemotePath()));
        sb.append(String.format("<local-file-path><![CDATA[%1$s]]></local-file-path>", this.getLocalFilePath()));
        sb.append(String.format("<local-file-size><![CDATA[%1$d]]></local-file-size>", this.getLocalFileSize()));
        sb.append("</BrabeVio-file>");
        return sb.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return this.toXmlString();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /// GETTER/SETTER
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public ExtensionActionType getActionType() {
        return actionType;
    }

    public void setActionType(ExtensionActionType actionType) {
        this.actionType = actionType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getStatusFilePath() {
        return statusFilePath;
    }

    public void setStatusFilePath(String statusFilePath) {
        this.statusFilePath = statusFilePath;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String localFilePath) {
        this.localFilePath = localFilePath;
    }

    public long getLocalFileSize() {
        return localFileSize;
    }

    public void setLocalFileSize(long localFileSize) {
        this.localFileSize = localFileSize;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }
}
