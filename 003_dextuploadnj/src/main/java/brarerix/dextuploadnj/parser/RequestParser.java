package brarerix.dextuploadnj.parser;

import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.support.common.ExtensionStatus;

/**
 * HTTP 요청에 존재하는 데이터를 구분지어 파싱한다.
 */
public interface RequestParser {
	/**
	 * 파싱된 데이터를 리턴한다.
	 *
	 * @return 파싱된 데이터
	 */
	public MultipartItem parseNextItem();

	/**
	 * 파싱된 데이터를 리턴한다.
	 * 
	 * @param action 추가하기 할 경우에 LocalFile에 대한 정보가 필요하다.
	 * @return 파싱된 데이터
	 */
	public MultipartItem parseNextItem(ExtensionStatus action);

	/**
	 * 예외 발생 시 이후에 데이터를 처리하기 위해서 사용한다.
	 */
	public void flush();
}
