package brabevio.support.common;

import brabevio.JKException;
import brabevio.JKIoUtil;
import brabevio.JKStringUtil;
import brabevio.engine.CompressUtil;
import brabevio.engine.FileDownloadImpl;
import brabevio.engine.FileDownloadOption;
import brabevio.engine.FileResponseContentDisposition;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 파일다운로드를 위한 클래스입니다.
 * 압축다운로드를 지원합니다.
 */
public class FileDownload {

    /**
     * All download calls go through this one engine object, and each setter or download call
     * changes its state for every later call on this instance. Only downloadZip puts back the
     * removeAfterDownloading flag it turns on.
     */
    private FileDownloadImpl downloader;

    /**
     * Defaults are set explicitly. Range handling is strict, client caching is off, the target
     * file is kept after sending, and the input stream is left open so the caller owns closing it.
     */
    public FileDownload() {
        downloader = new FileDownloadImpl();
        downloader.setAllowingWeakRange(false);
        downloader.setUseClientCache(false);
        downloader.setRemoveAfterDownloading(false);
        downloader.setAutoClosingStream(false);
    }

    /**
     * Range 헤더를 관용적으로 허용할지 여부를 반환합니다.
     * @return Range 헤더를 관용적으로 허용함을 나타내는 플래그
     */
    public boolean isAllowingWeakRange() {
        return downloader.isAllowingWeakRange();
    }

    /**
     * Range 헤더를 관용적으로 허용할지를 설정합니다.
     * 기본값은 false입니다.
     * @param allowingWeakRange Range 헤더를 관용적으로 허용함을 나타내는 플래그
     */
    public void setAllowingWeakRange(boolean allowingWeakRange) {
        downloader.setAllowingWeakRange(allowingWeakRange);
    }

    /**
     * 한번 다운로드 수행 후 대상 파일을 삭제할지 여부를 반환합니다.
     * @return 한번 다운로드 수행 후 대상 파일을 삭제함을 나타내는 플래그
     */
    public boolean isRemoveAfterDownloading() {
        return downloader.isRemoveAfterDownloading();
    }

    /**
     * 한번 다운로드 수행 후 대상 파일을 삭제할지 여부를 설정합니다.
     * 기본값은 false입니다.
     * @param removeAfterDownloading 한번 다운로드 수행 후 대상 파일을 삭제함을 나타내는 플래그
     */
    public void setRemoveAfterDownloading(boolean removeAfterDownloading) {
        downloader.setRemoveAfterDownloading(removeAfterDownloading);
    }

    public int getDownloadStreamBufferSize() {
        return downloader.getDownloadStreamBufferSize();
    }

    public void setDownloadStreamBufferSize(int downloadStreamBufferSize) {
        downloader.setDownloadStreamBufferSize(downloadStreamBufferSize);
    }

    /**
     * 다운로드 중지 시 입력 스트림을 자동으로 닫을지 여부를 반환합니다.
     * 기본값은 false입니다.
     * @return 다운로드 중지 시 입력 스트림을 자동으로 닫음을 나타내는 플래그
     */
    public boolean isAutoClosingStream() {
        return downloader.isAutoClosingStream();
    }

    /**
     * 다운로드 중지 시 입력 스트림을 자동으로 닫을지를 설정합니다.
     * 기본값은 false입니다.
     * 만일 다운로드 과정에서 예외가 발생할 수 있는 경우에는 finally 문에서 반드시 입력 스트림을 닫는 과정이 필수적입니다.
     * @param autoClosingStream 다운로드 중지 시 입력 스트림을 자동으로 닫음을 나타내는 플래그
     */
    public void setAutoClosingStream(boolean autoClosingStream) {
        downloader.setAutoClosingStream(autoClosingStream);
    }

    /**
     * 다운로드 스레드 중단 타이머가 시작할 잠복시간(밀리세컨드)을 반환합니다.
     * @return 컨테이너의 다운로드 스레드 중단 타이머가 시작할 잠복시간
     */
    public long getExpiringTime() {
        return downloader.getExpiringTime();
    }

    /**
     * 다운로드 스레드 중단 타이머가 시작할 잠복시간(밀리세컨드)을 설정합니다.
     * @param time 컨테이너의 다운로드 스레드 중단 타이머가 시작할 지연시간
     */
    public void setExpiringTime(long time) {
        downloader.setExpiringTime(time);
    }

    /**
     * 대상 입력 스트림을 다운로드 객체에 저장된 정보를 기반으로 다운로드합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param target 입력 스트림
     * @param option 다운로드 부가 정보
     * @throws IOException IO 예외
     */
    public void download(HttpServletRequest request, HttpServletResponse response, InputStream target, FileDownloadOption option) throws IOException {
        // Unlike the File overload that takes an option, this one does not apply
        // option.isUseClientCache(). The client-cache flag stays as the last call left it.
        downloader.download(request, response, target, option.getFilename(), option.getMime(), option.getContentDisposition());
    }

    /**
     * 대상 입력 스트림을 다운로드 객체에 저장된 정보를 기반으로 다운로드합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param target 입력 스트림
     * @param filename 원본 파일명
     * @param mime MIME 형식
     * @param inline true이면 인라인 형태로 다운로드 결과를 출력함을 나타내는 플래그
     * @throws IOException IO 예외
     */
    public void download(HttpServletRequest request, HttpServletResponse response, InputStream target, String filename, String mime, boolean inline) throws IOException {
        // An inline value of false maps to AttachmentWithName, the same disposition that the
        // overloads without a flag use.
        downloader.download(request, response, target, filename, mime, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName);
    }

    /**
     * 대상 입력 스트림을 다운로드 객체에 저장된 정보를 기반으로 다운로드합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param target 입력 스트림
     * @param filename 원본 파일명
     * @param mime MIME 형식
     * @throws IOException IO 예외
     */
    public void download(HttpServletRequest request, HttpServletResponse response, InputStream target, String filename, String mime) throws IOException {
        downloader.download(request, response, target, filename, mime, FileResponseContentDisposition.AttachmentWithName);
    }

    /**
     * 대상 입력 스트림을 다운로드 객체에 저장된 정보를 기반으로 다운로드합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param target 입력 스트림
     * @param filename 원본 파일명
     * @throws IOException IO 예외
     */
    public void download(HttpServletRequest request, HttpServletResponse response, InputStream target, String filename) throws IOException {
        // Without a MIME type, the generic binary type application/octet-stream is sent.
        downloader.download(request, response, target, filename, "application/octet-stream", FileResponseContentDisposition.AttachmentWithName);
    }

    /**
     * 대상 파일을 다운로드 객체에 저장된 정보를 기반으로 다운로드합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param target 대상 파일
     * @param option 다운로드 부가 정보
     * @throws IOException IO 예외
     */
    public void download(HttpServletRequest request, HttpServletResponse response, File target, FileDownloadOption option) throws IOException {
        // The option's cache flag is written to the shared engine before the download and is not
        // restored afterwards.
        downloader.setUseClientCache(option.isUseClientCache());
        downloader.download(request, response, target, option.getFilename(), option.getMime(), option.getContentDisposition());
    }

    /**
     * 대상 파일을 다운로드 객체에 저장된 정보를 기반으로 다운로드합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param target 대상 파일
     * @param filename 원본 파일명
     * @param mime MIME 형식
     * @param inline true이면 인라인 형태로 다운로드 결과를 출력함을 나타내는 플래그
     * @param useClientCache 이전에 다운로드하였던 경우 client cache를 사용할지를 나타내는 플래그
     * @throws IOException IO 예외
     */
    public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename, String mime, boolean inline, boolean useClientCache) throws IOException {
        downloader.setUseClientCache(useClientCache);
        downloader.download(request, response, target, filename, mime, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName);
    }

    /**
     * 대상 파일을 다운로드 객체에 저장된 정보를 기반으로 다운로드합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param target 대상 파일
     * @param filename 원본 파일명
     * @param mime MIME 형식
     * @param inline true이면 인라인 형태로 다운로드 결과를 출력함을 나타내는 플래그
     * @throws IOException IO 예외
     */
    public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename, String mime, boolean inline) throws IOException {
        // Overloads without a cache parameter force caching off, so a true value left by an
        // earlier call does not carry over.
        downloader.setUseClientCache(false);
        downloader.download(request, response, target, filename, mime, inline ? FileResponseContentDisposition.Inline : FileResponseContentDisposition.AttachmentWithName);
    }

    /**
     * 대상 파일을 다운로드 객체에 저장된 정보를 기반으로 다운로드합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param target 대상 파일
     * @param filename 원본 파일명
     * @param mime MIME 형식
     * @throws IOException IO 예외
     */
    public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename, String mime) throws IOException {
        downloader.setUseClientCache(false);
        downloader.download(request, response, target, filename, mime, FileResponseContentDisposition.AttachmentWithName);
    }

    /**
     * 대상 파일을 다운로드 객체에 저장된 정보를 기반으로 다운로드합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param target 대상 파일
     * @param filename 원본 파일명
     * @throws IOException IO 예외
     */
    public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename) throws IOException {
        downloader.setUseClientCache(false);
        downloader.download(request, response, target, filename, "application/octet-stream", FileResponseContentDisposition.AttachmentWithName);
    }

    /**
     * 대상 파일을 다운로드 객체에 저장된 정보를 기반으로 다운로드합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param target 대상 파일
     * @throws IOException IO 예외
     */
    public void download(HttpServletRequest request, HttpServletResponse response, File target) throws IOException {
        downloader.setUseClientCache(false);
        // The file's own name becomes the download name. A null target fails here with a
        // NullPointerException.
        downloader.download(request, response, target, target.getName(), "application/octet-stream", FileResponseContentDisposition.AttachmentWithName);
    }

    /**
     * 고정된 인코딩 문자열을 기반으로 zip 파일을 생성한 후 다운로드합니다. 만일 한글 등 multibyte 문자열 파일명이나 디렉터리명을 사용/포함하는 경우 이 방식을 권장합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param filename 다운로드할 압축 파일명 (null 또는 empty 문자열로 지정된 경우는 대상 파일 중 첫번째 파일명을 기준으로 자동 생성됨)
     * @param targets 대상 파일 목록
     * @param tempDirPath 임시 디렉터리 경로
     * @param encoding 대상 디렉터리명 및 파일명에서 사용된 인코딩 문자열의 이름 (null로 지정 시 웹응답 인코딩 문자열을 사용)
     * @param includeHiddenFile 본래 디렉터리의 숨김 파일 포함 여부를 나타내는 플래그
     * @throws IOException IO 예외
     */
    public void downloadZip(HttpServletRequest request, HttpServletResponse response, String filename, List<File> targets, String tempDirPath, String encoding, boolean includeHiddenFile) throws IOException {
        // Passing null names means the zip entries take the files' own names.
        downloadZip(request, response, filename, targets, null, tempDirPath, encoding, includeHiddenFile);
    }

    /**
     * 고정된 인코딩 문자열을 기반으로 zip 파일을 생성한 후 다운로드합니다. (대상 파일명을 변경) 만일 한글 등 multibyte 문자열 파일명이나 디렉터리명을 사용/포함하는 경우 이 방식을 권장합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param filename 다운로드할 압축 파일명 (null 또는 empty 문자열로 지정된 경우는 대상 파일 중 첫번째 파일명을 기준으로 자동 생성됨)
     * @param targets 대상 파일 목록
     * @param names 대상 파일명 목록
     * @param tempDirPath 임시 디렉터리 경로
     * @param encoding 대상 디렉터리명 및 파일명에서 사용된 인코딩 문자열의 이름 (null로 지정 시 웹응답 인코딩 문자열을 사용)
     * @param includeHiddenFile 본래 디렉터리의 숨김 파일 포함 여부를 나타내는 플래그
     * @throws IOException IO 예외
     */
    public void downloadZip(HttpServletRequest request, HttpServletResponse response, String filename, List<File> targets, List<String> names, String tempDirPath, String encoding, boolean includeHiddenFile) throws IOException {
        CompressUtil zipper = new CompressUtil();
        // A null tempDirPath is passed through as null. A null encoding falls back to the
        // response's character encoding.
        File zip = zipper.zip(targets, names, (null == tempDirPath) ? null : new File(tempDirPath), (null == encoding) ? response.getCharacterEncoding() : encoding, includeHiddenFile, false);
        // The download name is worked out after the archive is built. With names ["report.txt"] it
        // becomes "report.zip". An empty names list falls back to the first target, and an empty
        // targets list then throws IndexOutOfBoundsException.
        if (JKStringUtil.isNullOrEmpty(filename)) {
            String tempName = (null != names && names.size() > 0) ? names.get(0) : targets.get(0).getName();
            filename = JKIoUtil.getFilenameWithoutExtension(tempName).concat(".zip");
        }

        // The archive is a temporary file built for this one response, so it is deleted after
        // sending, Range handling is strict and client caching is off. The delete flag is put back
        // afterwards so later downloads keep their files; the other settings remain on the engine.
        boolean removing = downloader.isRemoveAfterDownloading();
        downloader.setAllowingWeakRange(false);
        downloader.setRemoveAfterDownloading(true);
        downloader.setUseClientCache(false);
        try {
            downloader.download(request, response, zip, filename, "application/x-zip-compressed", FileResponseContentDisposition.AttachmentWithName);
        } finally {
            downloader.setRemoveAfterDownloading(removing);
        }
    }

    /**
     * 고정된 인코딩 문자열을 기반으로 zip 파일을 생성한 후 다운로드합니다. 만일 한글 등 multibyte 문자열 파일명이나 디렉터리명을 사용/포함하는 경우 이 방식을 권장합니다.
     * @param request the first parameter
     * @param response the second parameter
     * @param filename 다운로드할 압축 파일명 (null 또는 empty 문자열로 지정된 경우는 targetDirPath 폴더명을 기준으로 자동 생성됨)
     * @param targetDirPath 대상 디렉터리 경로
     * @param includeTargetDirName 대상 디렉터리명 포함 여부를 나타내는 플래그
     * @param tempDirPath 임시 디렉터리 경로
     * @param encoding 대상 디렉터리명 및 파일명에서 사용된 인코딩 문자열의 이름 (null로 지정 시 웹응답 인코딩 문자열을 사용)
     * @param includeHiddenFile 본래 디렉터리의 숨김 파일 포함 여부를 나타내는 플래그
     * @throws IOException IO 예외
     */
    public void downloadZip(HttpServletRequest request, HttpServletResponse response, String filename, String targetDirPath, boolean includeTargetDirName, String tempDirPath, String encoding, boolean includeHiddenFile) throws IOException {
        // This check runs before new File, which would otherwise throw a NullPointerException with
        // no message.
        if (targetDirPath == null) {
            throw new JKException("[JK] The targetDirPath is null.");
        }

        CompressUtil zipper = new CompressUtil();
        File zip = zipper.zip(new File(targetDirPath), includeTargetDirName, (null == tempDirPath) ? null : new File(tempDirPath), (null == encoding) ? response.getCharacterEncoding() : encoding, includeHiddenFile, false);
        if (JKStringUtil.isNullOrEmpty(filename)) {
            // The archive is named after the last path element. "/data/docs" gives "docs.zip",
            // while "/" has an empty name and gives ".zip".
            filename = new File(targetDirPath).getName().concat(".zip");
        }

        // These are the same settings as in the list variant: the generated archive is removed
        // after the response and the delete flag is put back.
        boolean removing = downloader.isRemoveAfterDownloading();
        downloader.setAllowingWeakRange(false);
        downloader.setRemoveAfterDownloading(true);
        downloader.setUseClientCache(false);
        try {
            downloader.download(request, response, zip, filename, "application/x-zip-compressed", FileResponseContentDisposition.AttachmentWithName);
        } finally {
            downloader.setRemoveAfterDownloading(removing);
        }
    }
}
