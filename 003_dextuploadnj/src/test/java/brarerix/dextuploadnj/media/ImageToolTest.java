/*
 * Exercises ImageTool on a small four-colour image. It covers loading from files and from uploaded
 * FileItems, the resize modes, rotations and flips, cropping, image and text overlays, saving in
 * each Format, and EXIF-driven rotation. Most checks read single pixels at the centre of a
 * quadrant, where nearest-neighbour scaling keeps the exact colour. The upload case builds its
 * multipart body by hand and needs a licence file and a temp repository, like the other FileUpload
 * tests.
 */
package brarerix.dextuploadnj.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.media.ImageOption.Format;
import brarerix.dextuploadnj.media.ImageOption.Position;
import brarerix.dextuploadnj.support.common.FileUpload;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

class ImageToolTest {

	/**
	 * Opaque ARGB values, the form BufferedImage.getRGB returns, so they compare directly with
	 * pixel reads.
	 */
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00;
	/**
	 * Nearest-neighbour interpolation copies source pixels without blending, so the asserted
	 * colours stay exact after scaling or turning.
	 */
	private static final Object NEAREST = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;

	@TempDir
	File dir;

	/** 40 x 20: red left-top, green right-top, blue left-bottom, yellow right-bottom quadrant. */
	private static BufferedImage sample(int type) {
		BufferedImage image = new BufferedImage(40, 20, type);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 20, 10);
		g.setColor(Color.GREEN);
		g.fillRect(20, 0, 20, 10);
		g.setColor(Color.BLUE);
		g.fillRect(0, 10, 20, 10);
		g.setColor(Color.YELLOW);
		g.fillRect(20, 10, 20, 10);
		g.dispose();
		return image;
	}

	/**
	 * Encodes in memory with ImageIO, so each test gets real PNG, GIF or JPEG bytes without
	 * fixture files.
	 */
	private static byte[] encode(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	@Test
	void loadsFromFileAndUploadedItem() throws Exception {
		File png = new File(dir, "a.png");
		Files.write(png.toPath(), encode(sample(BufferedImage.TYPE_INT_RGB), "png"));
		File text = new File(dir, "a.txt");
		Files.write(text.toPath(), "not an image".getBytes(StandardCharsets.US_ASCII));

		ImageTool tool = ImageTool.getInstance(png);
		assertEquals(Format.Png, tool.getFormat());
		assertEquals(RED, tool.getImage().getRGB(5, 5));
		assertFalse(ImageTool.isImage(text));
		// A file that is not an image makes isImage false and getInstance return null rather than
		// throw.
		assertNull(ImageTool.getInstance(text));

		// FileUpload refuses to prepare without a licence, so the same PID and SN file the other
		// tests use is written here.
		File licence = new File(dir, "license.lic");
		Files.write(licence.toPath(), "PID=BRARERIX\nSN=BRARERIX\n".getBytes(StandardCharsets.US_ASCII));
		File temp = new File(dir, "temp");
		temp.mkdirs();
		Environment env = new Environment();
		env.setLicenseFilePath(licence.getAbsolutePath());
		env.setTempRepository(temp.getAbsolutePath());

		String boundary = "----imagetest";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"img\"; filename=\"a.gif\"\r\nContent-Type: image/gif\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(encode(sample(BufferedImage.TYPE_INT_RGB), "gif"));
		// The leading CRLF ends the GIF part's data. The second part is plain text, so one upload
		// holds an image item and a non-image item.
		body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nnot an image\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
		request.setContentType("multipart/form-data; boundary=" + boundary);
		request.setContent(body.toByteArray());

		FileUpload upload = new FileUpload(request, env);
		try {
			upload.prepare();
			FileItem img = upload.getFileItem("img");
			assertTrue(ImageTool.isImage(img));
			ImageTool uploaded = ImageTool.getInstance(img);
			assertEquals(Format.Gif, uploaded.getFormat());
			assertEquals(40, uploaded.getWidth());
			// Pixel (35, 15) lies in the bottom-right quadrant, so a yellow read shows the GIF
			// decoded with its layout intact.
			assertEquals(YELLOW, uploaded.getImage().getRGB(35, 15));
			assertFalse(ImageTool.isImage(upload.getFileItem("doc")));
		} finally {
			upload.close();
		}
	}

	@Test
	void resizesInEachScaling() throws Exception {
		ImageTool tool = ImageTool.getInstance(sample(BufferedImage.TYPE_INT_RGB));

		// The 10 x 30 target ignores the 2:1 aspect ratio, and both dimensions are taken exactly.
		BufferedImage stretched = tool.resize(10, 30, NEAREST, false).getImage();
		assertEquals(10, stretched.getWidth());
		assertEquals(30, stretched.getHeight());
		// High quality reaches 10 x 5 by halving 40 x 20 twice.
		BufferedImage halved = tool.resize(0.25f, 0.25f, RenderingHints.VALUE_INTERPOLATION_BILINEAR, true).getImage();
		assertEquals(10, halved.getWidth());
		assertEquals(5, halved.getHeight());

		// The 20 x 20 box keeps the 2:1 ratio: the width limit gives 20 x 10, which fits under the
		// height limit.
		BufferedImage uniform = tool.resizeUniform(20, 20, NEAREST, false).getImage();
		assertEquals(20, uniform.getWidth());
		assertEquals(10, uniform.getHeight());

		// 20 x 10 centred on a white 20 x 20 canvas: rows 0-4 and 15-19 are padding.
		BufferedImage fit = tool.resizeUniformToFit(20, 20, Position.CenterCenter, Color.WHITE, NEAREST, false).getImage();
		assertEquals(20, fit.getWidth());
		assertEquals(20, fit.getHeight());
		assertEquals(0xFFFFFFFF, fit.getRGB(2, 2));
		assertEquals(0xFFFFFFFF, fit.getRGB(17, 17));
		// Row 7 is row 2 of the centred 20 x 10 image, in its top half, and column 2 is on the
		// left, hence red. Likewise (17, 12) is scaled row 7 on the right, hence yellow.
		assertEquals(RED, fit.getRGB(2, 7));
		assertEquals(YELLOW, fit.getRGB(17, 12));

		// 40 x 20 is scaled to 20 x 10 and the right 10 x 10 is kept.
		BufferedImage fill = tool.resizeUniformToFill(10, 10, Position.RightTop, NEAREST, false).getImage();
		assertEquals(10, fill.getWidth());
		assertEquals(10, fill.getHeight());
		// The kept right half spans scaled columns 10-19, so (2, 2) reads scaled (12, 2), which is
		// green. (7, 7) reads scaled (17, 7), which is yellow.
		assertEquals(GREEN, fill.getRGB(2, 2));
		assertEquals(YELLOW, fill.getRGB(7, 7));
	}

	@Test
	void rotatesAndFlips() throws Exception {
		ImageTool tool = ImageTool.getInstance(sample(BufferedImage.TYPE_INT_RGB));

		// Turning clockwise sends source (x, y) to (19 - y, x). So (15, 5) comes from source (5,
		// 4), red; (5, 5) from (5, 14), blue; and (5, 35) from (35, 14), yellow.
		BufferedImage cw = tool.rotate90CW(NEAREST).getImage();
		assertEquals(20, cw.getWidth());
		assertEquals(40, cw.getHeight());
		assertEquals(RED, cw.getRGB(15, 5));
		assertEquals(BLUE, cw.getRGB(5, 5));
		assertEquals(YELLOW, cw.getRGB(5, 35));

		// At 180 degrees with a null background the canvas stays 40 x 20, and each corner pixel
		// swaps with the opposite one.
		BufferedImage half = tool.rotate(180, null, NEAREST).getImage();
		assertEquals(40, half.getWidth());
		assertEquals(RED, half.getRGB(39, 19));
		assertEquals(YELLOW, half.getRGB(0, 0));

		// 45 degrees needs a canvas of (40 + 20) * cos 45 = 42.4, and the corners show the background.
		BufferedImage turned = tool.rotate(45, Color.WHITE, NEAREST).getImage();
		assertEquals(43, turned.getWidth());
		assertEquals(43, turned.getHeight());
		// The top-left corner lies outside the turned rectangle, so it shows the white background.
		assertEquals(0xFFFFFFFF, turned.getRGB(0, 0));

		// flipX maps column 35 to source column 4, which is red. flipY maps row 15 to source row
		// 4, also red.
		assertEquals(RED, tool.flipX(NEAREST).getImage().getRGB(35, 5));
		assertEquals(RED, tool.flipY(NEAREST).getImage().getRGB(5, 15));
	}

	@Test
	void cropsAndOverlays() throws Exception {
		ImageTool tool = ImageTool.getInstance(sample(BufferedImage.TYPE_INT_RGB));

		// The region starts at (20, 10) and is 20 x 10, so it is exactly the yellow quadrant.
		BufferedImage crop = tool.crop(20, 10, 20, 10).getImage();
		assertEquals(20, crop.getWidth());
		assertEquals(10, crop.getHeight());
		assertEquals(YELLOW, crop.getRGB(0, 0));

		// A new TYPE_INT_RGB image starts all zero, so the 4 x 4 mark is opaque black.
		BufferedImage mark = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		BufferedImage marked = tool.overlay(mark, Position.RightBottom, 1f).getImage();
		// RightBottom places the mark over columns 36-39 and rows 16-19. The pixel just outside at
		// (35, 15) keeps the image's yellow.
		assertEquals(0xFF000000, marked.getRGB(36, 16));
		assertEquals(YELLOW, marked.getRGB(35, 15));
		assertEquals(RED, tool.getImage().getRGB(5, 5));

		BufferedImage black = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		BufferedImage texted = ImageTool.getInstance(black).overlay("W", 2, 2, 1f, new Font(Font.SANS_SERIF, Font.BOLD, 14), Color.WHITE).getImage();
		int lit = 0;
		for (int y = 0; y < 20; y++) {
			for (int x = 0; x < 40; x++) {
				// The alpha byte is masked off, so only pixels with any colour count as lit.
				if ((texted.getRGB(x, y) & 0xFFFFFF) != 0) {
					lit++;
				}
			}
		}
		// More than ten lit pixels shows the glyph was drawn; the test does not check where.
		assertTrue(lit > 10);
	}

	@Test
	void savesInEachFormat() throws Exception {
		// The source has an alpha channel, and every Format must still save it and reload it at 40
		// x 20.
		ImageTool tool = ImageTool.getInstance(sample(BufferedImage.TYPE_INT_ARGB));
		for (Format format : Format.values()) {
			// The out directory does not exist yet, so save has to create it before writing.
			File target = new File(dir, "out/image." + format.name().toLowerCase());
			// With true, save writes to the given file and returns its canonical path.
			assertEquals(target.getCanonicalPath(), tool.save(target, format, true));
			ImageTool saved = ImageTool.getInstance(target);
			assertEquals(format, saved.getFormat());
			assertEquals(40, saved.getWidth());
			assertEquals(20, saved.getHeight());
		}

		File existing = new File(dir, "out/image.png");
		// With false and image.png already present, save picks image(0).png instead and returns
		// that path.
		String unique = tool.save(existing, Format.Png, false);
		assertEquals(new File(dir, "out/image(0).png").getCanonicalPath(), unique);
		assertTrue(ImageTool.isImage(unique));
	}

	@Test
	void rotatesByExifOrientation() throws Exception {
		// EXIF data may use either TIFF byte order, so the segment is built once little-endian and
		// once big-endian.
		for (boolean littleEndian : new boolean[] { true, false }) {
			File jpeg = new File(dir, "exif-" + littleEndian + ".jpg");
			Files.write(jpeg.toPath(), withOrientation(encode(sample(BufferedImage.TYPE_INT_RGB), "jpg"), 6, littleEndian));

			ImageTool tool = ImageTool.getInstance(jpeg);
			assertEquals(6, tool.getMetadata().findEntry(ImageMetadata.Tag.Orientation).getDataInt());
			// Orientation 6 makes rotateAuto turn the image a quarter clockwise, so 40 x 20
			// becomes 20 x 40.
			BufferedImage turned = tool.rotateAuto(NEAREST).getImage();
			assertEquals(20, turned.getWidth());
			assertEquals(40, turned.getHeight());
			Color red = new Color(turned.getRGB(14, 10));
			// JPEG is lossy, so red is checked with thresholds. (14, 10) comes from source (10, 5)
			// in the red quadrant.
			assertTrue(red.getRed() > 200 && red.getGreen() < 60 && red.getBlue() < 60, red.toString());
		}

		// A tool from a bare image has no file and so no EXIF: it stays as it is.
		ImageTool bare = ImageTool.getInstance(sample(BufferedImage.TYPE_INT_RGB));
		assertEquals(40, bare.rotateAuto(null).getWidth());
	}

	/** Inserts after SOI an APP1 "Exif" segment whose TIFF IFD0 holds only Orientation (SHORT). */
	private static byte[] withOrientation(byte[] jpeg, int orientation, boolean littleEndian) {
		ByteArrayOutputStream tiff = new ByteArrayOutputStream();
		// The two identical letters are the TIFF byte-order mark. They are followed by 42 and then
		// offset 8, where IFD0 starts right after this 8-byte header.
		tiff.write(littleEndian ? 'I' : 'M');
		tiff.write(littleEndian ? 'I' : 'M');
		write(tiff, 42, 2, littleEndian);
		write(tiff, 8, 4, littleEndian);
		// Sets a count of one IFD entry: tag 0x0112, type 3 (SHORT), and a count of 1.
		write(tiff, 1, 2, littleEndian);
		write(tiff, 0x0112, 2, littleEndian);
		write(tiff, 3, 2, littleEndian);
		write(tiff, 1, 4, littleEndian);
		// The SHORT value fills 2 bytes of the 4-byte value field, so 2 zero bytes pad it. The
		// final 4 zero bytes mark that no further IFD follows.
		write(tiff, orientation, 2, littleEndian);
		write(tiff, 0, 2, littleEndian);
		write(tiff, 0, 4, littleEndian);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the 2-byte start-of-image marker first, so the APP1 segment comes right after it.
		out.write(jpeg, 0, 2);
		out.write(0xFF);
		out.write(0xE1);
		// JPEG segment lengths are always big-endian and include their own 2 bytes. With the
		// 6-byte "Exif" header and the 26-byte TIFF block the length is 34.
		write(out, 2 + 6 + tiff.size(), 2, false);
		out.write("Exif\0\0".getBytes(StandardCharsets.US_ASCII), 0, 6);
		out.write(tiff.toByteArray(), 0, tiff.size());
		out.write(jpeg, 2, jpeg.length - 2);
		return out.toByteArray();
	}

	/**
	 * Writes the low byte first when littleEndian: 42 in 2 bytes becomes 2A 00, otherwise 00 2A.
	 */
	private static void write(ByteArrayOutputStream out, int value, int bytes, boolean littleEndian) {
		for (int i = 0; i < bytes; i++) {
			int shift = 8 * (littleEndian ? i : bytes - 1 - i);
			out.write((value >> shift) & 0xFF);
		}
	}
}
