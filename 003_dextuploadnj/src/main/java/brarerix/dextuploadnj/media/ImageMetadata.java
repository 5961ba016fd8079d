package brarerix.dextuploadnj.media;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
이미지 메타데이터 (EXIF)

<p>
JPEG 파일의 APP1 "Exif" 세그먼트에서 TIFF 헤더와 IFD0 항목을 읽는다.
파일이 없거나 JPEG이 아니거나 EXIF가 없으면 항목이 없는 인스턴스가 된다.
</p>
 */
public class ImageMetadata {

	/**
	 * IFD0 태그
	 */
	public enum Tag {
		/**
		 * 이미지 방향 (0x0112)
		 */
		Orientation(0x0112);

		private final int code;

		Tag(int code) {
			this.code = code;
		}
	}

	private final Map<Integer, IFDEntry> entries = new HashMap<Integer, IFDEntry>();

	ImageMetadata() {
	}

	/**
	 * 태그에 해당하는 IFD0 항목을 찾는다.
	 *
	 * @param tag 태그
	 * @return 항목, 없으면 null
	 */
	public IFDEntry findEntry(Tag tag) {
		return entries.get(tag.code);
	}

	/**
	 * 파일에서 메타데이터를 읽는다.
	 *
	 * @param file 이미지 파일, null 가능
	 * @return 메타데이터. file이 null이거나 EXIF가 없으면 항목이 없는 인스턴스
	 * @throws IOException 파일을 읽을 수 없거나 EXIF 구조가 잘못된 경우
	 */
	public static ImageMetadata parseMetadata(File file) throws IOException {
		ImageMetadata metadata = new ImageMetadata();
		if (file == null) {
			return metadata;
		}

		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			// A JPEG starts with SOI (FF D8); any other file has no EXIF to read here.
			if (in.read() != 0xFF || in.read() != 0xD8) {
				return metadata;
			}
			// Every marker before SOS (FF DA) carries a two-byte length that counts itself.
			// Scanning stops at SOS or EOI, after which only image data follows.
			while (true) {
				int marker = in.readUnsignedShort();
				if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
					break;
				}
				int length = in.readUnsignedShort() - 2;
				if (length < 0) {
					throw broken(file, null);
				}
				byte[] segment = new byte[length];
				in.readFully(segment);
				// An APP1 may also hold XMP, so only one that starts with "Exif\0\0" is parsed.
				if (marker == 0xFFE1 && length >= 6 && segment[0] == 'E' && segment[1] == 'x' && segment[2] == 'i' && segment[3] == 'f' && segment[4] == 0 && segment[5] == 0) {
					metadata.parseTiff(ByteBuffer.wrap(segment, 6, length - 6).slice(), file);
					break;
				}
			}
		} finally {
			in.close();
		}
		return metadata;
	}

	private void parseTiff(ByteBuffer tiff, File file) throws IOException {
		try {
			// The TIFF header is "II" (little endian) or "MM" (big endian), 42, and the offset of
			// IFD0 from the start of the header.
			if (tiff.get(0) == 'I' && tiff.get(1) == 'I') {
				tiff.order(ByteOrder.LITTLE_ENDIAN);
			} else if (tiff.get(0) == 'M' && tiff.get(1) == 'M') {
				tiff.order(ByteOrder.BIG_ENDIAN);
			} else {
				throw broken(file, null);
			}
			if (tiff.getShort(2) != 42) {
				throw broken(file, null);
			}
			int ifd = tiff.getInt(4);
			int count = tiff.getShort(ifd) & 0xFFFF;
			for (int i = 0; i < count; i++) {
				// Each entry is 12 bytes: tag, type, value count and the value itself when it fits
				// in 4 bytes, otherwise the offset of the value.
				int p = ifd + 2 + i * 12;
				int tag = tiff.getShort(p) & 0xFFFF;
				int type = tiff.getShort(p + 2) & 0xFFFF;
				long size = typeSize(type) * (tiff.getInt(p + 4) & 0xFFFFFFFFL);
				// An entry of an unknown type, or with no value, is skipped as TIFF readers are meant to.
				if (size == 0) {
					continue;
				}
				int offset = (size <= 4) ? p + 8 : tiff.getInt(p + 8);
				if (offset < 0 || offset + size > tiff.limit()) {
					throw broken(file, null);
				}
				byte[] data = new byte[(int) size];
				for (int j = 0; j < data.length; j++) {
					data[j] = tiff.get(offset + j);
				}
				entries.put(tag, new IFDEntry(type, data, tiff.order()));
			}
		} catch (IndexOutOfBoundsException e) {
			// An offset or count that points past the segment ends up here.
			throw broken(file, e);
		}
	}

	private static IOException broken(File file, Throwable cause) throws IOException {
		return new IOException(String.format("[DEXTNJ: ImageMetadata.parseMetadata] The metadata of the image file[%1$s] is broken.", file.getCanonicalPath()), cause);
	}

	private static int typeSize(int type) {
		switch (type) {
		case 1: // BYTE
		case 2: // ASCII
		case 6: // SBYTE
		case 7: // UNDEFINED
			return 1;
		case 3: // SHORT
		case 8: // SSHORT
			return 2;
		case 4: // LONG
		case 9: // SLONG
		case 11: // FLOAT
			return 4;
		case 5: // RATIONAL
		case 10: // SRATIONAL
		case 12: // DOUBLE
			return 8;
		default:
			return 0;
		}
	}
}
