/*
 * Wraps a decoded image in an object that can be resized, rotated, flipped, cropped, overlaid and
 * saved. The static factories first ask ImageIO whether any reader recognizes the file, then
 * decode its first image and map the reader's format name onto a Format. Every transform hands the
 * current image to ImageProcessor and returns a new ImageTool that has no file and the same
 * format, leaving this instance unchanged. Saving writes to disk and then records the target file
 * and format on this instance. Metadata is parsed from the image file only when first requested.
 */
package brarerix.dextuploadnj.media;

import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.NJIoUtil;
import brarerix.dextuploadnj.media.ImageOption.Axis;
import brarerix.dextuploadnj.media.ImageOption.Format;
import brarerix.dextuploadnj.media.ImageOption.Position;
import brarerix.dextuploadnj.media.ImageOption.Scaling;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class ImageTool {

	public static ImageTool getInstance(String filePath) throws IOException {
		return getInstance(new File(filePath));
	}

	/**
	 * Opens the file three separate times: once to check it is an image, once to decode it, and
	 * once more to read its format name. It returns null rather than throwing when no reader
	 * matches.
	 */
	public static ImageTool getInstance(File file) throws IOException {
		if (isImage(file)) {
			BufferedImage image = getImageFromFile(file);
			Format format = getImageFormat(getImageFormatName(file));
			return new ImageTool(image, file, format);
		} else {
			return null;
		}
	}

	/**
	 * The result has no file and no format, so getMetadata has no file to parse, and a format must
	 * be passed explicitly when saving.
	 */
	public static ImageTool getInstance(BufferedImage image) throws IOException {
		return new ImageTool(image, null, null);
	}

	/**
	 * Returns null when the item is not an eligible file, so callers must check the result before
	 * using it.
	 */
	public static ImageTool getInstance(FileItem item) throws IOException {
		if (item.isEligibleFile()) {
			return getInstance(item.getTempFile());
		} else {
			return null;
		}
	}

	/**
	 * Only the first reader ImageIO offers is used, and only image index 0 is decoded, so later
	 * frames of a multi-image file are ignored. Returns null if no reader matches, and throws
	 * IOException if the file is missing.
	 */
	private static BufferedImage getImageFromFile(File file) throws IOException {
		if (file.exists()) {
			BufferedImage image = null;
			FileInputStream fis = null;
			ImageInputStream iis = null;
			try {
				fis = new FileInputStream(file);
				iis = ImageIO.createImageInputStream(fis);

				Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
				if (iter.hasNext() == false) {
					return null;
				} else {
					ImageReader reader = iter.next();
					ImageReadParam param = reader.getDefaultReadParam();
					// The two true flags set seek-forward-only and ignore-metadata, because only
					// image 0 is read and metadata is parsed separately by ImageMetadata.
					reader.setInput(iis, true, true);
					try {
						image = reader.read(0, param);
					} finally {
						reader.dispose();
					}
					return image;
				}
			} finally {
				NJIoUtil.closeIO(iis);
				NJIoUtil.closeIO(fis);
			}
		} else {
			throw new IOException(String.format("[DEXTNJ: ImageTool.getImageFromFile] Image file[%1$s] does not exist.", file.getCanonicalPath()));
		}
	}

	/**
	 * Uses only the first reader's format name and never sets an input on that reader. A null
	 * result means no registered reader recognized the stream, and isImage relies on that to tell
	 * images from other files.
	 */
	private static String getImageFormatName(File input) throws IOException {
		FileInputStream fis = null;
		ImageInputStream iis = null;
		String formatName;
		try {
			fis = new FileInputStream(input);
			iis = ImageIO.createImageInputStream(fis);

			Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
			if (iter.hasNext() == false) {
				return null;
			} else {
				ImageReader reader = iter.next();
				fis.close();
				try {
					formatName = reader.getFormatName();
				} finally {
					reader.dispose();
				}
			}
		} finally {
			NJIoUtil.closeIO(iis);
			NJIoUtil.closeIO(fis);
		}

		return formatName;
	}

	/**
	 * Matches by substring on the upper-cased name, so "jpeg" becomes "JPEG" and maps to Jpg.
	 * "JPEG" does not contain "JPG", so both checks are needed. Any name outside the four families
	 * yields null, leaving the tool without a format.
	 */
	private static Format getImageFormat(String formatName) {
		String upper = formatName.toUpperCase();
		if (upper.indexOf("JPG") >= 0)
			return Format.Jpg;
		if (upper.indexOf("JPEG") >= 0)
			return Format.Jpg;
		if (upper.indexOf("GIF") >= 0)
			return Format.Gif;
		if (upper.indexOf("PNG") >= 0)
			return Format.Png;
		if (upper.indexOf("BMP") >= 0)
			return Format.Bmp;
		return null;
	}

	public static boolean isImage(String filePath) throws IOException {
		return isImage(new File(filePath));
	}

	public static boolean isImage(File file) throws IOException {
		String name = getImageFormatName(file);

		// An image reader recognized the file's format.
		return name != null;
	}

	public static boolean isImage(FileItem item) throws IOException {
		if (item.isEligibleFile()) {
			return isImage(item.getTempFile());
		} else {
			return false;
		}
	}

	/**
	 * Shared by every transform as its source, and never modified by the transforms themselves.
	 */
	private BufferedImage image;
	/**
	 * Null for instances made from a BufferedImage or produced by a transform; set by save.
	 */
	private File imageFile;
	private Format format;
	/**
	 * Lazily filled by getMetadata; null until the first call.
	 */
	private ImageMetadata metadata;

	/**
	 * Package-private, so callers outside the package go through getInstance. Metadata always
	 * starts empty, even for a file-backed image.
	 */
	ImageTool(BufferedImage image, File imageFile, Format format) {
		setImage(image);
		setImageFile(imageFile);
		setFormat(format);
		setMetadata(null);
	}

	public Format getFormat() {
		return format;
	}

	public void setFormat(Format format) {
		this.format = format;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}

	public File getImageFile() {
		return imageFile;
	}

	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	/**
	 * Reads every pixel as a packed ARGB int and writes it into a TYPE_INT_RGB image, which has no
	 * alpha, so alpha is dropped but the colour bits stay. For a 1000×800 image this buffers
	 * 800,000 ints at once.
	 */
	private BufferedImage argb2Rgb(BufferedImage source) {
		int w = source.getWidth();
		int h = source.getHeight();

		int[] pixels = new int[w * h];
		source.getRGB(0, 0, w, h, pixels, 0, w);

		BufferedImage newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		newImage.setRGB(0, 0, w, h, pixels, 0, w);
		return newImage;
	}

	/**
	 * Stretches to exactly width×height with the LeftTop position and a black background. The
	 * format is carried over, but the file and metadata are not.
	 */
	public ImageTool resize(int width, int height, Object hint, boolean hightQuality) {
		BufferedImage nImage = ImageProcessor.resize(image, width, height, Scaling.Stretch, Position.LeftTop, Color.BLACK, hint, hightQuality);
		return new ImageTool(nImage, null, getFormat());
	}

	/**
	 * Ratios are applied to the current size and truncated: 333 × 0.5f = 166.5 becomes 166.
	 */
	public ImageTool resize(float widthRatio, float heightRatio, Object hint, boolean hightQuality) {
		int nw = (int) (getWidth() * widthRatio);
		int nh = (int) (getHeight() * heightRatio);

		return resize(nw, nh, hint, hightQuality);
	}

	/**
	 * Unlike resize, it passes a null background to ImageProcessor.
	 */
	public ImageTool resizeUniform(int width, int height, Object hint, boolean hightQuality) {
		BufferedImage nImage = ImageProcessor.resize(image, width, height, Scaling.Uniform, Position.LeftTop, null, hint, hightQuality);
		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool resizeUniform(float widthRatio, float heightRatio, Object hint, boolean hightQuality) {
		int nw = (int) (getWidth() * widthRatio);
		int nh = (int) (getHeight() * heightRatio);
		return resizeUniform(nw, nh, hint, hightQuality);
	}

	/**
	 * This overload passes a null background; the next one lets the caller choose it.
	 */
	public ImageTool resizeUniformToFit(int width, int height, Position position, Object hint, boolean hightQuality) {
		BufferedImage nImage = ImageProcessor.resize(image, width, height, Scaling.UniformToFit, position, null, hint, hightQuality);
		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool resizeUniformToFit(float widthRatio, float heightRatio, Position position, Object hint, boolean hightQuality) {
		int nw = (int) (getWidth() * widthRatio);
		int nh = (int) (getHeight() * heightRatio);
		return resizeUniformToFit(nw, nh, position, hint, hightQuality);
	}

	public ImageTool resizeUniformToFit(int width, int height, Position position, Color bgColor, Object hint, boolean hightQuality) {
		BufferedImage nImage = ImageProcessor.resize(image, width, height, Scaling.UniformToFit, position, bgColor, hint, hightQuality);
		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool resizeUniformToFit(float widthRatio, float heightRatio, Position position, Color bgColor, Object hint, boolean hightQuality) {
		int nw = (int) (getWidth() * widthRatio);
		int nh = (int) (getHeight() * heightRatio);

		return resizeUniformToFit(nw, nh, position, bgColor, hint, hightQuality);
	}

	public ImageTool resizeUniformToFill(int width, int height, Position position, Object hint, boolean hightQuality) {
		BufferedImage nImage = ImageProcessor.resize(image, width, height, Scaling.UniformToFill, position, null, hint, hightQuality);
		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool resizeUniformToFill(float widthRatio, float heightRatio, Position position, Object hint, boolean hightQuality) {
		int nw = (int) (getWidth() * widthRatio);
		int nh = (int) (getHeight() * heightRatio);
		return resizeUniformToFill(nw, nh, position, hint, hightQuality);
	}

	public ImageTool rotate(double degree, Color bgColor, Object hint) {
		BufferedImage nImage = ImageProcessor.rotate(image, degree, bgColor, hint);
		return new ImageTool(nImage, null, getFormat());
	}

	/**
	 * Requires getMetadata to succeed, which needs an image file, so an instance without a file
	 * has none to parse. Orientation 3 maps to -180, 6 to 90 and 8 to -90 degrees. Any other
	 * value, or a missing entry, returns a new tool that shares the same BufferedImage rather than
	 * a copy.
	 */
	public ImageTool rotateAuto(Object hint) throws IOException {
		ImageMetadata targetMeta = getMetadata();
		IFDEntry entry = targetMeta.findEntry(ImageMetadata.Tag.Orientation);
		if (entry == null) {
			return new ImageTool(getImage(), null, getFormat());
		}
		int orientationVal = entry.getDataInt();

		double degree = 0;
		if (orientationVal == 3) {
			degree = -180;
		} else if (orientationVal == 6) {
			degree = 90;
		} else if (orientationVal == 8) {
			degree = -90;
		} else {
			degree = 0;
		}

		if (degree != 0) {
			BufferedImage nImage = ImageProcessor.rotate(image, degree, null, hint);
			return new ImageTool(nImage, null, getFormat());
		}

		return new ImageTool(getImage(), null, getFormat());
	}

	/**
	 * A positive angle is clockwise and a negative one counter-clockwise, matching the 90/-90 pair
	 * below. A null background is used.
	 */
	public ImageTool rotate90CW(Object hint) {
		BufferedImage nImage = ImageProcessor.rotate(image, 90, null, hint);

		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool rotate90CCW(Object hint) {
		BufferedImage nImage = ImageProcessor.rotate(image, -90, null, hint);

		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool rotate180CW(Object hint) {
		BufferedImage nImage = ImageProcessor.rotate(image, 180, null, hint);

		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool rotate180CCW(Object hint) {
		BufferedImage nImage = ImageProcessor.rotate(image, -180, null, hint);

		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool flip(Axis axis, Object hint) {
		BufferedImage nImage = ImageProcessor.flip(image, axis, hint);
		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool flipX(Object hint) {
		BufferedImage nImage = ImageProcessor.flip(image, Axis.X, hint);
		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool flipY(Object hint) {
		BufferedImage nImage = ImageProcessor.flip(image, Axis.Y, hint);
		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool crop(int x, int y, int width, int height) {
		BufferedImage nImage = ImageProcessor.crop(image, x, y, width, height);
		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool overlay(BufferedImage over, int x, int y, float alpha) {
		BufferedImage nImage = ImageProcessor.overlay(image, over, x, y, alpha);
		return new ImageTool(nImage, null, getFormat());
	}

	/**
	 * getTargetPosition derives the top-left point from the overlay size and this image's size,
	 * and that point is then used as for the x/y overload.
	 */
	public ImageTool overlay(BufferedImage over, Position position, float alpha) {
		Point pos = ImageProcessor.getTargetPosition(position, over.getWidth(), over.getHeight(), getWidth(), getHeight());
		BufferedImage nImage = ImageProcessor.overlay(image, over, pos.x, pos.y, alpha);
		return new ImageTool(nImage, null, getFormat());
	}

	public ImageTool overlay(String text, int x, int y, float alpha, Font font, Color fontColor) {
		BufferedImage nImage = ImageProcessor.overlay(image, text, x, y, alpha, font, fontColor);
		return new ImageTool(nImage, null, getFormat());
	}

	/**
	 * A directory target is rejected. A missing target has its parent folders created and is
	 * created as an empty file before encoding, so that file stays on disk even if the write later
	 * fails. When the target exists and overwrite is false, NJIoUtil picks a unique file in the
	 * same folder instead, so the returned path can differ from the one given.
	 */
	public String save(File target, Format format, boolean overwrite) throws IOException {
		if (target.isDirectory()) {
			throw new IllegalArgumentException(String.format(Locale.ENGLISH, "[DEXTNJ: ImageTool.save] Image path[%1$s] to save is not a file, but a directory.", target.getCanonicalPath()));
		}
		if (target.exists() == false) {
			File parent = target.getParentFile();
			if (parent != null && parent.exists() == false) {
				parent.mkdirs();
			}
			target.createNewFile();
		} else if (false == overwrite) {
			target = NJIoUtil.getUniqueFile(target.getParentFile(), target.getName(), true);
		}

		// JPEG and BMP cannot keep an alpha channel, so drop it for those formats.
		BufferedImage source = (image.getTransparency() != Transparency.OPAQUE && (format == Format.Jpg || format == Format.Bmp)) ? argb2Rgb(image) : image;
		// JPEG goes through an explicit ImageWriter so the compression quality can be set to 1.0f,
		// the highest quality. The first writer found for "JPEG" is used and is disposed even if
		// writing fails.
		if (format == Format.Jpg) {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("JPEG").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(1.0f);

			ImageOutputStream ios = null;
			try {
				ios = ImageIO.createImageOutputStream(target);
				writer.setOutput(ios);
				writer.write(null, new IIOImage(source, null, null), param);
			} finally {
				writer.dispose();
				if (ios != null) {
					ios.close();
				}
			}

		} else {
			// The writer name is the upper-cased toString of the Format, for example Png becomes
			// "PNG". A false result means ImageIO had no writer for that name.
			if (ImageIO.write(source, format.toString().toUpperCase(), target) == false) {
				throw new RuntimeException(String.format(Locale.ENGLISH, "[DEXTNJ: ImageTool.save] '%1$s' type is not a proper format to save images.", format));
			}
		}
		// Only the file and format are updated; any metadata cached earlier is kept, so
		// getMetadata does not re-parse the newly written file.
		setImageFile(target);
		setFormat(format);

		return target.getCanonicalPath();
	}

	/**
	 * Defaults to overwriting an existing target; the saveToX helpers below do the same when no
	 * flag is given.
	 */
	public String save(File target, Format format) throws IOException {
		return save(target, format, true);
	}

	public String saveToJpeg(File target) throws IOException {
		return save(target, Format.Jpg, true);
	}

	public String saveToJpeg(File target, boolean overwrite) throws IOException {
		return save(target, Format.Jpg, overwrite);
	}

	public String saveToPng(File target) throws IOException {
		return save(target, Format.Png, true);
	}

	public String saveToPng(File target, boolean overwrite) throws IOException {
		return save(target, Format.Png, overwrite);
	}

	public String saveToGif(File target) throws IOException {
		return save(target, Format.Gif, true);
	}

	public String saveToGif(File target, boolean overwrite) throws IOException {
		return save(target, Format.Gif, overwrite);
	}

	public String saveToBmp(File target) throws IOException {
		return save(target, Format.Bmp, true);
	}

	public String saveToBmp(File target, boolean overwrite) throws IOException {
		return save(target, Format.Bmp, overwrite);
	}

	/**
	 * Parses once and caches the result. If parsing returns null, the next call tries again. The
	 * file comes from getImageFile, which is null for transformed instances and for those made
	 * from a BufferedImage.
	 */
	public ImageMetadata getMetadata() throws IOException {
		if (metadata == null) {
			setMetadata(ImageMetadata.parseMetadata(getImageFile()));
		}
		return metadata;
	}

	public void setMetadata(ImageMetadata metadata) {
		this.metadata = metadata;
	}
}
