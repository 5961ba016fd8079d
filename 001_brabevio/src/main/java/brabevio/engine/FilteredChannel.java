/*
 * Chain link for upload parts: bind a part, report its size, write checked buffers.
 */
package brabevio.engine;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

interface FilteredChannel {

	void setFileChannel(FileChannel channel, MultipartItem item);
	
	public long getFileSize();
	
	public void writeToDiskAfterChecking(ByteBuffer source);
}
