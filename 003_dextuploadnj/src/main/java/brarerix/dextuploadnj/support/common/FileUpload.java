/*
 * Gives servlet code the form fields and uploaded files of a multipart request. prepare fills a
 * MultipartCollection, either by reusing a collection and Environment stored as request attributes
 * or by running MultipartFormDataParser over the request itself; the item getters and saveAll read
 * that collection, so they need prepare first. close deletes the collection's temporary files when
 * removingWhenClosing is on, which the constructor sets. flush may only run before parsing
 * completes.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.BulkSaveOption;
import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FileSaveOption;
import brarerix.dextuploadnj.FormItem;
import brarerix.dextuploadnj.MultipartCollection;
import brarerix.dextuploadnj.MultipartFileItem;
import brarerix.dextuploadnj.MultipartFormItem;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.parser.MultipartFormDataParser;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class FileUpload implements Closeable {
	private Environment environment;
	private MultipartCollection collection;
	private HttpServletRequest request;
	/**
	 * Set once prepare finishes; it blocks a second prepare and any flush after it.
	 */
	private boolean completeParsing;
	private boolean removingWhenClosing;
	private BulkSaveOption defaultOption;
	
	
	public FileUpload(HttpServletRequest request) {
		this(request, new Environment());
	}
	public FileUpload(HttpServletRequest request, Environment environment) {
		if (null == environment)
			throw new DEXTUploadNJException("[DEXTNJ: FileUpload.<init>] Environment object does not allow NULL.");
		setEnvironment(environment);
		this.request = request;
		completeParsing = false;
        collection = new MultipartCollection();
        // Temporary files are removed on close unless a caller turns this off.
        setRemovingWhenClosing(true);
        defaultOption = new BulkSaveOption();
	}
	
	public Environment getEnvironment() {
		return environment;
	}
	public void setEnvironment(Environment environment) {
		this.environment = environment;
	}
	public boolean isRemovingWhenClosing() {
		return removingWhenClosing;
	}
	public void setRemovingWhenClosing(boolean removingWhenClosing) {
		this.removingWhenClosing = removingWhenClosing;
	}
	/**
	 * Being Closeable, the object can sit in try-with-resources so the temporary files go even
	 * when request handling throws.
	 */
	public void close() {
		if (true == this.isRemovingWhenClosing())
			collection.deleteTempFiles();
	}
	public void flush() {
		if (false == completeParsing) {
			MultipartFormDataParser ps = null;
			// A separate parser is built for the flush and closed in finally; completeParsing
			// stays false afterwards.
			try {
				ps = new MultipartFormDataParser(environment, request);
				ps.flush();
			} finally {
				if (ps != null) ps.close();
			}
		} else {
			throw new DEXTUploadNJException("[DEXTNJ: FileUpload.flush] Flush method cannot be called after request data paring analysis completed.");
		}
	}
	public void prepare() {
		if (true == completeParsing) 
			throw new DEXTUploadNJException("[DEXTNJ: FileUpload.prepare] Every request data has been already parsed.");
		else {
			// A filter that already parsed the request leaves its result here; reusing it means
			// the body is not read a second time.
			MultipartCollection multiparts = (MultipartCollection)request.getAttribute("DEXTUploadNJExtensionFileUploadResult");
			if (multiparts == null) {
				parseData(environment, collection, request, environment.getCharEncoding());
			} else {
				// The Environment stored with that result replaces the one given to the
				// constructor, and the collection made there is dropped.
				environment = (Environment)request.getAttribute("DEXTUploadNJExtensionFileEnvironment");
				collection = multiparts;
			}
			completeParsing = true;
		}
	}
	private void parseData(Environment env, MultipartCollection collection, HttpServletRequest request, String charsetName) {
		FileItem file = null;
		MultipartItem item = null;
    	MultipartFormDataParser parser = null;
    	try {
    		// A null charset leaves the choice to the parser's two-argument constructor.
    		if (null == charsetName) {
    			parser = new MultipartFormDataParser(env, request);
    		} else {
    			parser = new MultipartFormDataParser(env, request, charsetName);
    		}
            while ((item = parser.parseNextItem()) != null) {
                // Parts with no field name are skipped and stored nowhere.
                if (item.getFieldName() == null)
                    continue;
                switch (item.getItemType()) {
                    case Form:
                        collection.addItem(new MultipartFormItem(item));
                        break;
                    case File:
                        file =  new MultipartFileItem(env, item); 
                        // In compact mode an ineligible file's temporary copy is deleted at once
                        // and the item is not kept, so counts and getters never see it.
                        if (env.isCompact() && !file.isEligibleFile()) {
                        	file.deleteTempFile();
                        } else {
                        	collection.addItem(file);
                        }
                        break;
                }
            }
    	} finally {
    		if (parser != null) parser.close();
    	}
	}
	public MultipartCollection getMultipartCollection() {
		return collection;
	}
	
	public int getFormItemCount() {
		return collection.getFormItemCount();
	}
	public int getFileItemCount() {
		return collection.getFileItemCount();
	}
	public Iterator<String> getFormItemNames() {
		return collection.getFormGroupNames().iterator();
	}
	public Iterator<String> getFileItemNames() {
		return collection.getFileGroupNames().iterator();
	}
	public FormItem getFormItem(int index) {
		return collection.getFormItem(index);
	}
	public FormItem getFormItem(String name) {
		return collection.getFormItem(name);
	}	
	public String getFormItemValue(int index) {
		FormItem item = collection.getFormItem(index);
		if (item == null)
			return null;
		else
			return item.getValue();
	}	
	public String getFormItemValue(String name) {
		FormItem item = collection.getFormItem(name);
		if (item == null)
			return null;
		else
			return item.getValue();
	}	
	public List<FormItem> getFormItems(String name) {
		return collection.getFormItems(name);
	}
	public List<FormItem> getFormItems() {
		return collection.getFormItems();
	}
	public FileItem getFileItem(int index) {
		return collection.getFileItem(index);
	}	
	public FileItem getFileItem(String name) {
		return collection.getFileItem(name);
	}	
	public FileItem getFileItem() {
		// Shorthand for the first file item, index 0.
		return collection.getFileItem(0);
	}
	public List<FileItem> getFileItems(String name) {
		return collection.getFileItems(name);
	}
	public List<FileItem> getFileItems() {
		return collection.getFileItems();
	}
	
	
	public void saveAll(String targetDirectoryPath, boolean overwrite, boolean copy) throws IOException {
		// Each overload starts from a clone of defaultOption and sets only the values it receives,
		// leaving the rest at their defaults.
		BulkSaveOption option = (BulkSaveOption)defaultOption.clone();
		option.setTargetDirectoryPath(targetDirectoryPath);
		option.setOverwrite(overwrite);
		option.setCopy(copy);
		saveAll(option);
	}
	public void saveAll(String targetDirectoryPath, boolean overwrite) {
		BulkSaveOption option = (BulkSaveOption)defaultOption.clone();
		option.setTargetDirectoryPath(targetDirectoryPath);
		option.setOverwrite(overwrite);
		saveAll(option);
	}
	public void saveAll(String targetDirectoryPath) {	
		BulkSaveOption option = (BulkSaveOption)defaultOption.clone();
		option.setTargetDirectoryPath(targetDirectoryPath);
		saveAll(option);
	}
	
	public void saveAll(boolean overwrite, boolean copy) {
		BulkSaveOption option = (BulkSaveOption)defaultOption.clone();
		option.setOverwrite(overwrite);
		option.setCopy(copy);
		saveAll(option);
	}
	public void saveAll(boolean overwrite) {
		BulkSaveOption option = (BulkSaveOption)defaultOption.clone();
		option.setOverwrite(overwrite);
		saveAll(option);
	}
	public void saveAll() {	
		// The cast picks the BulkSaveOption overload, whose null branch falls back to
		// defaultOption.
		saveAll((BulkSaveOption)null);
	}
	public void saveAll(BulkSaveOption option) {
		if (null == option)
			option = defaultOption;
		// One FileSaveOption, built from the bulk option's directory, overwrite, copy and NFC
		// flags, is shared by every file saved in the loop.
		FileSaveOption fileOption = new FileSaveOption(option.getTargetDirectoryPath(), null, option.isOverwrite(), option.isCopy(), option.isNfc());
		// Files are saved in the order getFileItems returns them; an exception from one save stops
		// the rest.
		for (FileItem item : getFileItems()) {
			// 저장 가능한 파일만 저장한다.
			if (item.isEligibleFile())
				item.save(fileOption);
		}
	}
	
}
