/*
 * Runs as a background thread that wakes once a minute and deletes stale upload temporary files
 * from the configured temp repository. run reads the age limit and the directory from Environment
 * once and builds the inner filter. It then loops through sleep, listing matching files and
 * deleting each one. The volatile flag is shared by run and stopCleaner, so a stop takes effect
 * after the current sleep or between deletions. An interrupt during sleep also ends the loop.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.NJIoUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 임시 디렉토리를 지정된 시간 간격으로 검사하여 오래된 임시 파일을 삭제하는 작업을 하는 클래스입니다.
 */
public class ExtensionCleaner extends Thread {

	/**
	 * Pause between sweeps: 1000 * 60 = 60,000 ms, which is one minute.
	 */
	private final static long	WAKEUP_PERIOD_TIME	= 1000 * 60 ;
	/**
	 * Age limit in hours, used when the configured value is zero or negative.
	 */
	private final static long	DEFAULT_TIME_AGO	= 24 ; 

	private Environment				environment;
	private volatile boolean					flag;
	
	/**
	 * ExtensionCleaner의 객체를 생성합니다.
	 * 
	 * @param environment 환경설정값
	 */
	public ExtensionCleaner(Environment environment) {
		this.environment	= environment;
		// Set before start, so a stopCleaner call made before run begins is not lost.
		this.flag				= true;
	}
	
	/**
	 * ExtensionCleaner를 중지시킵니다.
	 */
	public void stopCleaner() {
		flag = false;
	}

	@Override
  public void run() {
		
		DEXTUploadJTempFileFilter	ff				= null;
		long											timeAgo			= 0;
		String										tempRepository			= null;		
		File											tempDir			= null;
		File[]										targets			= null;
		
		
		// Settings.
		timeAgo = this.environment.getTimeAgo();
		if( 0 >= timeAgo ) timeAgo = DEFAULT_TIME_AGO; 
			
		// Temp Repository dir.
		tempRepository = this.environment.getTempRepository();
		// The path is read once, so a later change to the configured temp path does not reach a
		// cleaner that is already running.
		tempDir = new File(tempRepository);
		
		// File Filter.
		ff = new DEXTUploadJTempFileFilter(timeAgo);
		
		// Cleaning.
		while( flag ) {
		
			    try {
				    // The thread sleeps before its first sweep, so nothing is deleted during the
				    // first minute after start.
				    if( flag ) ExtensionCleaner.sleep(WAKEUP_PERIOD_TIME);
				    else break;

				    // 1. 디렉토리가 없으면 무시하고 넘어감.
				    if( ! tempDir.exists() ) continue;
				    
				    try {
				      // listFiles returns null when the path is not a readable directory, and the
				      // null check below covers that case; any exception skips only this round.
				      targets = tempDir.listFiles(ff);
				    } catch( Exception ignored ) {	    	
				      continue;
				    }
				    
				    // 2. cleaning
				    if( flag ) if( null != targets && 0 != targets.length ) for( File target : targets ) {
					    // Checking the flag for each file lets stopCleaner end a long sweep early.
					    if( ! flag ) break;
	    		    NJIoUtil.tryToDeleteFile(target);
				    }				    
			    } catch( InterruptedException ie ) {
				    // Interrupting the thread while it sleeps is the other way to stop it.
				    flag = false;
				    break;
			    }			    
		} // while		

    try {
    	System.out.println("[DEXTNJ: ExtensionCleaner.run] The ExtensionCleaner instance was interrupted.");
    } catch( IllegalStateException ise ) { }    
	} // run()
	
	// internal filter class
	class DEXTUploadJTempFileFilter implements FileFilter {
		
		private Pattern	tempPattern;
		private Pattern	metaPattern;
		private long		milisecAgo;

		public DEXTUploadJTempFileFilter(long timeAgo) {
			// Converts hours to milliseconds: 24 gives 24 * 60 * 60 * 1000 = 86,400,000.
			milisecAgo		= timeAgo * 60 * 60 * 1000;
			
			// Escaping the dots makes the name start with DEXT and end with a literal .DXT; the
			// meta pattern accepts names that end with .DXT.EXTENSION instead.
			String strTempPattern	= String.format("^%1$s.*%2$s$", "DEXT", ".DXT".replace(".", "\\."));
			String strMetaPattern	= String.format("^%1$s.*%2$s%3$s$", "DEXT", ".DXT".replace(".", "\\."), ".EXTENSION".replace(".", "\\."));
			tempPattern				= Pattern.compile(strTempPattern);
			metaPattern				= Pattern.compile(strMetaPattern);
		}
		
		@Override
    public boolean accept(File pathname) {
			if( null == pathname )										return false;
			if( pathname.isDirectory() )							return false;
			
			Date now = new Date();			
			long limit = now.getTime() - milisecAgo;			

			// A file modified after the cutoff is still young and is kept; a file modified exactly
			// at the cutoff qualifies for deletion.
			if( pathname.lastModified() > limit )			return false;						
			if( false == tempPattern.matcher(pathname.getName()).find() && 
					false == metaPattern.matcher(pathname.getName()).find() )		return false;			
			
			return true;
    }
	}
}
