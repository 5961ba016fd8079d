/*
 * Gathers the parsed parts of a multipart request into two ordered lists, one of form fields and
 * one of uploaded files, and also indexes each list by field name. addItem routes each item by its
 * reported type into one list and one name group. The getters read from those lists and groups.
 * Groups keep parts that share a name, so repeated fields or multi-file inputs stay together in
 * arrival order. deleteTempFiles and clear are separate steps: deleting temporary files needs the
 * file list, so it has to run before clear empties it.
 */
package brabevio.engine;

import brabevio.JKException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

/**
 * The list and the map of each kind hold the same item objects, added together by addItem and
 * emptied together by clear.
 */
public class MultipartCollection {
	private ArrayList<FormItem> formItems;
	private ArrayList<FileItem> fileItems;
	private HashMap<String, ArrayList<FormItem>> formGroups;
	private HashMap<String, ArrayList<FileItem>> fileGroups;

	public MultipartCollection() {
		formItems = new ArrayList<>();
		fileItems = new ArrayList<>();
		formGroups = new HashMap<>();
		fileGroups = new HashMap<>();
	}
	
	/**
	 * Drops only the references to the items; files on disk stay, so call deleteTempFiles first if
	 * they should go.
	 */
	public void clear() {
		formItems.clear();
		fileItems.clear();
		formGroups.clear();
		fileGroups.clear();
	}
	
	public void deleteTempFiles() {
		for(FileItem i : fileItems) {
			i.deleteTempFile();
		}
	}
	
	/**
	 * The reported item type decides the cast, so an item reporting Form must be a FormItem and
	 * one reporting File must be a FileItem. A null item, or any other type, throws JKException
	 * and changes nothing.
	 */
	public void addItem(FieldItem item) {
		if(null == item)
			throw new JKException("[JK] The item to register the collection object does not allow NULL.");
		
		String name = item.getFieldName();
		
		if(MultipartType.Form == item.getItemType()) {
			formItems.add((FormItem)item);
			// The first item for a name starts a new one-element group. Later items with the same
			// name are appended, so a field sent twice gives a group of two, in arrival order.
			if(false == formGroups.containsKey(name)) {
				formGroups.put(name, new ArrayList<FormItem>(Arrays.asList((FormItem)item)));
			} else {
				formGroups.get(name).add((FormItem)item);
			}
		} else if(MultipartType.File == item.getItemType()) {
			fileItems.add((FileItem)item);
			if(false == fileGroups.containsKey(name)) {
				fileGroups.put(name, new ArrayList<FileItem>(Arrays.asList((FileItem)item)));
			} else {
				fileGroups.get(name).add((FileItem)item);
			}
		} else {
			throw new JKException("[JK] This form element type is not supported.");
		}
	}
	
	public int getFormItemCount() {
		return formItems.size();
	}
	
	public int getFileItemCount() {
		return fileItems.size();
	}
	
	/**
	 * Returns the HashMap's live key view, not a copy, so its iteration order is not arrival
	 * order.
	 */
	public Set<String> getFormGroupNames() {
		return formGroups.keySet();
	}
	
	public Set<String> getFileGroupNames() {
		return fileGroups.keySet();
	}
	
	public FormItem getFormItem(int index) {
		return formItems.get(index);
	}
	
	/**
	 * Gives the first item that arrived under the name, or null when no item has that name.
	 */
	public FormItem getFormItem(String name) {
		if(true == formGroups.containsKey(name)) {
			return formGroups.get(name).get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Returns a new list holding the group's items, so changing it leaves the collection alone; an
	 * unknown name gives an empty list, not null.
	 */
	public ArrayList<FormItem> getFormItems(String name) {
		ArrayList<FormItem> items = new ArrayList<FormItem>();
		if(true == formGroups.containsKey(name)) {
			ArrayList<FormItem> list = formGroups.get(name);
			for(FormItem i : list) {
				items.add(i);
			}
		}
		return items;
	}
	
	public ArrayList<FormItem> getFormItems() {
		ArrayList<FormItem> items = new ArrayList<FormItem>();
		for(FormItem i : formItems) {
			items.add(i);
		}
		return items;
	}
	
	public FileItem getFileItem(int index) {
		return fileItems.get(index);
	}
	
	public FileItem getFileItem(String name) {
		if(true == fileGroups.containsKey(name)) {
			return fileGroups.get(name).get(0);
		} else {
			return null;
		}
	}
	
	public ArrayList<FileItem> getFileItems(String name) {
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		if(true == fileGroups.containsKey(name)) {
			ArrayList<FileItem> list = fileGroups.get(name);
			for(FileItem i : list) {
				items.add(i);
			}
		}
		return items;
	}
	
	public ArrayList<FileItem> getFileItems() {
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		for(FileItem i : fileItems) {
			items.add(i);
		}
		return items;
	}
}
