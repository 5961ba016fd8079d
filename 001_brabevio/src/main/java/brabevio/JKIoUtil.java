package brabevio;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Locale;

import javax.imageio.stream.ImageInputStream;

public final class JKIoUtil {

	public static final int EOF = -1;

    /**
     * Closes in array order. Null entries are skipped, and close failures are swallowed so one
     * failure does not stop the rest. Callers pass the output side first.
     */
    public static void closeIO(Closeable[] closeables) {    	
    	for (Closeable c : closeables) {
    		if(null != c){
    			try {
    				c.close();
    			}catch (Exception ex){
    				
    			}
    		}    		
    		
    	}
    }
    
    public static void closeIO(Closeable closeable1, Closeable closeable2, Closeable closeable3) {    	
    	closeIO(new Closeable[] { closeable1, closeable2, closeable3 });
    }
    
    public static void closeIO(Closeable closeable1, Closeable closeable2) {    	
    	closeIO(new Closeable[] { closeable1, closeable2 });
    }
    
    public static void closeIO(Closeable closeable) {    	
    	closeIO(new Closeable[] { closeable });
    }
    
    public static void closeIO(ImageInputStream imageInputStream) {
    
	    if(null != imageInputStream){
	    	try {
	    		imageInputStream.close();
	    	}catch (Exception ex){
				
	    	}
	    }    	
    }
    
    /**
     * source가 winapi 형식과 unix 형식이 혼용된 문자열이어도 상관없이 마지막 파일이름의 확장자명을 반환하도록 하기 위해 마지막 winapi path 구분자와 unix path 구분자 를 기준으로 파일명을 자르지 않습니다.
     * @param source
     * @return
     * example :
     * - input1: "C:/path/To/File.txt" -> return ".txt"
     * - input2: "/path/To/File.txt" -> return ".txt"
     * - input3: "/path/To/File." -> return "."
     * - input4: "/path/To/File" -> return ""
     */
    public static String getFileExtensionName(String source){
    	
    	if(null == source){
    		return null;
    	}else if(true == source.isEmpty()){
    		return "";
    	}    	
    	// The last '.' is searched across the whole string, directories included, so
    	// "/dir.v2/File" yields ".v2/File". The two-argument overload cuts off the directory
    	// first.
    	int index = source.lastIndexOf(".");
    	if(0 > index){
    		return "";
    	}else if (source.length() == (index + 1)){
    		return ".";
    	}else {
    		return source.substring(index, source.length());
    	}    	
    }
    
    /**
     * 점('.')을 포함한 확장자명을 반환합니다.
     * @param source
     * @param separator
     * @return
     * example :
     * - input1: "C:\path\To\File.txt", '\' -> return ".txt"
     * - input2: "/path/To/File.txt", '\' -> return ".txt"
     * - input3: "/path/To/File.", '\' -> return "."
     * - input4: "/path/To/File", '\' -> return ""
     */
    public static String getFileExtensionName(String source, char separator){
    	 
    	String filename = getFilename(source, separator);    	
    	return getFileExtensionName(filename);    	
    }
    
    /**
     * source가 winapi 형식과 unix 형식이 혼용된 문자열이어도 상관없이 마지막 파일이름의 확장자명을 반환하도록 하기 위해 마지막 winapi path 구분자와 unix path 구분자 를 기준으로 파일명을 자르지 않습니다.
     * @param source
     * @return
     * example :
     * - input1: "C:/path/To/File.txt" -> return "txt"
     * - input2: "/path/To/File.txt" -> return "txt"
     * - input3: "/path/To/File." -> return ""
     * - input4: "/path/To/File" -> return ""
     */
    public static String getFileExtensionNameWithoutDot(String source){
   
    	if(null == source){
    		return null;
    	}else if(true == source.isEmpty()){
    		return "";
    	}    	
    	// Uses the same whole-string search, so "/dir.v2/File" yields "v2/File".
    	int index = source.lastIndexOf(".");
    	if(index < 0){
    		return "";
    	}else if (source.length() == (index + 1)){
    		return "";
    	}else {
    		return source.substring(index + 1, source.length());
    	}    	
    }
    
    /**
     * 확장자명만 반환합니다.
     * @param source
     * @param separator
     * @return
     * example :
     * - input1: "C:\path\To\File.txt", '\' -> return "txt"
     * - input2: "/path/To/File.txt", '\' -> return "txt"
     * - input3: "/path/To/File.", '\' -> return ""
     * - input4: "/path/To/File", '\' -> return ""
     */
    public static String getFileExtensionNameWithoutDot(String source, char separator){
    	
    	String filename = getFilename(source, separator);
    	return getFileExtensionNameWithoutDot(filename);    	
    }
    
    /**
     * 경로 구분자('\\', '/')를 '/'로 통일한 후 마지막 구분자 뒤의 파일명을 반환합니다.
     * @param source
     * @return 구분자로 끝나는 경우 빈 문자열
     * example :
     * - input1: "C:/path/To/File.txt" -> return "File.txt"
     * - input2: "C:\\path/To/File.txt" -> return "File.txt"
     * - input3: "/path/To/File.txt" -> return "File.txt"
     * - input4: "//path/To/File.txt" -> return "File.txt"
     * - input5: "\\\\path/To/File.txt" -> return "File.txt"
     * - input6: "/" -> return ""
     * - input7: "File.txt" -> return "File.txt"
     * - input8: "C:\\/" -> return ""
     * - input9: "C:\\first/second\\third/File.txt" -> return "File.txt"
     */
    public static String getFilename(String source){

    	if(null == source){
    		return null;
    	}else if(true == source.isEmpty()){
    		return "";
    	}
    	
    	// source가 windows 기반, unix 기반 경로 구분자가 혼용될 수 있기 때문에 path 구분자를 '/'로 통일시켜줍니다.
    	String converted = convertPathSeparator(source, '/');
    	
    	// Backslashes have already become '/', so "C:\\a\\b.txt" yields "b.txt".
    	return getFilename(converted, '/');    	
    }
    
    /**
     * 입력문자열에서 구분자(separator)가 여러개인 경우 마지막 separator의 index를 사용합니다.
     * @param source
     * @param separator
     * @return 구분자로 끝나는 경우 빈 문자열
     * example :
     * - input1: "C:/path/To/File.txt", '/' -> return "File.txt"
     * - input2: "C:\\path/To/File.txt", '/' -> return "File.txt"
     * - input3: "/path/To/File.txt", '/' -> return "File.txt"
     * - input4: "//path/To/File.txt", '/' -> return "File.txt"
     * - input5: "\\\\path/To/File.txt", '/' -> return "File.txt"
     * - input6: "/", '/' -> return ""
     * - input7: "File.txt", '/' -> return "File.txt"
     * - input8: "C:\\/", '/' -> return ""
     * - input9: "C:\\first/second\\third/File.txt", '/', -> return "File.txt"
     * 
     * - input10: "C:\\path\\To\\File.txt", '\\' -> return "File.txt"
     */
    public static String getFilename(String source, char separator){
   
    	if(null == source){				//null인 경우 처리불가
    		return null;
    	}else if(true == source.isEmpty()){		//empty인 경우 바로 리턴
    		return "";
    	}
    	
		// 가장 마지막 separator 의 index 한개만 취합니다.
		int index = source.lastIndexOf(separator);
    	
    	if(0 > index){							//separator가 없는 경우 전체 문자열 반환
    		return source;
		}else if ((index + 1) == source.length()){//입력 인자가 "C:\\path\\To\\" 처럼 구분자로 끝나는 경우 빈 문자열 반환
    		return "";    
		}else{
			return source.substring(index + 1, source.length());
    	}
    }
    
    /**
     * '.'이 여러개인 경우 마지막 '.'을 기준으로 잘라냅니다.
     * @param source 입력인자
     * @return if there is not filename extension, same as {@code source}
     * example :
     * - input1: "File.txt" -> return File
     * - input2: "Fl.e.txt" -> return Fl.e
     * - input3: "File" -> return File
     * - input4: "File." -> return File
     * - input5: "C:\\Path\\To\\File.txt" -> return C:\\Path\\To\\File
     * - input6: "C:/Path\\To/File.txt" -> return C:/Path\\To/File
     */
    public static String getFilenameWithoutExtension(String source){
    	
    	if(null == source){
    		return null;
    	}else if(true == source.isEmpty()){
    		return "";
    	}
    	
    	// 가장 마지막 '.'의 index
    	int index = source.lastIndexOf(".");
    	
    	// Searches the whole string, so "dir.v2/File" yields "dir". The two-argument overload
    	// strips the directory first.
    	if(0 > index){							//'.'이 없는 경우 그대로 반환
    		return source;
		}else if(0 == index){						//'.'이 첫번째 글자인 경우 ".filename" 이기 때문에 filename이 없는 것으로 간주하여 빈 문자열 반환
			return "";
    	}else{
    		return source.substring(0, index);
    	}    	
    }
    
    /**
     * separator(.)가 여러개인 경우 마지막 separator를 기준으로 잘라냅니다.
     * @param source 입력인자
     * @param separator 디렉토리 separator
     * @return 마지막 디렉토리 separator보다 왼쪽은 잘라내며 확장자를 제거한 파일명이 없는 경우 빈 문자열이 반환됩니다.
     * example :
     * - input1: "C:/Path/To/File.txt", '/' -> File
     * - input2: "C:/Path/To/Fl.e.txt", '/' -> Fl.e
     * - input3: "Home/File", '/' -> File
     * - input4: "File.", '/' -> File
     */
    public static String getFilenameWithoutExtension(String source, char separator){
  	
    	String filename = getFilename(source, separator);    	
    	return getFilenameWithoutExtension(filename);      	
    }
        
    /**
     * Remove all the left path separator string("\" or "/" or "//") of the {@code source}
     * @param source 변경대상
     * @return 축약된 문자열 반환
     * example :
     * - input1: "/ABC/DEF//" -> return "ABC/DEF//"
     * - input2: "\ABC/DEF//" -> return "ABC/DEF//"
     * - input3: "\\\\/\/\ABC/DEF//" -> return "ABC/DEF//"
     * - input4: "///////ABC//" -> return "ABC//"
     */
    public static String removeLeftPathSeperator(String source){
    	if (source == null) {
    		return null;
    	}
    	// Only a leading run of '/' and '\\' is removed. Separators in the middle or at the end
    	// stay.
    	return source.replaceFirst("^[\\\\/]+", "");
    }
        
    /**
     * 첫번째 경로부터 시작하여 나머지 경로들의 왼쪽 구분자를 제거한 후 차례로 붙여 canonical 경로를 만듭니다.
     * 경로가 하나뿐이면 그대로 반환합니다.
     * @param pathes
     * @return 결합된 경로, 입력이 null 이거나 비어있으면 null
     */
    public static String combinePhyicalPathes(String ... pathes){
    	
    	if((null == pathes) || (0 == pathes.length)){
    		return null;
    	}
    	
    	String source = "";
    	for(int i = 0; i < pathes.length; i++){
    		
    		if(0 == i){
    			// The first path is used as given. It is canonicalized only when a second path
    			// follows.
    			source = pathes[i];
    		}else {
    			try {
					// Leading separators are stripped so File treats the piece as relative to
					// source, not as a root. For example, "C:\\base" and "/sub/a.txt" give
					// "C:\\base\\sub\\a.txt". getCanonicalPath also resolves "." and "..".
					source = new File(source, removeLeftPathSeperator(pathes[i])).getCanonicalPath();
				} catch (IOException e) {
					throw new JKException(e);
				}
    		} 
    	}
    	
    	return source;
    }
    
    /**
     * 경로 구분자('\\' 또는 '/')를 {@code separator}로 통일합니다.
     * @param source 구분자를 바꿀 문자열
     * @param separator 변경할 구분자('\\'이면 '/'를, 그 외에는 '\\'를 바꿉니다.)
     * example :
     * - input1: "C:\\path/To/File.txt", '/' -> return "C:/path/To/File.txt"
     * - input2: "C:\\path/To/File.txt", '\\' -> return "C:\\path\\To\\File.txt"
     */
    public static String convertPathSeparator(String source, char separator){

    	if(null == source){
    		return null;
    	}else if(true == source.isEmpty()){
    		return "";
    	}
    	
    	// Any separator other than '\\' replaces backslashes, so '/' turns "C:\\a/b" into
    	// "C:/a/b".
    	if('\\' == separator) {
    		return source.replace('/', separator);
    	}else {
    		return source.replace('\\', separator);
    	}    	
    }

    /**
     * parent 디렉토리 하위에 {@code filename}과 같은 파일이 존재하지 않는 파일 객체를 만듭니다. 같은 이름이 존재할 경우 "이름(번호).확장자" 형태로 번호를 붙입니다.
     * File 객체 생성 자체로는 그 파일이 유효한 파일인지 확인할 수 없습니다.
     * @param parent 부모디렉토리
     * @param filename 파일이름
     * @param creating 파일이름이 중복되지 않는 유일한 이름을 생성한 후 실제 파일 생성여부
     * @return parent 디렉토리 내 유일한 파일명을 가지는 파일 객체
     */
    public static File getUniqueFile(File parent, String filename, boolean creating){

		int index = 0;
		String filenameWithoutExt = getFilenameWithoutExtension(filename);
		String extension = getFileExtensionName(filename);
		
		File unique = new File(parent, filename);
		// The plain name is tried first, then numbering starts at 0. If "a.txt" and "a(0).txt"
		// exist, the result is "a(1).txt". A name without a dot gets no extension, so "a" becomes
		// "a(0)".
		while (true == unique.exists()) {
			unique = new File(parent, String.format("%1$s(%2$d)%3$s", filenameWithoutExt, index, extension));
			index++;
		}
		
		// Only when creating is true does a file exist on disk on return. Otherwise just the File
		// object is returned.
		if(true == creating){
			try {
				unique.createNewFile();
			} catch (IOException e) {
				throw new JKException(e);
			}
		}
		
		return unique;
    }
	
    /**
     * 강제로 해당 파일을 종료시키지 않고 파일 삭제를 시도합니다. 삭제에 실패하거나 예외가 발생하면 최대 5번까지 시도합니다.
     * @param target
     * @return 실패이면 false, 성공이면 true
     */
    public static boolean tryToDeleteFile(File target){
    	
    	boolean result = false;
    	int count = 0;
    	if(target == null){
    		return result;
    	}
    	    	
    	// Another attempt happens when delete fails or throws. A missing file or a directory gives
    	// true without deleting anything.
    	while(count < 5){
    		try {
        		result = !(target.exists() && target.isFile()) || target.delete();
        		if (result) {
        			break;
        		}
        	}catch (Exception e1) {
        		//NOTE: ignore
        	}
    		
    		count++;
    	}
    	
    	return result;
    }
    
    /**
     * 파일명을 그대로 유지하면서 파일을 복사합니다. 전달받은 대상파일 객체가 null 이거나 무효한 경우 적절하게 처리되지 않을 수 있습니다.
     * @param source 원본 파일
     * @param destination 대상 파일
     */
    public static void copyStream(File source, File destination){    	
    	copyStream(source, destination, Definition.DEFAULT_STREAM_BUFFER_SIZE);
    }
    
    /**
     * 파일명을 그대로 유지하면서 파일을 복사합니다. 전달받은 대상파일 객체가 null 이거나 무효한 경우 적절하게 처리되지 않을 수 있습니다.
     * @param source 원본 파일
     * @param destination 대상 파일
     * @param bufferSize 버퍼사이즈(byte)
     */
    public static void copyStream(File source, File destination, int bufferSize){
    	
    	FileInputStream src = null;
		FileOutputStream dst = null;				
		try {
			src = new FileInputStream(source);
			// The destination is truncated, not appended to.
			dst = new FileOutputStream(destination, false);

			byte[] buffer = new byte[bufferSize];
			int readCount = 0;

			// A read of 0 also ends the loop. FileInputStream returns -1 at end of file.
			while ((readCount = src.read(buffer)) > 0) {
				dst.write(buffer, 0, readCount);
			}
		} catch (IOException e) {
			throw new JKException(e);
		} finally {
			// Output is closed before input, and close errors are ignored.
			closeIO(dst, src);
		}  	
    }   

    /**
     * 파일명을 그대로 유지하면서 파일을 복사합니다. 전달받은 대상파일 객체가 null 이거나 무효한 경우 적절하게 처리되지 않을 수 있습니다.
     * @param source 원본 파일
     * @param destination 대상 파일
     */
    public static void copyNioChannel(File source, File destination){
    	
    	FileInputStream src = null;
		FileOutputStream dst = null;
		
		FileChannel nin = null;
		FileChannel nout = null;
		
		try {
			src = new FileInputStream(source);
			dst = new FileOutputStream(destination, false);
			
			nin = src.getChannel();
			nout = dst.getChannel();
			
			// The size is read once, so bytes appended to the source during the copy are not
			// included.
			long osize = nin.size();
			long csize = osize;
			long position = 0;
			long transfered = 0;

			while (position < osize) {
				// transferTo may move fewer bytes than requested. position advances and the
				// remaining count shrinks until the whole size has been sent.
				transfered = nin.transferTo(position, csize, nout);
				if (transfered > 0) {
					position += transfered;
					csize -= transfered;
				}
			}
		} catch (IOException e) {
			throw new JKException(e);
		} finally {
			closeIO(nout, nin);
			closeIO(dst, src);
		}   	
    }    
    
    /**
     * 파일명을 그대로 유지하면서 파일을 복사합니다. 전달받은 대상파일 객체가 null 이거나 무효한 경우 적절하게 처리되지 않을 수 있습니다.
     * @param source 원본 파일
     * @param destination 대상 파일
     * @param bufferSize 버퍼사이즈(byte)
     */
    public static void scatterGather(File source, File destination, int bufferSize){
    	
    	FileInputStream src = null;
		FileOutputStream dst = null;
		
		ScatteringByteChannel sbc = null;
		GatheringByteChannel gbc = null;
		
		try {			
			
			src = new FileInputStream(source);
			dst = new FileOutputStream(destination, false);					
			
			sbc = src.getChannel();
			gbc = dst.getChannel();			
			
			// A direct buffer of bufferSize bytes, reused for every chunk.
			ByteBuffer bb = ByteBuffer.allocateDirect(bufferSize);
			
			while (sbc.read(bb) != EOF) {
				// flip limits the buffer to the bytes just read so only those are written. clear
				// readies it for the next read.
				bb.flip();
				gbc.write(bb);
				bb.clear();
			}
		} catch (IOException e) {
			throw new JKException(e);
		} finally {
			closeIO(gbc, sbc);
			closeIO(dst, src);
		}
    } 
    
    /**
     * 파일명을 그대로 유지하면서 파일을 복사합니다. 전달받은 대상파일 객체가 null 이거나 무효한 경우 적절하게 처리되지 않을 수 있습니다.
     * 원본 파일 전체를 메모리에 매핑하여 한번에 씁니다.
     * @param source 원본 파일
     * @param destination 대상 파일
     */
    public static void mapMemory(File source, File destination){
    	
    	FileInputStream src = null;
		FileOutputStream dst = null;
		
		FileChannel nin = null;
		FileChannel nout = null;
		
		try {			
			
			src = new FileInputStream(source);
			dst = new FileOutputStream(destination, false);					
			
			nin = src.getChannel();
			nout = dst.getChannel();
			
			// The whole source is mapped read-only at its current size and handed to a single
			// write.
			MappedByteBuffer mbb = nin.map(FileChannel.MapMode.READ_ONLY, 0, nin.size());			
			nout.write(mbb);		
			
		} catch (IOException e) {
			throw new JKException(e);
		} finally {
			closeIO(nout, nin);
			closeIO(dst, src);
		}
    } 
    
    /**
     * 파일을 이동합니다. 전달받은 대상파일 객체가 null 이거나 무효한 경우 적절하게 처리되지 않을 수 있습니다.
     * 동일 디바이스여야 가능
     * @param source
     * @param destination
     */
    public static boolean moveSystemcall(File source, File destination){    	
    	// Returns false instead of throwing when the rename fails, for example across devices.
    	return source.renameTo(destination);		// 내부적으로 파일 시스템 콜을 수행함
    }

    /**
     * 입력 바이트 배열 데이터를 대상 스트림(out)에 씁니다.(OutputStream)
     * @param data 대상 데이터
     * @param out 출력 대상 스트림(입력값이 BufferedOutputStream이 아닌 경우 closeIO 처리 됩니다.)
     * @throws IOException out 스트림 자체에서 불가능을 통보하는 경우
     */
    public static void copy(byte[] data, OutputStream out) throws IOException{
		
		// A buffered stream is written to and left open and unflushed. Any other stream is wrapped
		// and the wrapper closed, which also closes out, so the caller cannot write to it
		// afterwards.
		if(out instanceof BufferedOutputStream) {
			out.write(data);
		}else{
			BufferedOutputStream bos = null;
			
			try{							
				bos = new BufferedOutputStream(out);
				bos.write(data);			
				bos.flush();
			}finally{						
				closeIO(bos);
			}
		}
	}
    
    /**
     * out 스트림에 data 를 디폴트 버퍼 사이즈를 이용해 출력합니다.(byte[])
     * @param in 입력 스트림
     * @param out 출력 스트림
     * @return 출력된 데이터의 양
     * @throws IOException out, in 스트림에서 생기는 IO 에러
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
		return JKIoUtil.copy(in, out, Definition.DEFAULT_STREAM_BUFFER_SIZE);
	}
    
    /**
	 * out 스트림에 data 를 bufferSize  만큼 이용해 출력합니다.(byte[])
	 * @param in 입력 스트림
     * @param out 출력 스트림
     * @param bufferSize 버퍼 사이즈
     * @return 출력된 데이터의 양
     * @throws IOException out, in 스트림에서 생기는 IO 에러
     */
    public static long copy(InputStream in, OutputStream out, int bufferSize) throws IOException {
		return JKIoUtil.copy(in, out, new byte[bufferSize]);
	}
	
	/**
     * in 스트림의 데이터를 뽑아오기 위해 미리 생성된 바이트 배열을 이용하여 입출력합니다.(byte[])
     * @param in 입력 스트림
     * @param out 출력 스트림
     * @return 출력된 데이터의 양
     * @throws IOException out, in 스트림에서 생기는 IO 에러
     */
	public static long copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		     		
		long count = 0L;
		int reads = 0;
		// Each chunk is flushed right after it is written. The return value is the total bytes
		// written. A read of 0 keeps the loop going.
		while( EOF < (reads = in.read(buffer))){							
			out.write(buffer, 0, reads);
			out.flush();
			count += reads;
		}
		
		return count; 
	}
    
    
    /**
     * in input 스트림을 읽어서 out에 출력합니다.(byte[])
     * @param in 입력 스트림
     * @param out 출력 스트림
     * @throws IOException out, in 스트림에서 생기는 IO 에러
     */
    public static void copyOriginal(InputStream in, OutputStream out) throws IOException {
    	    	
		try {
			byte[] buffer = new byte[Definition.DEFAULT_STREAM_BUFFER_SIZE];
			int reads = 0;
			
			// As in copy(byte[], OutputStream), an out that is not a BufferedOutputStream is
			// closed when this returns.
			if(out instanceof BufferedOutputStream){
				while(EOF < (reads = in.read(buffer, 0, Definition.DEFAULT_STREAM_BUFFER_SIZE))){							
					out.write(buffer, 0, reads);
				}
			}else{
				BufferedOutputStream bos = null;
				
				try{						
					bos = new BufferedOutputStream(out);
					while(EOF < (reads = in.read(buffer, 0, Definition.DEFAULT_STREAM_BUFFER_SIZE))){							
						bos.write(buffer, 0, reads);
					}
					bos.flush();
				}finally{						
					closeIO(bos);
				}
			}
			
			
		} catch (IOException e) {
			// An IOException from read or write leaves as JKException, even though the signature
			// declares IOException.
			throw new JKException(e);
		}
	}
    
    /**
     * offset 으로 지정된 바이트만큼 스킵하고 입력 스트림의 데이터를 설정된 길이만큼만 출력합니다.(디폴트 버퍼 사이즈를 이용)
     * @param in 입력 스트림
     * @param offset 스킵할 사이즈
     * @param len 전송할 바이트 사이즈
     * @param out 출력 스트림
     * @return 전송한 바이트 사이즈
     * @throws IOException out, in 스트림에서 넘어 온 에러
     */
    public static long copy(InputStream in, long offset, long len, OutputStream out) throws IOException{
		return JKIoUtil.copy(in, offset, len, out, Definition.DEFAULT_STREAM_BUFFER_SIZE);
	}
    
    /**
     * offset 으로 지정된 바이트만큼 스킵하고 입력 스트림의 데이터를 설정된 길이만큼만 출력합니다.(지정된 버퍼 사이즈를 이용)
     * @param in 입력 스트림
     * @param offset 스킵할 사이즈
     * @param len 전송할 바이트 사이즈
     * @param out 출력 스트림
     * @param bufferSize 버퍼 사이즈
     * @return 전송한 바이트 사이즈
     * @throws IOException out, in 스트림에서 넘어 온 에러
     */
	public static long copy(InputStream in, long offset, long len, OutputStream out, int bufferSize) throws IOException{
		return JKIoUtil.copy(in, offset, len, out, new byte[bufferSize]);
	}

	/**
	 * in 스트림의 offset 만큼 스킵하고, len 만큼 버퍼를 이용해서 데이터를 읽어들인다.(버퍼의 크기와 len 을 비교하여 작은 값의 크기로 설정)
	 * @param in input stream
	 * @param offset 입력스트림에서 건너뛸 offset
	 * @param len 읽어들일 데이터 크기
	 * @param out output stream
	 * @param buffer 다운로드 버퍼
	 * @return 출력 스트림에 쓰여진 바이트 수
	 * @throws IOException in, out 스트림에서 발생
	 */
	public static long copy(InputStream in, long offset, long len, OutputStream out, byte[] buffer) throws IOException{

		long count = 0L;
		int reads = 0;
		
		if(offset > 0){ // 입력한 값이 유효할때 offset 만큼 스킵
			in.skipNBytes(offset);
		}else if(offset < 0){ // offset 설정이 잘못 된 경우 이상동작을 할 수 있기 때문에...
			throw new JKException(String.format(
							Locale.ENGLISH,
							"[JK] The offset(%1$s) must be non-negative.",
							offset));
		}
		
		//validate length
		if(0 == len){
			return 0;
		}else{
			
			int bufLen = buffer.length;
						
			// The first read is capped at len when len is smaller than the buffer. For example,
			// with len 10000 and a 4096 buffer, full reads give 4096, 4096, then 1808. optLen then
			// becomes 0 and the loop ends.
			int optLen = (0 < len && len < bufLen) ?           		// 전송할 데이터 크기가 read 버퍼 보다 작고 0보다 큰 경우 전송할 데이터 사이즈 만큼만 사용
		        	        (int)len
		        	            :	bufLen;                            	// 그렇지 않은 경우(전송할 데이터 크기가 0 보다 작거나 전송할 크기가 버퍼보다 큰 경우) 버퍼 크기 사용
			
			
			
			// End of input ends the loop early, so the returned count can be less than len.
			while((optLen > 0) && ((reads = in.read(buffer, 0, optLen)) > EOF )){	// 버퍼 내의 데이터를 read
				out.write(buffer, 0, reads);										// 읽은(reads) 만큼의 데이터를 버퍼로부터 write
				out.flush();														// 출력 스트림의 현재 까지의 작성 된 데이터를 플러시
				count += reads;														// 전송 받은 데이터의 양 누적합 갱신
				
				optLen = (int)Math.min((len - count), bufLen); // 남은 데이터 양과 버퍼의 크기중 적은 쪽을 선택(버퍼가 3MB 이고, 남은 데이터 양이 1MB인 경우 옵션사이즈는 1MB로 설정)
			}
			
		}
		
		return count;
	}

	
	/**
     * in 스트림을 읽어서 out 에 출력합니다.(채널의 transferTo 이용)
     * @param in 입력 스트림
     * @param out 출력 스트림
     * @throws IOException out, in 스트림에서 생기는 IO 에러
     */	
	public static void copyNIO(FileInputStream in, OutputStream out) throws IOException {
		
		FileChannel fc = null;
		WritableByteChannel wbc = null;
		
		try {
			fc = in.getChannel();

			// Closing this wrapping channel also closes out, so out is closed on return.
			wbc = Channels.newChannel(out);

			long osize = fc.size();
			long csize = osize;
			long position = 0;
			long transfered = 0;

			while (position < osize) {
				transfered = fc.transferTo(position, csize, wbc);
				if (transfered > 0) {
					position += transfered;
					csize -= transfered;
				}
			}
		} catch (FileNotFoundException e) {
			throw new JKException(e);
		}finally{			
			closeIO(wbc, fc);
		}
	}
	
	/**
	 * 텍스트 파일의 정보를 문자열로 반환합니다.
	 * @param filePath 텍스트 파일의 경로
	 * @param encoding 텍스트 파일의 인코딩
	 */
    public static String getStringFromFile(String filePath, String encoding){
        
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        
        final int buffSize = 1024;
        char[] buffer = new char[buffSize];
        int read = -1;
        
        StringBuilder sb = new StringBuilder();
        try {
			fis = new FileInputStream(filePath);
			// An unknown encoding name raises UnsupportedEncodingException, which is an
			// IOException, so it surfaces as JKException.
			isr = new InputStreamReader(fis, encoding);
			br = new BufferedReader(isr);
			        
			while((read = br.read(buffer, 0, buffSize)) != EOF){
				if(read > 0) {
					sb.append(buffer, 0, read);
				}
			}	
			
		} catch (IOException e) {
			throw new JKException(e);
		}finally{
			closeIO(br, isr, fis);
		}		

		return sb.toString();
    }
    
    /**
	 * 텍스트 파일의 정보를 문자열로 반환합니다.
	 * @param file 텍스트 파일
	 * @param encoding 텍스트 파일의 인코딩
	 */
    public static String getStringFromFile(File file, String encoding){    	        
        
    	try {    		 
			return getStringFromFile(file.getCanonicalPath(), encoding);			
		}catch (JKException e) {
			throw e;
		}catch (IOException e) {
			throw new JKException(e);
		}        
    }
    
    /**
     * 대상인 target 파일의 경로에서 root 경로는 소거한 결과를 반환합니다.
     * @param target
     * @param root
     * @return root 하위가 아니면 target의 canonical 경로
     * example :
     * - input1: (target: "C:\\path\\to\\File.txt", root="C:\\") -> return "path\\to\\File.txt"
     */
    public static String getRelativePath(String target, String root){
    	
    	try{
    		// Both paths are canonicalized so relative forms and "." or ".." compare equally. The
    		// root's length is then cut from the front and any leading separator removed.
    		String canonicalRoot = new File(root).getCanonicalPath();
    		String canonicalTarget = new File(target).getCanonicalPath();

    		if(!new File(canonicalTarget).toPath().startsWith(new File(canonicalRoot).toPath())){
    			return canonicalTarget;
    		}else{
    			return removeLeftPathSeperator(canonicalTarget.substring(canonicalRoot.length()));
    		}
    	}catch (IOException ex){
    		throw new JKException(ex);
    	}        
    }

}
