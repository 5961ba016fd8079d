package brarerix.dextuploadnj.media;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
EXIF IFD(Image File Directory) 항목

<p>
TIFF 구조의 IFD에 담긴 항목 하나의 자료형, 개수, 값 바이트를 보관한다.
값 바이트는 원래 파일의 바이트 순서를 따른다.
</p>
 */
public class IFDEntry {

	private final int type;
	private final byte[] data;
	private final ByteOrder order;

	IFDEntry(int type, byte[] data, ByteOrder order) {
		this.type = type;
		this.data = data;
		this.order = order;
	}

	/**
	 * 항목의 첫 번째 값을 정수로 반환한다.
	 * <p>
	 * BYTE, SBYTE, UNDEFINED, SHORT, SSHORT, LONG, SLONG 형식만 정수로 읽을 수 있다.
	 * </p>
	 *
	 * @return 항목의 첫 번째 값
	 */
	public int getDataInt() {
		ByteBuffer buffer = ByteBuffer.wrap(data).order(order);
		// The TIFF field types 1 to 12 are BYTE, ASCII, SHORT, LONG, RATIONAL, SBYTE, UNDEFINED,
		// SSHORT, SLONG, SRATIONAL, FLOAT and DOUBLE.
		switch (type) {
		case 1:
		case 7:
			if (data.length >= 1) return buffer.get() & 0xFF;
			break;
		case 6:
			if (data.length >= 1) return buffer.get();
			break;
		case 3:
			if (data.length >= 2) return buffer.getShort() & 0xFFFF;
			break;
		case 8:
			if (data.length >= 2) return buffer.getShort();
			break;
		case 4:
		case 9:
			if (data.length >= 4) return buffer.getInt();
			break;
		default:
			break;
		}
		throw new IllegalStateException(String.format(Locale.ENGLISH, "[DEXTNJ: IFDEntry.getDataInt] The entry of type %1$d with %2$d bytes has no integer value.", type, data.length));
	}
}
