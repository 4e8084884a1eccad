/*
 * Loads an image file on a background Task and keeps it as the base image. When keepOld is set, it
 * also keeps the previously shown file, and it presents the image in a CursorPane through Data
 * views, each drawing the base at one scale. setFile starts a Loader whose result reaches
 * taskCompleted, which installs the base, computes the fit-to-pane minimum scale in setScaleVars
 * and shows either that or full size. The show, last and min slots hold up to three views, which
 * scaleImage swaps between as zoom and toggleScale ask for scales. Each view draws with
 * nearest-neighbour scaling and may later take a smooth copy from a Scaler task, while pane
 * resizes and border changes rerun setScaleVars.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.Timer;

public class ImageManager implements ComponentListener, Task.Listener<Image> {
    /**
     * Zoom step of 2 to the power 1/5, about 1.1487, so five steps double the size; used when the
     * image already fits the pane.
     */
    final double baseScale = Math.exp(Math.log(2) / 5);
    final double maxScale = 999.99499;
    CursorPane pane;
    Listener listener;
    Image base, oldBase;                // for scaled dimensions calculations
    /**
     * cur is the file of base, old the file of oldBase, and next the file whose load is pending
     * until taskCompleted moves it into cur.
     */
    File cur, next, old;
    /**
     * show is the view set as pane content, last the view to return to, min the fit-to-pane view;
     * two or three slots may reference one Data, which purge(Data) relies on.
     */
    Data show, last, min;         // three magnifications can be cached at most
    Task<Image> loader = null;
    SubComponent errorPane = null;
    /**
     * Factor applied per step by zoom; setScaleVars picks it so that a whole number of steps leads
     * from the minimum scale to 1.
     */
    double scaleBy = baseScale;
    /**
     * Largest scaled pixel area, width times height, for which Data views request smoothing; at
     * the default 0 no non-empty view is smoothed.
     */
    int threshold = 0;                  // threshold to disable smooth scaler
    boolean border = true;
    boolean error = false;
    /**
     * Copied into each new Data as its ok flag; stopAll clears it and taskCompleted sets it again
     * before building views of a new base, so only views built after a successful load may smooth.
     */
    boolean scaleOk = true;
    boolean useScaled = true;    // whether to scale image to fit the pane
    /**
     * When set, taskCompleted moves the outgoing base and its file into oldBase and old instead of
     * flushing it, so setFile can reopen that file without reading it.
     */
    public boolean keepOld = false;
    
    /** Allows the implementing class to listen to this manager. */
    interface Listener {
        /** Notifies the listener that the image has been updated in context of zooming. */
        void imageUpdate(ImageManager man, double scale);
        /** Notifies the listener that the image has been loaded. */
        void imageLoaded(ImageManager man, boolean error);
    }
    
    public ImageManager(CursorPane pane) {
        this.pane = pane;
        // All three slots start on one zero-size view, since base is still null.
        show = last = min = new Data(1, false);
        pane.addComponentListener(this);
    }
    
    public void componentMoved(ComponentEvent e) {}
    public void componentShown(ComponentEvent e) {}
    public void componentHidden(ComponentEvent e) {}
    
    /**
     * Without preserve, setScaleVars leaves the views alone when the fitted size is unchanged.
     */
    public void componentResized(ComponentEvent e) {
        setScaleVars(false);
        pane.repaint();
    }
    
    public SubComponent getErrorPane() {
        return errorPane;
    }
    
    public File getFile() {
        return cur;
    }
    
    public int getScaleThreshold() {
        return threshold;
    }
    
    public boolean hasBorder() {
        return border;
    }
    
    /**
     * Runs a Loader over the given images on a Task with no listener, which waits until each is
     * fully loaded.
     */
    public static void load(Image... images) {
        new Task<Image>(new Loader(images)).start();
    }
    
    /** Flushes the given image, but only if it isn't used for caching. */
    void purge(Image image) {
        if (image != null && image != base && image != show.img &&
                image != last.img && image != min.img) {
            image.flush();
        }
    }
    
    /**
     * Returns early while the view still fills another slot: callers purge a view just before
     * reassigning one slot, so a view shared by show and last, show and min, or last and min stays
     * alive. Otherwise its scaler stops and its image is flushed unless it is the base or the
     * pane's current content.
     */
    void purge(Data data) {
        if (data == show) {
            if (data == last || data == min) return;
        } else if (data == last && data == min) {
            return;
        }
        data.stop();
        if (data.img != null && data.img != base && pane.getContent() != data) {
            data.img.flush();
        }
    }
    
    /** Releases all the images. */
    public void purgeAll() {
        if (oldBase != null) {
            oldBase.flush();
            oldBase = null;
            old = null;
        }
        if (base != null) {
            base.flush();
            base = null;
            cur = null;
        }
        if (show.img != null) {
            show.stop();
            show.img.flush();
            show.img = null;
        }
        if (last.img != null) {
            last.stop();
            last.img.flush();
            last.img = null;
        }
        if (min.img != null) {
            min.stop();
            min.img.flush();
            min.img = null;
        }
        // The views stay in their slots with null images, so their paint draws nothing until new
        // views are built.
        pane.repaint();
        System.gc();
    }
    
    /**
     * Scales the image to the given scale, constrained between the minimum scale
     * and maxScale. Determines if it needs to smooth the image or not.
     *
     * @param keepOld Whether to keep the current content or dispose of it
     */
    void scaleImage(double scale, boolean keepOld) {
        if (base == null) return;
        // remember whether a downscaled view was requested
        if (min.scale < 1) useScaled = (scale < 1);
        
        // Example: with min.scale 0.4, a request of 0.3 becomes 0.4 and one of 1500 becomes
        // maxScale.
        if (scale < min.scale) scale = min.scale;
        else if (scale > maxScale) scale = maxScale;
        
        // A smoothed view is kept as last when leaving it, unless it is the min view, which stays
        // cached in its own slot.
        if (show != min) keepOld |= show.smooth;
        // While a load is pending, the same-scale view is still reinstalled below so the pane
        // receives it; otherwise a repaint suffices.
        if (show.is(scale)) {
            if (loader == null) {
                pane.repaint();
                return;
            }
        } else if (last.is(scale)) {
            Data temp = last;
            if (keepOld) last = show;
            else purge(show);
            show = temp;
        } else {
            // When keeping the current view, the previous last is purged to make room for it.
            if (keepOld) {
                purge(last);
                last = show;
            } else purge(show);
            if (min.is(scale)) show = min;
            else show = new Data(scale, false);
        }
        if (listener != null) listener.imageUpdate(this, scale);
        show.checkBorder();
        // The second argument is true only when no load is in progress.
        pane.setContent(show, loader == null);
        System.gc();
    }
    
    public void setBorder(boolean border) {
        if (this.border == border) return;
        this.border = border;
        setScaleVars(false);
        pane.repaint();
    }
    
    /** Sets an error pane for the event of a failed load. */
    public void setErrorPane(SubComponent pane) {
        errorPane = pane;
        if (error) this.pane.setContent(pane);
    }
    
    /**
     * Sets the file to load. Loads immediately if cached.
     * @return Whether the file is not null and readable.
     */
    public boolean setFile(File file, Listener listener) {
        // If a cancelled load still delivers, taskCompleted sees a stale task and purges its
        // result.
        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }
        stopAll();
        Image cached = null;
        this.listener = listener;
        if (error) {
            error = false;
            pane.setContent(null);
        }
        if (file == null) return false;
        // A file equal to the current or the kept previous file reuses its image and skips the
        // readability check; the Loader then only waits for that image.
        if (file.equals(cur)) {
            cached = base;
        } else if (file.equals(old)) {
            cached = oldBase;
        } else if (!file.canRead()) {
            return false;
        }
        next = file;
        loader = Task.call(new Loader(cached, file), this);
        return true;
    }
    
    /**
     * Restarting lets views that now fall under the new area limit smooth at once; views already
     * smoothed or stopped are unaffected.
     */
    public void setScaleThreshold(int threshold) {
        this.threshold = threshold;
        show.restart();
        last.restart();
        min.restart();
    }
    
    /** Recalculates the minimum scale and the zoom step from the pane size. */
    void setScaleVars(boolean preserve) {
        if (base == null) return;
        Dimension size = pane.getSize();
        // Two pixels per axis are reserved for a one-pixel border on each side, unless the image
        // matches the pane within one pixel, where Data.checkBorder adds no border space either.
        if (border) {
            int mx = size.width - base.getWidth(null);
            int my = size.height - base.getHeight(null);
            // ensure the border isn't at an edge of the pane
            if (mx < 0 || mx > 1) size.width = Math.max(1, size.width - 2);
            if (my < 0 || my > 1) size.height = Math.max(1, size.height - 2);
        }
        // Example: a 2000 by 1000 image in an 802 by 602 pane leaves 800 by 600 after the border
        // allowance, so scale = min(1, 0.4, 0.6) = 0.4.
        double scale = Math.min(1, Math.min((double) size.width / base.getWidth(null),
                (double) size.height / base.getHeight(null)));
        if (min.is(scale) && !preserve) return;
        purge(min);
        min = new Data(scale, true);
        // Rounds the number of base steps between scale and 1, then spreads that exact range over
        // them. Example: for 0.4, ln 0.4 / ln 1.1487 is about -6.61, giving 7 steps and scaleBy =
        // 2.5^(1/7), about 1.140. A scale of 1 gives 0 steps and falls back to baseScale.
        scaleBy = -Math.round(Math.log(scale) / Math.log(baseScale));
        if (scaleBy < 1) {
            scaleBy = baseScale;
        } else {
            scaleBy = Math.exp(Math.log(1 / scale) / scaleBy);
        }
        
        // A shown view smaller than the new fit is replaced by the fitted view, and last resets to
        // a full-size view.
        if (show.scale < scale) {
            scaleImage(scale, true);
            purge(last);
            last = new Data(1, false);
        } else if (preserve && useScaled) {
            scaleImage(scale, true);
        } else {
            // A last slot still sharing show is pointed at min, so min becomes the alternate view.
            if (last == show) last = min;
        }
    }
    
    /** Stops all image-related tasks, including the scaler and the smoothing process. */
    public void stopAll() {
        // Views created while scaleOk is false start with ok false and never smooth.
        scaleOk = false;
        show.stop();
        last.stop();
        min.stop();
    }
    
    public void taskCompleted(Task<Image> task) {
        if (task != loader) {
            // Unfinished loading task from a previous setFile call
            purge(task.result());
            return;
        }
        Image img = task.result();
        
        // if null, load failed, so start again with stored file
        if (img == null) {
            // A failed load first releases the older cached image and retries the same file, then
            // releases everything and retries again; only with no cached image left is the failure
            // reported.
            if (oldBase != null) {
                oldBase.flush();
                oldBase = null;
                old = null;
                setFile(next, listener);
                return;
            } else if (base != null) {
                purgeAll();
                setFile(next, listener);
                return;
            }
            error = true;
        } else {
            error = false;
        }
        // The image being replaced is flushed unless the new result is that same image, as when
        // setFile reused it.
        if (keepOld) {
            old = base == null? null : cur;
            if (oldBase != img && oldBase != null) oldBase.flush();
            oldBase = base;
        } else {
            if (base != img && base != null) base.flush();
        }
        cur = next;
        // base must be set before views are built, since Data reads base and scaleOk in its
        // constructor.
        base = img;
        
        if (error) {
            pane.setContent(errorPane);
        } else {
            stopAll();
            scaleOk = true;
            // With fitting requested, setScaleVars ends up showing the fitted view and leaves the
            // full-size view in last; otherwise min is computed first, then full size is shown
            // with min as last.
            if (useScaled) {
                show = last = new Data(1, false);
                setScaleVars(true);
            } else {
                setScaleVars(true);
                show = last = min;
                scaleImage(1, true);
            }
        }
        // Cleared only after the views are installed, so the scaleImage calls above set pane
        // content even when the scale is unchanged.
        loader = null;
        if (listener != null) listener.imageLoaded(this, error);
    }
    
    public void toggleScale() {
        // Any other scale goes to full size; from full size it returns to last when that differs,
        // otherwise to the fitted scale.
        if (!show.is(1)) {
            scaleImage(1, true);
        } else if (!last.is(1)) {
            scaleImage(last.scale, true);
        } else {
            scaleImage(min.scale, true);
        }
    }
    
    /** Scales the image by a factor of the zooming scale. */
    public void zoom(int scaleCount) {
        // Example: at 0.4 with scaleBy 1.14, zoom(7) gives about 1.0, and zoom(-1) gives about
        // 0.351, which scaleImage raises back to 0.4.
        double scale = show.scale;
        for (; scaleCount > 0; scaleCount--) scale *= scaleBy;
        for (; scaleCount < 0; scaleCount++) scale /= scaleBy;
        scaleImage(scale, false);
    }
    
    /**
     * One scaled view of base and the component the pane displays; its scaled size is fixed at
     * construction, and it draws base scaled on the fly until a Scaler returns a smooth copy of
     * exactly that size.
     */
    class Data extends SubComponent implements ActionListener, Task.Listener<Image> {
        Image img;
        Dimension original, scaled;
        double scale;
        boolean ok, smooth = false;
        Task<Image> scaler = null;
        /**
         * checkIfSmall, used for min views, requests smoothing at once instead of after the timer
         * delay.
         */
        public Data(double scale, boolean checkIfSmall) {
            this.scale = scale;
            if (base == null) {
                original = scaled = new Dimension(0, 0);
            } else {
                original = new Dimension(base.getWidth(null), base.getHeight(null));
                scaled = new Dimension(
                        (int) Math.round(original.width * scale),
                        (int) Math.round(original.height * scale));
            }
            img = base;
            ok = scaleOk;
            checkBorder();
            if (checkIfSmall) restart();
            else start();
        }
        
        public void actionPerformed(ActionEvent e) {
            // Example: with threshold 1000000, an 800 by 600 view (480000 pixels) is smoothed and
            // a 1600 by 1200 one is not.
            if (smooth || !ok || (double) scaled.width * scaled.height > threshold) {
                return;
            }
            scaler = Task.call(new Scaler(base, scale, Image.SCALE_SMOOTH), this);
        }
        
        /** Sets the size, adding extra space for the border if present. */
        void checkBorder() {
            // Matches setScaleVars: two extra pixels per axis hold the border unless the pane is
            // exactly as large as the image or one pixel larger.
            if (border) {
                int mx = pane.getWidth() - scaled.width;
                int my = pane.getHeight() - scaled.height;
                setSize(scaled.width + (mx < 0 || mx > 1? 2 : 0),
                        scaled.height + (my < 0 || my > 1? 2 : 0));
            } else {
                setSize(scaled);
            }
        }
        
        /** Checks if the scale has the exact dimensions of this Data object. */
        boolean is(double scale) {
            // Compares rounded pixel sizes, so scales rounding to the same size count as equal:
            // for a 1000 pixel wide base, 0.4 and 0.4004 both give 400. Always false without a
            // base.
            return base != null && scaled.width == Math.round(base.getWidth(null) * scale) &&
                    scaled.height == Math.round(base.getHeight(null) * scale);
        }
        
        @Override public void paint(Graphics g) {
            if (img == null) return;
            Graphics2D g2 = (Graphics2D) g;
            int ox = 0, oy = 0;
            if (border) {
                // The image shifts by one pixel only on axes where checkBorder added border space.
                if (getWidth() > scaled.width) ox = 1;
                if (getHeight() > scaled.height) oy = 1;
                g2.setColor(Color.BLACK);
                g2.drawRect(0, 0, scaled.width + ox, scaled.height + oy);
            }
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            // Maps the original rectangle onto the scaled one; after smoothing, original equals
            // scaled, so the smooth image is copied 1:1. A false return, meaning the image is not
            // fully available, stops all smoothing work.
            if (!g2.drawImage(img, ox, oy, scaled.width + ox, scaled.height + oy,
                    0, 0, original.width, original.height, this)) {
                stopAll();
            }
        }
        
        /** Immediately starts smoothing a scaled image. */
        void restart() {
            // Skipped while a scaler runs, so repeated restarts launch no duplicates; full-size
            // views need no smoothing.
            if (img != null && !is(1) && scaler == null) actionPerformed(null);
        }
        
        /** Starts smoothing a scaled image after a 250ms delay. */
        void start() {
            // Each call cancels a running scaler and arms a new single-shot Swing timer, which
            // calls actionPerformed on the event thread.
            if (img != null && !is(1)) {
                if (scaler != null) {
                    scaler.cancel(true);
                    scaler = null;
                }
                Timer t = new Timer(250, this);
                t.setRepeats(false);
                t.start();
            }
        }
        
        public void stop() {
            if (scaler != null) {
                scaler.cancel(true);
                scaler = null;
            }
            // Clearing ok makes any later timer firing or restart do nothing for this view.
            ok = false;
        }
        
        public void taskCompleted(Task<Image> task) {
            // A result from a cancelled or replaced scaler is flushed rather than used.
            if (task != scaler) {
                purge(task.result());
                return;
            }
            Image img = task.result();
            scaler = null;
            // On failure the view keeps drawing base with nearest-neighbour scaling.
            if (img == null) return;
            this.img = img;
            original = scaled;
            smooth = true;
            repaint();
        }
    }
    
    /**
     * Produces a fully loaded image: reads the file when no image is given, then waits for every
     * image through a MediaTracker, returning null on failure.
     */
    static class Loader implements Callable<Image> {
        Image[] images = null;
        File file;
        public Loader(Image[] images) {
            this.images = images;
            file = null;
        }
        
        public Loader(Image base, File file) {
            this.images = new Image[] { base };
            this.file = file;
        }
        
        public Image call() {
            if (images[0] == null) {
                try {
                    // Toolkit images for these extensions load asynchronously and are completed by
                    // load below; other formats go through ImageIO, which returns null when no
                    // reader fits. Any exception leaves images[0] null.
                    if (file.getName().toLowerCase().matches(".+\\.(jpe?g|jps|gif|png)")) {
                        images[0] = Toolkit.getDefaultToolkit().createImage(file.getPath());
                    } else {
                        images[0] = ImageIO.read(file);
                    }
                } catch (Exception e) {}
            }
            // A tracker error or interruption flushes the images and returns null, which
            // taskCompleted treats as a failed load.
            if (!load(images) && images[0] != null) {
                for (int n = 0; n < images.length; n++) {
                    images[n].flush();
                    images[n] = null;
                }
                return null;
            }
            return images[0];
        }
        
        static boolean load(Image... images) {
            if (images[0] == null) return false;
            // The Canvas only serves as the tracker's component; every image shares id 0, so
            // waitForAll covers them.
            MediaTracker tracker = new MediaTracker(new Canvas());
            for (Image img: images) {
                tracker.addImage(img, 0);
            }
            try {
                tracker.waitForAll();
            } catch (InterruptedException e) {
                return false;
            }
            return !tracker.isErrorAny();
        }
    }
    
    /**
     * Produces base scaled with the given Image hints, rounded to the same pixel size as
     * Data.scaled, and waits until it is fully produced.
     */
    static class Scaler implements Callable<Image> {
        Image img;
        double scale;
        int hints;
        
        public Scaler(Image base, double scale, int hints) {
            img = base;
            this.scale = scale;
            this.hints = hints;
        }
        
        public Image call() {
            Image img = null;
            try {
                // Any Throwable, including from the Task.check calls, flushes a partial result and
                // yields null.
                Task.check(true);
                img = scale(this.img, scale, hints);
                Task.check(true);
                if (!Loader.load(img)) throw new Exception();
            } catch (Throwable e) {
                if (img != null) img.flush();
                img = null;
            }
            return img;
        }
        
        static Image scale(Image img, double scale, int hints) {
            return img.getScaledInstance((int) Math.round(img.getWidth(null) * scale),
                    (int) Math.round(img.getHeight(null) * scale), hints);
        }
    }
}
