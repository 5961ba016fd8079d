package brabevio.support.common;

import brabevio.JKException;
import brabevio.engine.BulkSaveOption;
import brabevio.engine.Environment;
import brabevio.engine.FileItem;
import brabevio.engine.FileSaveOption;
import brabevio.engine.FormItem;
import brabevio.engine.MultipartCollection;
import brabevio.engine.MultipartFileItem;
import brabevio.engine.MultipartFormDataParser;
import brabevio.engine.MultipartFormItem;
import brabevio.engine.MultipartItem;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * 파일업로드를 위한 클래스입니다.
 * 업로드 후 파일 처리를 위한 다양한 메서드 및 속성을 제공합니다.
 */
public class FileUpload implements Closeable {

    private Environment environment;
    private MultipartCollection collection;
    private HttpServletRequest request;
    /**
     * This is set once prepare succeeds. After that, prepare and flush both throw.
     */
    private boolean completeParsing;
    private boolean removingWhenClosing;
    private BulkSaveOption defaultOption;

    /**
     * request 객체를 기반으로 인스턴스를 구성합니다.
     * 이 생성자는 prepare 메서드를 실행하지 않습니다.
     * @param request HTTP 요청
     */
    public FileUpload(HttpServletRequest request) {
        // This uses a freshly built Environment.
        this(request, new Environment());
    }

    /**
     * request 객체를 기반으로 인스턴스를 구성합니다.
     * 이 생성자는 prepare 메서드를 실행하지 않습니다.
     * @param request HTTP 요청
     * @param environment 환경 정보 객체
     */
    public FileUpload(HttpServletRequest request, Environment environment) {
        // The null check is made only here. setEnvironment stores whatever it is given.
        if (environment == null) {
            throw new JKException("[JK] Environment object does not allow NULL.");
        }
        this.setEnvironment(environment);
        // The request is not read until prepare or flush is called.
        this.request = request;
        this.completeParsing = false;
        this.collection = new MultipartCollection();
        // By default close deletes all temporary files, so items must be saved before close.
        this.setRemovingWhenClosing(true);
        // This is the template for the saveAll overloads. They clone it, so their arguments never
        // change it.
        this.defaultOption = new BulkSaveOption();
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * FileUpload 객체가 close되는 시점에 부가적으로 임시 파일을 모두 삭제할지를 나타내는 플래그입니다.
     * @return 플래그
     */
    public boolean isRemovingWhenClosing() {
        return this.removingWhenClosing;
    }

    /**
     * FileUpload 객체가 close되는 시점에 부가적으로 임시 파일을 모두 삭제할지를 설정합니다.
     * 기본값은 true입니다.
     * @param removingWhenClosing 플래그
     */
    public void setRemovingWhenClosing(boolean removingWhenClosing) {
        this.removingWhenClosing = removingWhenClosing;
    }

    /**
     * FileUpload 객체를 close합니다.
     * removingWhenClosing가 true로 설정된 경우는 임시파일을 삭제합니다.
     */
    @Override
    public void close() {
        // With removal off, temporary files stay on disk after close. When prepare took the
        // collection from the request attribute, this deletes the temp files of that shared
        // collection.
        if (true == this.isRemovingWhenClosing()) {
            collection.deleteTempFiles();
        }
    }

    /**
     * 파서를 통해 웹 요청 데이터를 flush합니다.
     * 요청 데이터 분석이 완료된 후에는 호출할 수 없습니다.
     */
    public void flush() {
        // flush uses its own short-lived parser and does not set completeParsing.
        if (false == completeParsing) {
            MultipartFormDataParser ps = null;
            try {
                ps = new MultipartFormDataParser(environment, request);
                ps.flush();
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }
        } else {
            throw new JKException("[JK] Flush method cannot be called after request data paring analysis completed.");
        }
    }

    /**
     * 내부 취합 처리로, 지정된 폴더에 임시 파일을 저장하고 저장된 파일에 대한 정보 객체를 구성합니다.
     */
    public void prepare() {
        if (true == completeParsing) {
            throw new JKException("[JK] Every request data has been already parsed.");
        }
        // A collection already parsed and stored on the request is reused, since the request body
        // can only be read once.
        MultipartCollection multiparts = (MultipartCollection) request.getAttribute("DEXTUPLOADJKEXTENSIONFILEUPLOADRESULT");
        if (multiparts == null) {
            parseData(environment, collection, request, environment.getCharEncoding());
        } else {
            // the global environment and multipartCollection are assured to be in request attribute store.
            environment = (Environment) request.getAttribute("DEXTUPLOADJKEXTENSIONFILEENVIRONMENT");
            collection = multiparts;
        }
        // This is reached only when parsing finished without an exception.
        completeParsing = true;
    }

    /**
     * 본래 request 객체로부터 parser 클래스를 통해 정보를 입수하여 전달된 collection 객체에 저장합니다.
     * @param env 환경설정 객체
     * @param collection 저장대상 multipart 객체의 컬렉션
     * @param request web 요청
     * @param charsetName 문자열 manager가 사용할 문자열 타입
     */
    private void parseData(Environment env, MultipartCollection collection, HttpServletRequest request, String charsetName) {
        MultipartItem item = null;
        MultipartFormDataParser parser = null;
        FileItem file = null;
        try {
            // With no charset, the parser's two-argument constructor picks the encoding.
            if (charsetName == null) {
                parser = new MultipartFormDataParser(env, request);
            } else {
                parser = new MultipartFormDataParser(env, request, charsetName);
            }
            while ((item = parser.parseNextItem()) != null) {
                // Parts without a field name are not collected.
                if (item.getFieldName() == null) {
                    continue;
                }
                switch (item.getItemType()) {
                    case Form:
                        collection.addItem(new MultipartFormItem(item));
                        break;
                    case File:
                        file = new MultipartFileItem(env, item);
                        // In compact mode, an ineligible file's temp file is deleted at once and
                        // the item is left out, so counts and lookups never see it.
                        if (env.isCompact() && !file.isEligibleFile()) {
                            file.deleteTempFile();
                            // This break leaves the switch, not the loop, and parsing goes on with
                            // the next part.
                            break;
                        }
                        collection.addItem(file);
                        break;
                }
            }
        } finally {
            // The parser is closed even when parsing throws. Items already added stay in the
            // collection and are removed by close.
            if (parser != null) {
                parser.close();
            }
        }
    }

    /**
     * 내부적으로 힙 메모리에 저장하고 있던 request 데이터의 내부 테이블을 반환합니다.
     * @return 요청 데이터를 저장하고 있는 컬렉션 객체
     */
    public MultipartCollection getMultipartCollection() {
        return this.collection;
    }

    /**
     * 저장되어 있는 form field 항목의 개수를 반환합니다.
     * @return 개수
     */
    public int getFormItemCount() {
        return this.collection.getFormItemCount();
    }

    /**
     * 저장되어 있는 file field 항목의 개수를 반환합니다.
     * @return 개수
     */
    public int getFileItemCount() {
        return this.collection.getFileItemCount();
    }

    /**
     * form field 항목들의 키값을 반환합니다.
     * @return 키 목록
     */
    public Iterator<String> getFormItemNames() {
        return this.collection.getFormGroupNames().iterator();
    }

    /**
     * file field 항목들의 키값을 반환합니다.
     * @return 키 목록
     */
    public Iterator<String> getFileItemNames() {
        return this.collection.getFileGroupNames().iterator();
    }

    /**
     * index 번째 form field 객체를 반환합니다.
     * @param index index 번째
     * @return form 객체
     */
    public FormItem getFormItem(int index) {
        return this.collection.getFormItem(index);
    }

    /**
     * 해당 키값의 form field 객체를 반환합니다.
     * @param name 키값
     * @return form 객체
     */
    public FormItem getFormItem(String name) {
        return this.collection.getFormItem(name);
    }

    /**
     * index 번째 form field 객체의 값을 반환합니다.
     * @param index index 번째
     * @return form 객체의 값
     */
    public String getFormItemValue(int index) {
        FormItem item = this.collection.getFormItem(index);
        if (item == null) {
            return null;
        }
        return item.getValue();
    }

    /**
     * name 키값의 form field 객체의 값을 반환합니다.
     * @param name 키값
     * @return form 객체의 값
     */
    public String getFormItemValue(String name) {
        FormItem item = this.collection.getFormItem(name);
        if (item == null) {
            return null;
        }
        return item.getValue();
    }

    /**
     * 동일한 키값을 프로그램 상으로 따로 구분할 수 있도록 목록 집합 형태로 반환합니다.
     * @param name field 배열 키
     * @return 동일 키값을 가지는 field 항목 객체들의 리스트
     */
    public List<FormItem> getFormItems(String name) {
        return this.collection.getFormItems(name);
    }

    /**
     * 전체 form field 객체들을 List 컬렉션 배열 개체로 반환합니다.
     * @return 전체 항목을 가리키는 리스트 객체
     */
    public List<FormItem> getFormItems() {
        return this.collection.getFormItems();
    }

    /**
     * index 번째 file field 객체를 반환합니다.
     * @param index index 번째
     * @return file field 객체
     */
    public FileItem getFileItem(int index) {
        return this.collection.getFileItem(index);
    }

    /**
     * name 키값과 일치하는 file field 객체를 반환합니다.
     * @param name 키값
     * @return file field 객체
     */
    public FileItem getFileItem(String name) {
        return this.collection.getFileItem(name);
    }

    /**
     * 첫번째 file field 객체를 반환합니다. 이 메서드는 전체 필드 중 파일이 한 개 있는 경우에 적합합니다.
     * @return 첫번째 file field 객체
     */
    public FileItem getFileItem() {
        return this.collection.getFileItem(0);
    }

    /**
     * 동일한 키값을 프로그램 상으로 따로 구분할 수 있도록 목록 집합 형태로 반환합니다.
     * @param name 동일한 키값
     * @return 동일 키값을 가리키는 배열의 리스트
     */
    public List<FileItem> getFileItems(String name) {
        return this.collection.getFileItems(name);
    }

    /**
     * 전체 file field 객체들을 List 컬렉션 배열 개체로 반환합니다.
     * @return 전체 항목을 가리키는 리스트
     */
    public List<FileItem> getFileItems() {
        return this.collection.getFileItems();
    }

    /**
     * 등록된 전체 파일 항목(file field item)들을 지정된 디렉터리에 저장합니다.
     * @param targetDirectoryPath 대상 디렉터리 경로
     * @param overwrite 기존 파일이 존재하는 경우 값을 덮어쓸지를 나타내는 플래그 (false인 경우 덮지 않음)
     * @param copy 등록 항목을 지정된 디렉터리에 copy할지를 나타내는 플래그 (false인 경우 move 함)
     * @throws IOException IO 예외
     */
    public void saveAll(String targetDirectoryPath, boolean overwrite, boolean copy) throws IOException {
        // The defaults are cloned so they stay unchanged. Settings not given here come from
        // defaultOption.
        BulkSaveOption option = (BulkSaveOption)this.defaultOption.clone();
        option.setTargetDirectoryPath(targetDirectoryPath);
        option.setOverwrite(overwrite);
        option.setCopy(copy);
        this.saveAll(option);
    }

    /**
     * 등록된 전체 file field item들을 지정된 디렉터리에 저장합니다.
     * @param targetDirectoryPath 대상 디렉터리 경로
     * @param overwrite true이면 기존 저장된 항목을 덮어씀을 나타내는 플래그
     */
    public void saveAll(String targetDirectoryPath, boolean overwrite) {
        BulkSaveOption option = (BulkSaveOption)this.defaultOption.clone();
        option.setTargetDirectoryPath(targetDirectoryPath);
        option.setOverwrite(overwrite);
        this.saveAll(option);
    }

    /**
     * 등록된 전체 file field item들을 지정된 디렉터리에 저장합니다.
     * @param targetDirectoryPath 대상 디렉터리 경로
     */
    public void saveAll(String targetDirectoryPath) {
        BulkSaveOption option = (BulkSaveOption)this.defaultOption.clone();
        option.setTargetDirectoryPath(targetDirectoryPath);
        this.saveAll(option);
    }

    /**
     * 등록된 전체 파일 항목(file field item)들을 기본 옵션의 디렉터리에 저장합니다.
     * @param overwrite 기존 파일이 존재하는 경우 값을 덮어쓸지를 나타내는 플래그 (false인 경우 덮지 않음)
     * @param copy 등록 항목을 지정된 디렉터리에 copy할지를 나타내는 플래그 (false인 경우 move 함)
     */
    public void saveAll(boolean overwrite, boolean copy) {
        BulkSaveOption option = (BulkSaveOption)this.defaultOption.clone();
        option.setOverwrite(overwrite);
        option.setCopy(copy);
        this.saveAll(option);
    }

    /**
     * 등록된 전체 file field item들을 기본 옵션의 디렉터리에 저장합니다.
     * @param overwrite true이면 기존 저장된 항목을 덮어씀을 나타내는 플래그
     */
    public void saveAll(boolean overwrite) {
        BulkSaveOption option = (BulkSaveOption)this.defaultOption.clone();
        option.setOverwrite(overwrite);
        this.saveAll(option);
    }

    /**
     * 등록된 전체 파일 항목(file field item)들을 기본 옵션에 따라 저장합니다.
     */
    public void saveAll() {
        // The cast picks the BulkSaveOption overload. A bare null would be ambiguous with
        // saveAll(String).
        this.saveAll((BulkSaveOption)null);
    }

    /**
     * 등록된 전체 파일 항목(file field item)들을, BulkSaveOption에 따라 저장합니다.
     * option이 null이면 기본 옵션을 사용합니다.
     * @param option 대량 저장 옵션
     */
    public void saveAll(BulkSaveOption option) {
        if (option == null) {
            // The defaults are only read here, so no clone is needed.
            option = this.defaultOption;
        }
        // One FileSaveOption is shared by all items.
        FileSaveOption fileOption = new FileSaveOption(option.getTargetDirectoryPath(), null,
                option.isOverwrite(), option.isCopy(), option.isNfc());
        for (FileItem item : this.getFileItems()) {
            // Ineligible items are skipped without error, and their temp files remain until close.
            if (item.isEligibleFile()) {
                item.save(fileOption);
            }
        }
    }
}
