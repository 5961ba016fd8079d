package brarerix.dextuploadnj;

/**
파일 시스템 이름 제한 규칙

<p>
    업로드 될 파일의 이름이 따라야 할 문자열 구성 규칙을 나타낸다.    
</p>
 */
public enum NamingRules
{
    /**
     * 이름 규칙을 적용하지 않는다.    
     */
    None,
    
    /**
    Windows 를 대상 운영체제로 하는 파일 시스템 규칙
     */
    Windows,
    
    /**
    Unix 계열 파일 시스템 규칙
     */
    UnixNLinux,
    
    /**
    Unix 계열 파일 시스템에 대한 보다 제한적인 규칙
     */
    RestrictedUnixNLinux
}
