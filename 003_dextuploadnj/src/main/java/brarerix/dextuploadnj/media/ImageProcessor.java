package brarerix.dextuploadnj.media;

import brarerix.dextuploadnj.media.ImageOption.Axis;
import brarerix.dextuploadnj.media.ImageOption.Position;
import brarerix.dextuploadnj.media.ImageOption.Scaling;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
Java2D 이미지 처리 도구

<p>
모든 메서드는 원본 이미지를 바꾸지 않고 새 이미지를 만들어 반환한다.
hint 인자는 {@link RenderingHints#KEY_INTERPOLATION}의 값(예: {@link RenderingHints#VALUE_INTERPOLATION_BILINEAR})이며, null이면 Java2D 기본값을 쓴다.
</p>
 */
public class ImageProcessor {

	/**
	 * 이미지 크기를 조정한다.
	 *
	 * @param image 원본 이미지
	 * @param width 목표 너비
	 * @param height 목표 높이
	 * @param scaling 크기 조정 방식
	 * @param position UniformToFit에서 이미지를 놓을 위치, UniformToFill에서 남길 영역의 위치
	 * @param background UniformToFit의 배경색. null이면 칠하지 않는다.
	 * @param hint 보간 방식
	 * @param highQuality true이면 절반씩 여러 단계로 줄이고 품질 우선 렌더링을 쓴다.
	 * @return 크기가 조정된 새 이미지
	 */
	public static BufferedImage resize(BufferedImage image, int width, int height, Scaling scaling, Position position, Color background, Object hint, boolean highQuality) {
		int w = image.getWidth();
		int h = image.getHeight();
		// Stretch and the default use background for nothing; only UniformToFit paints it.
		switch (scaling) {
		case Uniform: {
			double ratio = Math.min((double) width / w, (double) height / h);
			return scale(image, scaledLength(w, ratio), scaledLength(h, ratio), hint, highQuality);
		}
		case UniformToFit: {
			double ratio = Math.min((double) width / w, (double) height / h);
			BufferedImage scaled = scale(image, scaledLength(w, ratio), scaledLength(h, ratio), hint, highQuality);
			BufferedImage canvas = createCanvas(image, width, height);
			Graphics2D g = canvas.createGraphics();
			try {
				fill(g, background, width, height);
				Point p = getTargetPosition(position, scaled.getWidth(), scaled.getHeight(), width, height);
				g.drawImage(scaled, p.x, p.y, null);
			} finally {
				g.dispose();
			}
			return canvas;
		}
		case UniformToFill: {
			double ratio = Math.max((double) width / w, (double) height / h);
			BufferedImage scaled = scale(image, scaledLength(w, ratio), scaledLength(h, ratio), hint, highQuality);
			Point p = getTargetPosition(position, width, height, scaled.getWidth(), scaled.getHeight());
			return crop(scaled, p.x, p.y, width, height);
		}
		default:
			return scale(image, width, height, hint, highQuality);
		}
	}

	/**
	 * 이미지를 시계 방향으로 회전한다. 캔버스는 회전한 이미지 전체가 들어가는 크기로 만들어진다.
	 *
	 * @param image 원본 이미지
	 * @param degree 회전 각도(도). 음수이면 반시계 방향
	 * @param background 회전 후 빈 모서리의 배경색. null이면 칠하지 않는다.
	 * @param hint 보간 방식
	 * @return 회전된 새 이미지
	 */
	public static BufferedImage rotate(BufferedImage image, double degree, Color background, Object hint) {
		double radian = Math.toRadians(degree);
		double sin = Math.abs(Math.sin(radian));
		double cos = Math.abs(Math.cos(radian));
		int w = image.getWidth();
		int h = image.getHeight();
		// The small margin keeps floating error at right angles (cos of 90 degrees is 6e-17) from
		// adding a pixel.
		int nw = (int) Math.ceil(w * cos + h * sin - 1e-9);
		int nh = (int) Math.ceil(w * sin + h * cos - 1e-9);

		BufferedImage canvas = createCanvas(image, nw, nh);
		Graphics2D g = createGraphics(canvas, hint, false);
		try {
			fill(g, background, nw, nh);
			// With y pointing down, a positive angle turns the image clockwise about its centre.
			g.translate(nw / 2.0, nh / 2.0);
			g.rotate(radian);
			g.translate(-w / 2.0, -h / 2.0);
			g.drawImage(image, 0, 0, null);
		} finally {
			g.dispose();
		}
		return canvas;
	}

	/**
	 * 이미지를 뒤집는다.
	 *
	 * @param image 원본 이미지
	 * @param axis X이면 좌우, Y이면 상하를 바꾼다.
	 * @param hint 보간 방식
	 * @return 뒤집힌 새 이미지
	 */
	public static BufferedImage flip(BufferedImage image, Axis axis, Object hint) {
		int w = image.getWidth();
		int h = image.getHeight();
		BufferedImage canvas = createCanvas(image, w, h);
		Graphics2D g = createGraphics(canvas, hint, false);
		try {
			// Swapped destination corners make drawImage mirror the source.
			if (axis == Axis.X) {
				g.drawImage(image, w, 0, 0, h, 0, 0, w, h, null);
			} else {
				g.drawImage(image, 0, h, w, 0, 0, 0, w, h, null);
			}
		} finally {
			g.dispose();
		}
		return canvas;
	}

	/**
	 * 이미지의 일부 영역을 잘라낸다. 영역이 이미지를 벗어나면 {@link java.awt.image.RasterFormatException}이 발생한다.
	 *
	 * @param image 원본 이미지
	 * @param x 영역의 왼쪽 좌표
	 * @param y 영역의 위쪽 좌표
	 * @param width 영역의 너비
	 * @param height 영역의 높이
	 * @return 잘라낸 새 이미지. 원본과 같은 색상 모델을 가진다.
	 */
	public static BufferedImage crop(BufferedImage image, int x, int y, int width, int height) {
		// getSubimage shares the source raster, so its pixels are copied into a raster of its own.
		WritableRaster raster = image.getRaster().createCompatibleWritableRaster(width, height);
		image.getSubimage(x, y, width, height).copyData(raster);
		return new BufferedImage(image.getColorModel(), raster, image.isAlphaPremultiplied(), null);
	}

	/**
	 * 이미지 위에 다른 이미지를 겹쳐 그린다.
	 *
	 * @param image 바탕 이미지
	 * @param over 겹칠 이미지
	 * @param x 겹칠 이미지의 왼쪽 좌표
	 * @param y 겹칠 이미지의 위쪽 좌표
	 * @param alpha 불투명도(0.0 ~ 1.0)
	 * @return 겹쳐 그린 새 이미지
	 */
	public static BufferedImage overlay(BufferedImage image, BufferedImage over, int x, int y, float alpha) {
		BufferedImage canvas = copy(image);
		Graphics2D g = canvas.createGraphics();
		try {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			g.drawImage(over, x, y, null);
		} finally {
			g.dispose();
		}
		return canvas;
	}

	/**
	 * 이미지 위에 문자열을 그린다.
	 *
	 * @param image 바탕 이미지
	 * @param text 문자열
	 * @param x 문자열 영역의 왼쪽 좌표
	 * @param y 문자열 영역의 위쪽 좌표
	 * @param alpha 불투명도(0.0 ~ 1.0)
	 * @param font 글꼴
	 * @param fontColor 글자 색
	 * @return 문자열을 그린 새 이미지
	 */
	public static BufferedImage overlay(BufferedImage image, String text, int x, int y, float alpha, Font font, Color fontColor) {
		BufferedImage canvas = copy(image);
		Graphics2D g = canvas.createGraphics();
		try {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(font);
			g.setColor(fontColor);
			// drawString takes the baseline, which lies one ascent below the top of the text.
			g.drawString(text, x, y + g.getFontMetrics().getAscent());
		} finally {
			g.dispose();
		}
		return canvas;
	}

	/**
	 * 바탕 영역 안에서 위치에 맞는 대상 영역의 왼쪽 위 좌표를 구한다.
	 *
	 * @param position 위치
	 * @param width 대상 너비
	 * @param height 대상 높이
	 * @param baseWidth 바탕 너비
	 * @param baseHeight 바탕 높이
	 * @return 대상 영역의 왼쪽 위 좌표. 대상이 바탕보다 크면 음수가 될 수 있다.
	 */
	public static Point getTargetPosition(Position position, int width, int height, int baseWidth, int baseHeight) {
		int x;
		int y;
		switch (position) {
		case LeftTop:
		case LeftCenter:
		case LeftBottom:
			x = 0;
			break;
		case CenterTop:
		case CenterCenter:
		case CenterBottom:
			x = (baseWidth - width) / 2;
			break;
		default:
			x = baseWidth - width;
		}
		switch (position) {
		case LeftTop:
		case CenterTop:
		case RightTop:
			y = 0;
			break;
		case LeftCenter:
		case CenterCenter:
		case RightCenter:
			y = (baseHeight - height) / 2;
			break;
		default:
			y = baseHeight - height;
		}
		return new Point(x, y);
	}

	private static BufferedImage scale(BufferedImage image, int width, int height, Object hint, boolean highQuality) {
		BufferedImage result = image;
		int w = image.getWidth();
		int h = image.getHeight();
		// In high quality, a large reduction is done in halves so that bilinear or bicubic
		// sampling does not skip source pixels. Enlarging always takes a single step.
		do {
			w = (highQuality && w / 2 >= width) ? w / 2 : width;
			h = (highQuality && h / 2 >= height) ? h / 2 : height;

			BufferedImage canvas = createCanvas(image, w, h);
			Graphics2D g = createGraphics(canvas, hint, highQuality);
			try {
				g.drawImage(result, 0, 0, w, h, null);
			} finally {
				g.dispose();
			}
			result = canvas;
		} while (w != width || h != height);
		return result;
	}

	private static int scaledLength(int length, double ratio) {
		// A very thin image can round to zero on one side; keep at least one pixel.
		return Math.max(1, (int) Math.round(length * ratio));
	}

	/**
	 * An opaque source gives an RGB canvas and any other an ARGB one, so indexed (GIF) sources
	 * are drawn into a canvas that can hold any colour.
	 */
	private static BufferedImage createCanvas(BufferedImage source, int width, int height) {
		int type = (source.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		return new BufferedImage(width, height, type);
	}

	private static Graphics2D createGraphics(BufferedImage canvas, Object hint, boolean highQuality) {
		Graphics2D g = canvas.createGraphics();
		if (hint != null) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
		}
		if (highQuality) {
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		}
		return g;
	}

	private static void fill(Graphics2D g, Color background, int width, int height) {
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, width, height);
		}
	}

	private static BufferedImage copy(BufferedImage image) {
		BufferedImage canvas = createCanvas(image, image.getWidth(), image.getHeight());
		Graphics2D g = canvas.createGraphics();
		try {
			g.drawImage(image, 0, 0, null);
		} finally {
			g.dispose();
		}
		return canvas;
	}
}
