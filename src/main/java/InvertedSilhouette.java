/*
 * Paints a silhouette: wherever the source pixel has any alpha, the destination gets an opaque
 * grey inverting its own brightness, so the shape stays visible on light and dark backgrounds. The
 * instance handed to Graphics2D only configures; createContext returns a separate instance holding
 * the colour models that does the composing. In average mode, one grey from a sampled mean
 * brightness fills the whole region; otherwise each pixel gets its own grey.
 */
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class InvertedSilhouette implements Composite, CompositeContext {
    /**
     * Width of the grey range that inverted maps brightness into, split at its midpoint.
     */
    static final int threshold = 0x99;
    private boolean average;
    private boolean context = false;
    private ColorModel sourceModel, destModel;
    private RenderingHints hints;
    
    public InvertedSilhouette() {
        this(true);
    }
    
    public InvertedSilhouette(boolean averageBasedDistribution) {
        average = averageBasedDistribution;
    }
    
    public CompositeContext createContext(ColorModel srcModel, ColorModel dstModel, RenderingHints hints) {
        // Source alpha selects which pixels are painted, so a source model without alpha is
        // rejected.
        if (!srcModel.hasAlpha()) {
            throw new IllegalArgumentException("Alpha unsupported in source");
        }
        InvertedSilhouette c = new InvertedSilhouette(average);
        c.context = true;
        c.sourceModel = srcModel;
        c.destModel = dstModel;
        c.hints = hints;
        return c;
    }
    
    public void compose(Raster srcIn, Raster dstInOut, WritableRaster dstOut) {
        // Only instances from createContext compose; dispose clears this flag, after which compose
        // does nothing.
        if (!context) return;
        if (average) {
            composeAvg(srcIn, dstInOut, dstOut);
        } else {
            composeDyn(srcIn, dstInOut, dstOut);
        }
    }
    
    void composeAvg(Raster srcIn, Raster dstInOut, WritableRaster dstOut) {
        Rectangle bounds = srcIn.getBounds().intersection(dstInOut.getBounds())
                .intersection(dstOut.getBounds());
        if (bounds.width == 0 || bounds.height == 0) return;
        // Pixel arrays of each model's element type, reused as buffers for every read and write.
        Object srcP = sourceModel.getDataElements(0, null);
        Object dstP = destModel.getDataElements(0, null);
        // Example: a 100 by 100 region gets six positions per axis, so 36 pixels are averaged.
        int[] xs = sample(bounds.width);
        int[] ys = sample(bounds.height);
        double sum = 0;
        for (int x: xs) {
            for (int y: ys) {
                sum += brightness(destModel.getRGB(dstInOut.getDataElements(bounds.x + x, bounds.y + y, dstP)));
            }
        }
        int avg = inverted(sum / (xs.length * ys.length));
        // Pixels whose source alpha is zero are not written.
        for (int y = bounds.y + bounds.height - 1; y >= bounds.y; y--) {
            for (int x = bounds.x + bounds.width - 1; x >= bounds.x; x--) {
                if (sourceModel.getAlpha(srcIn.getDataElements(x, y, srcP)) > 0) {
                    dstOut.setDataElements(x, y, destModel.getDataElements(avg, dstP));
                }
            }
        }
    }
    
    void composeDyn(Raster srcIn, Raster dstInOut, WritableRaster dstOut) {
        Rectangle bounds = srcIn.getBounds().intersection(dstInOut.getBounds())
                .intersection(dstOut.getBounds());
        if (bounds.width == 0 || bounds.height == 0) return;
        Object srcP = sourceModel.getDataElements(0, null);
        Object dstP = destModel.getDataElements(0, null);
        for (int y = bounds.y + bounds.height - 1; y >= bounds.y; y--) {
            for (int x = bounds.x + bounds.width - 1; x >= bounds.x; x--) {
                if (sourceModel.getAlpha(srcIn.getDataElements(x, y, srcP)) > 0) {
                    int rgb = inverted(brightness(
                            destModel.getRGB(dstInOut.getDataElements(x, y, dstP))));
                    dstOut.setDataElements(x, y, destModel.getDataElements(rgb, dstP));
                }
            }
        }
    }
    
    public void dispose() {
        context = false;
        destModel = sourceModel = null;
        hints = null;
    }
    
    public void useAverage(boolean useAverage) {
        average = useAverage;
    }
    
    /** Returns an approximate, perceived amount of light between 0 and 255. */
    public static double brightness(int rgb) {
        // Standard luma weights for red, green and blue summing to 1, so white gives 255.
        return 0.299 * (rgb >> 0x10 & 0xFF) + 0.587 * (rgb >> 0x8 & 0xFF) +
                0.114 * (rgb & 0xFF);
    }
    
    /**
     * Returns an opaque ARGB greyscale inversed, losing definition if
     * necessary. The given parameter should be between 0 and 255.
     */
    public static int inverted(double brightness) {
        // Scales into 0..threshold, then inverts the two halves separately. Example: brightness 0
        // gives 255, 100 gives val 60 and grey 195, 200 gives val 120 and grey 33, and 255 gives
        // 0, so greys 77 to 178 never appear.
        int val = (int) Math.round(brightness * threshold / 255.0);
        if (val < threshold / 2.0) {
            val = 0xFF - val;
        } else {
            val = threshold - val;
        }
        return (0xFF << 24) | (val << 16) | (val << 8) | val;
    }
    
    /** Returns evenly spaced sample positions over the given length. */
    int[] sample(int length) {
        // Example: length 100 gives n = 6, spacing 19.8 and positions 0, 20, 40, 59, 79, 99;
        // length 1 gives two zeros.
        int n = 2 + (int) Math.log(length);
        int[] samples = new int[n];
        double spacing = (length - 1) / (n - 1.0);
        for (int i = 0; i < n; i++) {
            samples[i] = (int) Math.round(spacing * i);
        }
        return samples;
    }
}
