package kr.co.sysavan.babysharkup.googlemarket.resources;

/**
 * 
 * 리소스폴더의 drawable 리소스 경로를 모아둔다.
 */
final public class R {
	
	final public static class drawable {
		final static public int app_small_icon = 0x7f060005;
		private drawable() {}		// 밖에서 미친듯이 접근하지 못하게 하자　^^;;;
	}
	
	private R() {}				// 밖에서 미친듯이 접근하지 못하게 하자　^^;;;
}
