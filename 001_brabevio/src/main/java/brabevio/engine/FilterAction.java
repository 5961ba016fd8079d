package brabevio.engine;

/**
 * 필터 조건에 걸렸을 경우 오류를 발생시키거나(Error) 해당 Part의 데이터를 기록하지 않고 버린다(Flushing).
 */
public enum FilterAction{
	/**
	 * Consulted only after a filter has marked the part Filtered.
	 */
	Error, Flushing;
}
