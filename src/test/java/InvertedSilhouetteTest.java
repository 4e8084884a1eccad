/*
 * Checks the InvertedSilhouette composite. Where the source is opaque, the destination gets a grey
 * of the opposite brightness to what lay beneath; where it is transparent, the destination is left
 * alone. paint builds a one-row destination of the given colours and draws an opaque black row
 * over it through the composite.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.awt.image.WritableRaster;

import org.junit.Test;

public class InvertedSilhouetteTest {

	/** Paints a source row, whose last pixel is transparent, over the given row of colours. */
	static BufferedImage paint(InvertedSilhouette composite, int... beneath) {
		BufferedImage dst = new BufferedImage(beneath.length, 1, BufferedImage.TYPE_INT_RGB);
		dst.setRGB(0, 0, beneath.length, 1, beneath, 0, beneath.length);
		BufferedImage src = new BufferedImage(beneath.length, 1, BufferedImage.TYPE_INT_ARGB);
		// The loop stops one short, leaving the last source pixel at zero alpha.
		for (int x = 0; x < beneath.length - 1; x++) src.setRGB(x, 0, 0xFF000000);
		Graphics2D g = dst.createGraphics();
		g.setComposite(composite);
		g.drawImage(src, 0, 0, null);
		g.dispose();
		return dst;
	}

	@Test
	public void opaquePixelsTakeTheInvertedBrightnessBeneath() {
		// On all white, the opaque pixels turn black and the transparent last pixel stays white;
		// on black, the opaque pixel turns white.
		BufferedImage light = paint(new InvertedSilhouette(), 0xFFFFFF, 0xFFFFFF, 0xFFFFFF);
		assertEquals(0xFF000000, light.getRGB(1, 0));
		assertEquals(0xFFFFFFFF, light.getRGB(2, 0));
		assertEquals(0xFFFFFFFF, paint(new InvertedSilhouette(), 0x000000, 0x000000).getRGB(0, 0));
		// With false, each pixel follows its own background: white becomes black and black becomes
		// white.
		BufferedImage each = paint(new InvertedSilhouette(false), 0xFFFFFF, 0x000000, 0xFFFFFF);
		assertEquals(0xFF000000, each.getRGB(0, 0));
		assertEquals(0xFFFFFFFF, each.getRGB(1, 0));
		assertEquals(0xFFFFFFFF, each.getRGB(2, 0));
		BufferedImage src = new BufferedImage(4, 1, BufferedImage.TYPE_INT_ARGB);
		src.setRGB(0, 0, 4, 1, new int[] {0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000}, 0, 4);
		BufferedImage dst = new BufferedImage(4, 1, BufferedImage.TYPE_INT_RGB);
		dst.setRGB(0, 0, 4, 1, new int[] {0, 0, 0xFFFFFF, 0xFFFFFF}, 0, 4);
		// compose is called directly on child rasters that start at x = 2, so only the two white
		// pixels on the right are written, and pixel 2 turning black shows the offset is used.
		WritableRaster right = dst.getRaster().createWritableChild(2, 0, 2, 1, 2, 0, null);
		new InvertedSilhouette().createContext(src.getColorModel(), dst.getColorModel(), null)
				.compose(src.getRaster().createChild(2, 0, 2, 1, 2, 0, null), right, right);
		assertEquals(0xFF000000, dst.getRGB(2, 0));
	}

	@Test
	public void brightnessFlipsAcrossTheMiddleWithAGap() {
		// Brightness 127 maps to grey 0xB3 (179) and 128 to grey 0x4C (76), so the two sides of
		// the middle land far apart instead of meeting.
		assertEquals(0xFFB3B3B3, InvertedSilhouette.inverted(127));
		assertEquals(0xFF4C4C4C, InvertedSilhouette.inverted(128));
		// Pure red counts as 0.299 of 255, the usual luma weight for red.
		assertEquals(255 * 0.299, InvertedSilhouette.brightness(0xFFFF0000), 1e-9);
	}

	/**
	 * A source colour model without alpha is rejected when the context is made.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void aSourceWithoutAlphaIsRefused() {
		new InvertedSilhouette().createContext(new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF),
				new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF), null);
	}
}
