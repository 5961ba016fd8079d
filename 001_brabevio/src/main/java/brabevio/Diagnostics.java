/*
 * Writes diagnostic lines, each prefixed with the JVM runtime name and the current thread id, in
 * two ways. The print methods write one line right away. The buffered methods collect text per
 * thread in a shared map, guarded by locking on the class. A thread must call start first; add and
 * addln do nothing without it. flush then prints the whole buffer as a single line and removes it.
 * The atomic counter is separate from the buffers and is only read or changed through setAt, getAt
 * and increase.
 */
package brabevio;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Diagnostics output helpers
 *
 */
public final class Diagnostics {

    /**
     * Every print and flush writes here; setOutput swaps it for all later calls.
     */
    private static PrintStream output = System.out;
    /**
     * Read once when the class loads and reused in every line prefix.
     */
    private static String processId = ManagementFactory.getRuntimeMXBean().getName();
    /**
     * One builder per thread id; reached only from the synchronized methods.
     */
    private static HashMap<Long, StringBuilder> bufferMap = new HashMap<>();    
    private static final AtomicInteger counter = new AtomicInteger();    
    /**
     * 1MB
     */
    private static final int BUFFER_MAX_SIZE = 1048576;
    
    public static void setAt(int value) {
    	counter.set(value);
    }
    
    public static int getAt() {
    	return counter.get();
    }
    
    public static int increase() {
    	return counter.incrementAndGet();
    }

    public static void setOutput(PrintStream output) {
        Diagnostics.output = output;
    }
        
    /**
     * Passing no extra arguments gives an empty array, not null, so msg is still run through
     * String.format and any '%' in it is read as a format sign.
     */
    public static void print(String msg, Object... args) {
    	output.println(String.format(
		    			"[JK: PID(%s) TH(%d)] %s", 
		    			processId, 
		    			Thread.currentThread().getId(),
		    			(null != args) ? String.format(msg, args) : msg
		    			));
    }
    
    public static void print(Object object) {
    	output.println(String.format(
		    			"[JK: PID(%s) TH(%d)] %s", 
		    			processId, 
		    			Thread.currentThread().getId(),
		    			(null != object) ? object.toString() : "NULL"
		    			));
    }
    
    public static synchronized void start() {
    	Long tid = Thread.currentThread().getId();
    	StringBuilder sb = null;
    	// Calling start again reuses the builder and clears it, so any text not yet flushed is
    	// lost.
    	if (bufferMap.containsKey(tid)) {
    		sb = bufferMap.get(tid);
    		sb.setLength(0);
    	}else {
    		sb = new StringBuilder(2048);
    		bufferMap.put(tid, sb);
		}
    	sb.append(String.format("[JK: PID(%s) TH(%d)] ", processId, tid));
    }
    
    /**
     * capacity가 1MB 미만인 경우에만 추가
     * @param msg
     * @param args
     */
    public static synchronized void add(String msg, Object... args) {
    	Long tid = Thread.currentThread().getId();
    	if(bufferMap.containsKey(tid) == false){
    		return;
    	}
    	StringBuilder sb = bufferMap.get(tid);
    	// The limit checks capacity, not length. One large append can push the capacity past
    	// 1048576, and after that every later append is dropped without notice.
    	if(sb.capacity() < BUFFER_MAX_SIZE){
    		sb.append(null != args ? String.format(msg, args) : msg);
    	}
    }
    
    /**
     * capacity가 1MB 미만인 경우에만 추가
     * @param msg
     * @param args
     */
    public static synchronized void addln(String msg, Object... args) {
    	Long tid = Thread.currentThread().getId();
    	if(bufferMap.containsKey(tid) == false){
    		return;
    	}
    	StringBuilder sb = bufferMap.get(tid);
    	if(sb.capacity() < BUFFER_MAX_SIZE){
    		// The line separator comes from the system property, so the text joins lines the way
    		// the platform does.
    		sb.append(null != args ? String.format(msg, args) : msg).append(System.getProperty("line.separator"));
    	}
    }
    
    public static synchronized void flush() {
    	Long tid = Thread.currentThread().getId();
    	if(bufferMap.containsKey(tid) == false) {
    		return;
    	}    	
    	// Removing the entry after printing means later add calls are ignored until start runs
    	// again.
    	output.println(bufferMap.get(tid).toString());
    	bufferMap.remove(tid);
    }
    
    /**
     * Drops the buffers of every thread, not just the caller's, so their unflushed text is lost.
     */
    public static synchronized void clearAll() {
    	bufferMap.clear();    	
    }
    
    public static void printObject(Object object) {
    	output.println(String.format(
		    			"[JK: PID(%s) TH(%d)] %s", 
		    			processId, 
		    			Thread.currentThread().getId(),
		    			(null != object) ? getObjectInfo(object) : "NULL"
		    			));
    }
    
    /**
     * 객체의 주요 프로퍼티 값을 확인합니다.
     * NOTE: 해당 객체의 get/is 메소드만 호출하며 프로퍼티 변수를 직접조회하지 않습니다.
     * @param target 확인할 대상 객체
     * @return "클래스명 { 메소드명: 값 ... }" 형태의 문자열
     */
	private static String getObjectInfo(Object target) {

		StringBuilder sb = new StringBuilder();
		Method[] methods;
		methods = target.getClass().getMethods();

		String methodName = null;
		sb.append(String.format("%s {\n", target.getClass().getName()));
		for (Method m : methods) {
			methodName = m.getName();
			// The equality test passes only methods whose modifiers are exactly public. Inherited
			// Object.getClass is public final native, so it is skipped.
			if ((methodName.startsWith("get") || methodName.startsWith("is")) && m.getModifiers() == Modifier.PUBLIC){
				try {					
					// A matching method that takes parameters makes invoke throw, and the catch
					// below records it as an Error line.
					Object value = m.invoke(target);
					sb.append(String.format("    %s: %s\n", m.getName(), value
							));
				} catch (Exception ex) {
					sb.append(String.format("    Error => %s\n", ex.toString()));
				}
			}
		}
		sb.append("}");
		return sb.toString();
	}    
    
}
