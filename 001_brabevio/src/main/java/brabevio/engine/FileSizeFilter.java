/*
 * Upload filter link that counts a part's bytes as they arrive and marks the part filtered once
 * the running total passes limitSize. setFileChannel hands the part to the wrapped channel, then
 * resets the count, and a limit of 0 turns counting off. Once the limit is crossed, later buffers
 * go nowhere, or a JKException is thrown when the action is Error.
 */
package brabevio.engine;

import brabevio.JKException;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class FileSizeFilter implements FilteredChannel{

	private FilterAction action;
	
	private FilteredChannel filter;
	
	private FilterActionStatus status;
	
	private long limitSize;
	
	private String filename;
	
	private MultipartItem current;
	
	private long currentSize;
	
	FileSizeFilter(long limitSize, FilterAction action, FilteredChannel filter) {
		this.limitSize = limitSize;
		this.action = action;
		this.status = FilterActionStatus.NoAction;
		this.filter = filter;
		this.currentSize = 0L;
	}
	
	public long getCurrentSize()
	{
		return this.currentSize;
	}
	
	public void setCurrentSize(long size)
	{
		this.currentSize = size;
	}
	
	@Override
	public void setFileChannel(FileChannel channel, MultipartItem item) {
		this.filter.setFileChannel(channel, item);
		
		this.current = item;
		this.filename = this.current.getFilename();
		this.status = 0 == this.limitSize ? FilterActionStatus.NoAction : FilterActionStatus.Checking;
		
		this.currentSize = 0;
	}

	@Override
	public long getFileSize() {

		if(FilterActionStatus.Filtered == this.status){return 0;}
		
		return this.filter.getFileSize();
	}

	@Override
	public void writeToDiskAfterChecking(ByteBuffer source) {
		
		if(this.status == FilterActionStatus.Checking){
			
			int remaining = source.remaining();
			
			this.currentSize += remaining;
			
			// The test is strictly greater than: with a limit of 100, buffers of 60 and 40 pass,
			// and one more byte trips it; the buffer that crosses the limit is itself not written.
			this.status = this.limitSize < this.currentSize ? FilterActionStatus.Filtered : FilterActionStatus.Checking;
		}
		
		if(this.status == FilterActionStatus.Filtered){
			
			this.current.setFiltered(true);
			
			if(this.action == FilterAction.Error)
			{
				throw new JKException(String.format("[JK] The size of the file[%s] exceeds the limit(>%s) condition."
						, this.filename, this.limitSize));
			}
		}
		else
		{
			this.filter.writeToDiskAfterChecking(source);
		}
	}
}
