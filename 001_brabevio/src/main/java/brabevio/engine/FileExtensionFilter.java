/*
 * One link in a chain of upload filters. Each part is first handed to the wrapped FilteredChannel,
 * then the extension of its filename is checked against a list of permitted patterns. A part that
 * fails is marked filtered and reports size zero. Depending on the FilterAction, its bytes are
 * then refused with a JKException or silently dropped. setFileChannel must run for each part
 * before any write, because it resets the status that the write and size calls read.
 */
package brabevio.engine;

import brabevio.JKException;
import brabevio.JKIoUtil;
import brabevio.JKStringUtil;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class FileExtensionFilter implements FilteredChannel{

	private String[] extensions;
	
	private FilterAction action;
	
	private FilteredChannel filter;
	
	private FilterActionStatus status;
	
	private String filename;
	
	FileExtensionFilter(String[] extensions, FilterAction action, FilteredChannel filter){

		this.extensions = extensions;
		this.action = action;
		this.status = FilterActionStatus.NoAction;
		this.filter = filter;
	}
	
	@SuppressWarnings("unused")
	private boolean __availableExtension(String[] permitted, String source){
		
		if(null == permitted || 0 == permitted.length) {return true;}
		if(true == source.isEmpty()) {return false;}
		
		for(String next : permitted)
		{
			if(next.equalsIgnoreCase(source)) {return true;}
		}
		
		return false;
	} 
	
	/**
	 * A null or empty list permits everything and a blank extension is refused; otherwise the
	 * first pattern that matches through JKStringUtil's wildcard comparison admits the part.
	 */
	private boolean availableExtension(String[] permitted, String source){
		
		if(null == permitted || 0 == permitted.length) {return true;}
		if(true == JKStringUtil.isNullOrWhiteSpace(source)) {return false;}
		
		for(String next : permitted)
		{
			if(true == JKStringUtil.equalsStringsWithWildcard(next, source, true)) {return true;}
		}
		
		return false;
	}
	
	public void setFileChannel(FileChannel channel, MultipartItem item)
	{
		this.filter.setFileChannel(channel, item);
		
		this.filename = item.getFilename();
		
		// A part without a filename is never filtered here.
		if(JKStringUtil.isNullOrEmpty(this.filename)){
			
			this.status = FilterActionStatus.NoAction;
			
			return;
		}

		String extension = JKIoUtil.getFileExtensionNameWithoutDot(this.filename);
		
		if(true == availableExtension(this.extensions, extension))
		{
			this.status = FilterActionStatus.NoAction;
		}
		else
		{
			this.status = FilterActionStatus.Filtered;
			item.setFiltered(true);
		}
	}
	
	public long getFileSize() {
		
		if(FilterActionStatus.Filtered == this.status){return 0;}
		
		return this.filter.getFileSize();
	}
	
	public void writeToDiskAfterChecking(ByteBuffer source) {
		
		if(FilterActionStatus.Filtered == this.status)
		{
			switch(this.action)
			{
				case Error: throw new JKException(String.format("[JK] The extension name of the '%s' is not allowed.", this.filename));
				case Flushing:
				/* Do nothing */
				break;
				default: 
				/* Do nothing */
				break;
			}
		}
		else
		{
			this.filter.writeToDiskAfterChecking(source);
		}
	}
}
