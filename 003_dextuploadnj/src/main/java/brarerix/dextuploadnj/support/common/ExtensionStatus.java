/*
 * Holds the state of one resumable upload between requests and keeps it in a small XML status
 * file. For each Preparing or Attaching request, the filter creates or restores an instance and
 * fills in the temporary file path and the received size. It calls serialize before replying, and
 * on the next request it calls deserialize with the status file path decoded from the key.
 * toXmlString and deserialize must use the same six element names. actionType, key and
 * statusFilePath are not written to the XML, so the caller restores them after deserialize.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.NJIoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 확장 업로드 중인 파일의 상태 정보입니다. 상태 파일(*.DXT.EXTENSION)에 XML 로 기록되어 요청 사이에 유지됩니다.
 */
public class ExtensionStatus {
	private ExtensionActionType actionType;
	private String remotePath;
	private String filename;
	/**
	 * The total size the client announced on its size= line; isDone compares it with
	 * localFileSize.
	 */
	private long fileSize;
	/**
	 * The encoded status file path that is sent to the client and returned to resume; it is never
	 * stored in the XML.
	 */
	private String key;
	private String modified;
	private String statusFilePath;
	private String localFilePath;
	/**
	 * The bytes held in the temporary file; the filter re-reads this from disk when it restores a
	 * status.
	 */
	private long localFileSize;

	/**
	 * ExtensionStatus 객체를 생성합니다.
	 */
	public ExtensionStatus() {
		// A fresh status is NotExtension, with null strings and zero sizes; deserialize keeps
		// these defaults for any element the file lacks.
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

	/**
	 * 상태 정보를 상태 파일에 기록합니다.
	 * 
	 * @param status 기록할 상태 정보
	 */
	public static void serialize(ExtensionStatus status) {
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		BufferedWriter bw = null;
		try {
			// Opening the stream truncates an existing status file, so each call replaces the
			// stored state entirely; statusFilePath must already be set.
			fos = new FileOutputStream(status.getStatusFilePath());
			osw = new OutputStreamWriter(fos, "UTF-8");
			bw = new BufferedWriter(osw);
			bw.write(status.toXmlString());
		} catch (IOException ex) {
			throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: ExtensionStatus.serialize]", ex);
		} finally {
			// Nothing flushes bw before this point, so the XML reaches the file only when bw is
			// closed here.
			NJIoUtil.closeIO(bw, osw, fos);
		}
	}

	/**
	 * Gets the CDATA string of the element, or the element's own value when it has none.
	 */
	private static String getCDATA(Element element) {
		// toXmlString wraps each value in CDATA, so the first child is a CDATASection. An empty
		// element has no child, and an Element's node value is null, so that field becomes null.
		Node child = element.getFirstChild();
		if (null != child && child instanceof CharacterData) {
			return ((CharacterData) child).getData();
		}
		return element.getNodeValue();
	}

	/**
	 * 상태 파일로부터 상태 정보를 읽습니다.
	 * 
	 * @param chunkedPath 상태 파일 경로
	 * @return 상태 정보
	 * @throws FileNotFoundException 상태 파일이 없는 경우
	 */
	public static ExtensionStatus deserialize(String chunkedPath) throws FileNotFoundException {
		ExtensionStatus status = new ExtensionStatus();
		// The path comes from the argument because the XML does not record it.
		status.setStatusFilePath(chunkedPath);
		File file = new File(chunkedPath);
		// This is checked before parsing so that a missing file raises FileNotFoundException,
		// which updateExtensionStatus treats as having no stored status.
		if (!file.exists()) {
			throw new FileNotFoundException(String.format("[DEXTNJ: ExtensionStatus.deserialize] The status file[%1$s] does not exist.", chunkedPath));
		}
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// The status file never carries a DTD; refuse one to block external entities
			docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(file);
			doc.getDocumentElement().normalize();
			NodeList nodes = doc.getElementsByTagName("file-name");
			if (0 < nodes.getLength()) {
				status.setFilename(ExtensionStatus.getCDATA((Element) nodes.item(0)));
			}
			nodes = doc.getElementsByTagName("file-size");
			if (0 < nodes.getLength()) {
				status.setFileSize(Long.parseLong(ExtensionStatus.getCDATA((Element) nodes.item(0))));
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
				status.setLocalFileSize(Long.parseLong(ExtensionStatus.getCDATA((Element) nodes.item(0))));
			}
			return status;
		} catch (Exception ex) {
			// Any parse or number failure, including a rejected DTD, becomes the unchecked upload
			// failure rather than FileNotFoundException.
			throw new DEXTUploadNJExtensionUploadFailedException("[DEXTNJ: ExtensionStatus.deserialize]", ex);
		}
	}

	/**
	 * 파일 전송이 끝났는지를 반환합니다.
	 * 
	 * @return 받은 크기가 파일 크기와 같으면 true
	 */
	public boolean isDone() {
		// The sizes must be exactly equal: a fileSize of 1000 with 600 bytes received is not done,
		// while 1000 with 1000 is.
		return this.getFileSize() == this.getLocalFileSize();
	}

	/**
	 * 클라이언트에 응답할 문자열을 반환합니다.
	 * 
	 * @return "key=...;size=N" 형식의 문자열
	 */
	public String toResponseString() {
		// For example, key abc with 600 bytes stored gives key=abc;size=600, which tells the
		// client the offset to resume from.
		return String.format("key=%1$s;size=%2$d", this.getKey(), this.getLocalFileSize());
	}

	/**
	 * 상태 정보를 XML 문자열로 반환합니다.
	 * 
	 * @return XML 문자열
	 */
	public String toXmlString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<DEXTUploadNJ-file>");
		// A null string is written as the text null, and deserialize then reads back the string
		// "null", not a null reference.
		sb.append(String.format("<file-name><![CDATA[%1$s]]></file-name>", this.getFilename()));
		sb.append(String.format("<file-size><![CDATA[%1$d]]></file-size>", this.getFileSize()));
		sb.append(String.format("<file-modified><![CDATA[%1$s]]></file-modified>", this.getModified()));
		sb.append(String.format("<remote-file-path><![CDATA[%1$s]]></remote-file-path>", this.getRemotePath()));
		sb.append(String.format("<local-file-path><![CDATA[%1$s]]></local-file-path>", this.getLocalFilePath()));
		sb.append(String.format("<local-file-size><![CDATA[%1$d]]></local-file-size>", this.getLocalFileSize()));
		sb.append("</DEXTUploadNJ-file>");
		return sb.toString();
	}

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
