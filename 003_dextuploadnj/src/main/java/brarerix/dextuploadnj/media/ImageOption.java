package brarerix.dextuploadnj.media;

/**
이미지 처리 옵션

<p>
{@link ImageTool}과 {@link ImageProcessor}가 사용하는 축, 저장 형식, 크기 조정 방식, 위치를 나타내는 열거형을 모아 둔다.
</p>
 */
public class ImageOption {

	/**
	 * 뒤집기 축
	 */
	public enum Axis {
		/**
		 * 가로 방향으로 뒤집는다. 왼쪽과 오른쪽이 바뀐다.
		 */
		X,

		/**
		 * 세로 방향으로 뒤집는다. 위와 아래가 바뀐다.
		 */
		Y
	}

	/**
	 * 이미지 저장 형식
	 * <p>
	 * The upper-cased name (JPG, GIF, PNG, BMP) is the format name given to ImageIO.
	 * </p>
	 */
	public enum Format {
		Jpg,
		Gif,
		Png,
		Bmp
	}

	/**
	 * 크기 조정 방식
	 */
	public enum Scaling {
		/**
		 * 비율을 무시하고 지정한 너비와 높이로 늘리거나 줄인다.
		 */
		Stretch,

		/**
		 * 비율을 유지하면서 지정한 너비와 높이 안에 들어가는 가장 큰 크기로 맞춘다. 결과 이미지는 지정한 크기보다 작을 수 있다.
		 */
		Uniform,

		/**
		 * Uniform과 같이 줄인 이미지를 지정한 너비와 높이의 배경 위에 위치에 맞춰 놓는다.
		 */
		UniformToFit,

		/**
		 * 비율을 유지하면서 지정한 너비와 높이를 모두 덮도록 맞춘 뒤, 넘치는 부분을 위치에 맞춰 잘라낸다.
		 */
		UniformToFill
	}

	/**
	 * 기준 영역 안에서의 위치 (가로 위치 + 세로 위치)
	 */
	public enum Position {
		LeftTop,
		CenterTop,
		RightTop,
		LeftCenter,
		CenterCenter,
		RightCenter,
		LeftBottom,
		CenterBottom,
		RightBottom
	}
}
