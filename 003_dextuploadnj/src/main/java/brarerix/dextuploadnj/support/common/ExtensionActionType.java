package brarerix.dextuploadnj.support.common;

/**
 * 확장 업로드 요청의 동작 유형입니다.
 */
public enum ExtensionActionType {
	/**
	 * 확장 업로드 요청이 아님
	 */
	NotExtension,
	/**
	 * 파일 추가를 준비함
	 */
	Preparing,
	/**
	 * 파일 조각을 추가함
	 */
	Attaching,
	/**
	 * 파일 추가가 끝남
	 */
	Done;
}
