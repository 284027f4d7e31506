/*
 * Supplies the default effect, an enabled processor whose scale, color and alpha are all zero.
 */
package com.taltevel.common.imagecache.effect;

public class ImageEffectFactory {

	public static ImageEffect createDefault() {
		return new ImageEffectProcessor(true, 0, 0, 0);
	}

}
