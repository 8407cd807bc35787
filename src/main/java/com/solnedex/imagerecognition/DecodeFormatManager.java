/*
 * Holds three fixed groups of zxing barcode formats (one-dimensional, QR, and Data Matrix) as
 * shared static sets. The private constructor keeps the class from being instantiated.
 */
package com.solnedex.imagerecognition;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

/**
 * The code formats QRCodeMatcher asks zxing to look for, by family.
 */
final class DecodeFormatManager {

	/**
	 * Eleven linear formats. Each field is an EnumSet, so it iterates in the enum's declaration
	 * order, and because it is shared, a change made through one reference is seen by every user.
	 */
	static final Collection<BarcodeFormat> ONE_D_FORMATS = EnumSet.of(
			BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
			BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
			BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
			BarcodeFormat.ITF, BarcodeFormat.CODABAR);
	static final Collection<BarcodeFormat> QR_CODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);
	static final Collection<BarcodeFormat> DATA_MATRIX_FORMATS = EnumSet.of(BarcodeFormat.DATA_MATRIX);

	private DecodeFormatManager() {
	}
}
