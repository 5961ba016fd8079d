/*
 * Upload filter link that tests each part's filename against a chosen naming rule before any bytes
 * are written. setFileChannel hands the part to the wrapped channel, then sets the status that
 * getFileSize and writeToDiskAfterChecking read. A failing part is marked filtered and reports
 * size zero. Depending on the FilterAction, its bytes are then dropped or rejected with a
 * JKException.
 */
package brabevio.engine;

import brabevio.JKException;
import brabevio.JKStringUtil;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FilenameRuleFilter implements FilteredChannel {

	/**
	 * Characters a Windows name may not contain: < > : " / \ | ? *.
	 */
	private final static Pattern WIN_RULE_FORBIDDEN_CHARS = Pattern.compile("[\\<\\>\\:\\\"\\/\\\\\\|\\?\\*]+");
	/**
	 * A name may not end in dots or whitespace, so "report." and "report " both fail.
	 */
	private final static Pattern WIN_RULE_FORBIDDEN_POS = Pattern.compile("[\\.\\s]+$");
	/**
	 * Compared with the whole name in upper case, so "con" fails but "con.txt" passes.
	 */
	private final static String[] WIN_RULE_RESERVED = {"CON", "PRN", "AUX", "NUL", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"};
	
	/**
	 * Only the slash is forbidden under this rule.
	 */
	private final static Pattern ULNX_RULE_FORBIDDEN_CHARS = Pattern.compile("[\\/]+");
	
	private FilterAction action;
	
	private FilteredChannel filter;
	
	private FilterActionStatus status;
	
	private NamingRules rule;
	
	private String filename;
	
	FilenameRuleFilter(NamingRules rule, FilterAction action, FilteredChannel filter){
		
		this.rule = rule;
		this.filter = filter;
		this.action = action;
		this.status = FilterActionStatus.NoAction;
	}
	
	/**
	 * None accepts any name; RestrictedUnixNLinux applies the Windows character and trailing
	 * checks but not the reserved names.
	 */
	private boolean availableFilename(NamingRules rule, String filename)
	{
		Matcher matcher = null;
		
		switch(rule)
		{
			case None: return true;
			case Windows:
				matcher = WIN_RULE_FORBIDDEN_CHARS.matcher(filename);
				if(matcher.find()) {return false;}					
				
				matcher = WIN_RULE_FORBIDDEN_POS.matcher(filename);
				if(matcher.find()) {return false;}
				
				/* reserved device names */
				if(Arrays.asList(WIN_RULE_RESERVED).contains(filename.toUpperCase())){return false;}
				
				break;
				
			case UnixNLinux:
				matcher = ULNX_RULE_FORBIDDEN_CHARS.matcher(filename);
				if(matcher.find()) {return false;}
				
				break;
				
			case RestrictedUnixNLinux:
				matcher = WIN_RULE_FORBIDDEN_CHARS.matcher(filename);
				if(matcher.find()) {return false;}
				
				matcher = WIN_RULE_FORBIDDEN_POS.matcher(filename);
				if(matcher.find()) {return false;}
				
				break;
			default:
				/* does nothing */
				break;
		}
		
		return true;
	}
	
	public void setFileChannel(FileChannel channel, MultipartItem item)
	{	
		this.filter.setFileChannel(channel, item);
		
		this.filename = item.getFilename();
		
		// A part without a filename passes unfiltered.
		if(JKStringUtil.isNullOrEmpty(this.filename)){
			
			this.status = FilterActionStatus.NoAction;
			
			return;
		}
		
		if(true == availableFilename(this.rule, this.filename))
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
				case Error: throw new JKException(String.format("[JK] There is a file[%1$s] with an unallowable file name.", this.filename));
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
