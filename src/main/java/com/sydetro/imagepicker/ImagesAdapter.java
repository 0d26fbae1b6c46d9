/*
 * Adapter that fills a list or grid with an album's image thumbnails, loading them off the UI
 * thread. Each item view carries an ImageInfo tag holding its current position. setItemAttributes
 * updates that tag and queues the ImageView on one of two BackgroundDecoder threads: one decodes
 * existing thumbnail files, and the other builds missing thumbnails through GalleryScanner. A
 * worker pops a task, makes a drawable and posts a pooled UIRunnable to the owner view. Both the
 * worker and the runnable compare the tag's index with the task's index, so a recycled view never
 * shows an image for a stale position.
 */
package com.sydetro.imagepicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydetro.handyphoto.R;
import com.sydetro.handyphoto.SystemOperations;
import com.sydetro.handyphoto.utils.Fonts;

import java.util.Stack;

public class ImagesAdapter extends BaseAdapter {

    private LayoutInflater m_inflater;
    private Drawable m_no_image;

    /**
     * Created lazily and started on first use; finishThreads cancels them and clears the
     * references.
     */
    private BackgroundDecoder bg_thread_decode, bg_thread_show;
    private GalleryAlbum m_album;
    private AbsListView m_owner;
    /**
     * m_visible_items sets the capacity of each decoder's task queue.
     */
    private int m_thumb_width, m_thumb_height, m_visible_items;

    /**
     * index is rewritten whenever the view is rebound. The worker locks on this object and
     * compares index to decide whether a result still applies.
     */
    private static class ImageInfo {
        public final ImageView thumbnail;
        public final TextView extension;
        public int index;
        public ImageInfo(ImageView thumb, TextView ext, int position) {
            super();
            thumbnail = thumb;
            extension = ext;
            index = position;
        }
    }

    public ImagesAdapter(final Context context, AbsListView view, GalleryAlbum album, int thumb_width, int thumb_height)  {
        m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_owner = view;
        m_album = album;
        m_thumb_width = thumb_width;
        m_thumb_height = thumb_height;

        Resources res = context.getResources();
        int item_width = (int)res.getDimension(R.dimen.image_frame_width);
        // Width is truncated and height rounded up, so the item count errs low. For example, a
        // 1080×1920 screen with a 200 px frame width and 240.4 px frame height gives 5 columns and
        // 7 rows (1920 / 241), so 35 items.
        int item_height = (int)Math.ceil(res.getDimension(R.dimen.image_frame_height));
        DisplayMetrics dm = res.getDisplayMetrics();
        int view_width = dm.widthPixels;
        int view_height = dm.heightPixels;

        int columns = view_width / item_width;
        int rows = view_height / item_height;
        m_visible_items = rows * columns;

        // Shown when decoding or building a thumbnail returns null.
        m_no_image = res.getDrawable(R.drawable.image_picker_no_thumb);
    }

    public int getCount() {
        // A null album gives an empty adapter.
        return (m_album == null) ? 0 : m_album.images_count;
    }

    public Object getItem(int pos) {
        return null;
    }

    public long getItemId(int pos) {
        // Four consecutive positions share an ID; for example, positions 0–3 all map to 0.
        return pos / 4;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated with its tag; a recycled view keeps its tag and is rebound to
        // the new position.
        if (convertView == null) {
            return createGalleryImage(position);
        } else
            setItemAttributes(convertView, position);
        return convertView;
    }

    @Override
    protected void finalize() throws Throwable {
        // Stops the workers when the adapter object is finalized.
        finishThreads();
        super.finalize();
    }

    /**
     * Cancels the decode and show threads and drops them, so the next getDecodeThread or
     * getShowThread call starts a fresh one.
     */
    protected void finishThreads() {
        if (bg_thread_decode != null)
            bg_thread_decode.cancel();
        bg_thread_decode = null;
        if (bg_thread_show != null)
            bg_thread_show.cancel();
        bg_thread_show = null;
    }

    public View createGalleryImage(int position) {
        // The owner is passed for layout params, but with false the view is not attached to it.
        ViewGroup res = (ViewGroup)m_inflater.inflate(R.layout.image_layout, m_owner, false);
        ImageView img = (ImageView)res.findViewById(R.id.imageThumbnail);
        TextView extension = (TextView)res.findViewById(R.id.imageFormat);

        // The tag must be set before setItemAttributes, which casts it. Any view passed there must
        // have been made here.
        res.setTag(new ImageInfo(img, extension, position));

        setItemAttributes(res, position);
        Fonts.applyFontToViewHierarchy(res, Fonts.get(res.getContext(), "fonts/NeoSans.otf"));
        return res;
    }

    public void setItemAttributes(View container, int position) {
        ImageInfo info = (ImageInfo)container.getTag();
        String extension = m_album.images_types[position];
        info.extension.setText(extension);
        // Updated before queueing, so pending work for the view's old position is discarded when
        // it finishes.
        info.index = position;
        // Giving the thumbnail the same tag lets the worker reach the ImageInfo from the ImageView
        // alone.
        info.thumbnail.setTag(info);
        loadBitmap(m_album, position, info.thumbnail);
    }

    public void loadBitmap(GalleryAlbum album, int position, ImageView imageView) {
        // Hidden until a UIRunnable makes it visible with its new drawable.
        imageView.setVisibility(View.GONE);
        // load image thumbnail or build
        if (album.thumb_exists[position]) {
            getShowThread().push(album, imageView, position);
        } else {
            getDecodeThread().push(album, imageView, position);
        }
    }

    private BackgroundDecoder getDecodeThread() {
        if (bg_thread_decode == null) {
            bg_thread_decode = new BackgroundDecoder(m_visible_items);
            bg_thread_decode.start();
        }
        return bg_thread_decode;
    }

    private BackgroundDecoder getShowThread() {
        if (bg_thread_show == null) {
            bg_thread_show = new BackgroundDecoder(m_visible_items);
            bg_thread_show.start();
        }
        return bg_thread_show;
    }

    private static class StackElement {
        public GalleryAlbum album;
        public ImageView image_view;
        public int item_index;

        public StackElement(final GalleryAlbum album, ImageView imv, int index) {
            this.album = album;
            this.image_view = imv;
            this.item_index = index;
        }
    }

    private class BackgroundDecoder extends Thread {
        /**
         * volatile so the flag set by cancel on another thread is seen by the run loop.
         */
        private volatile boolean m_need_to_stop;
        /**
         * Pools recycle task elements and UI runnables to avoid allocating one per item.
         */
        private Stack<StackElement> m_elements_pool;
        private Stack<UIRunnable> m_runnable_pool;
        private ImageQueue<StackElement> m_task_stack;


        public BackgroundDecoder(int size) {
            m_task_stack = new ImageQueue<StackElement>(size);
            m_elements_pool = new Stack<StackElement>();
            m_runnable_pool = new Stack<UIRunnable>();
        }

        public void run() {
            while (!m_need_to_stop) {
                // When idle it polls every 100 ms rather than blocking on the queue.
                if (m_task_stack.isEmpty()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        SystemOperations.e("ImagesAdapter run " + e);
                        e.printStackTrace();
                    }
                    // An interrupt is only logged; the loop ends only when m_need_to_stop is set.
                    continue;
                }

                // process it
                StackElement current_task = pop();

                Context context = current_task.image_view.getContext();
                Resources res = context.getResources();
                // The filename is used only on the existing-thumbnail path.
                String filename = current_task.album.images_thumbs[current_task.item_index];

                Animation animation = null;
                Bitmap bitmap;

                // check if there is a correct image thumbnail
                if (!current_task.album.thumb_exists[current_task.item_index]) {
                    // Built thumbnails fade in over 300 ms; decoded existing files appear without
                    // animation.
                    bitmap = GalleryScanner.buildAndGetThumbnail(current_task.album, current_task.item_index, m_thumb_width, m_thumb_height);
                    animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
                    animation.setDuration(300);
                } else
                    bitmap = BitmapFactory.decodeFile(filename);

                // The drawable is made even for a null bitmap, but in that case m_no_image is
                // shown instead.
                Drawable bmp = new BitmapDrawable(res, bitmap);
                final ImageInfo info = (ImageInfo) current_task.image_view.getTag();
                synchronized (info) {
                    // Skips the result if the view was rebound meanwhile. For example, a task for
                    // position 12 whose view now shows position 30 is dropped.
                    if (info.index != current_task.item_index)
                        continue;
                    if (bitmap != null)
                        setImageBitmap(context, current_task, bmp, animation);
                    else
                        setImageBitmap(context, current_task, m_no_image, animation);
                }
            }
        }

        /**
         * Reuses a pooled runnable when one exists, rebinding it to the new element, drawable and
         * animation.
         */
        private UIRunnable getRunnable(final StackElement element, Drawable bmp, Animation animation) {
            if (m_runnable_pool.isEmpty()) {
                return new UIRunnable(element, bmp, animation);
            } else {
                UIRunnable res;
                res = m_runnable_pool.pop();
                res.setBitmap(element, bmp, animation);
                return res;
            }
        }

        private synchronized void addRunnableToPool(UIRunnable obj) {
            m_runnable_pool.push(obj);
        }

        private class UIRunnable implements Runnable {
            private StackElement element;
            private ImageView img;
            private Drawable bmp;
            private Animation animation;

            public UIRunnable(final StackElement element, Drawable bmp, Animation animation) {
                setBitmap(element, bmp, animation);
            }

            public void setBitmap(final StackElement element, Drawable bmp, Animation animation) {
                // Returns any previous element to the pool before taking the new one.
                unbindElement();
                this.element = element;
                this.img = element.image_view;
                this.bmp = bmp;
                this.animation = animation;
            }

            /**
             * Runs on the UI thread. It shows the drawable only if the view still holds the
             * element's position, then returns both its element and itself to the pools.
             */
            public void run() {
                synchronized (img) {
                    // Checked again on the UI thread because the view may have been rebound after
                    // the worker posted this.
                    if (((ImageInfo) img.getTag()).index == element.item_index) {
                        img.setVisibility(View.VISIBLE);
                        img.setImageDrawable(bmp);
                        if (animation != null)
                            img.startAnimation(animation);
                    }
                    unbindElement();
                    // Back in the pool only after it has run, so a runnable is never posted twice
                    // at once.
                    addRunnableToPool(this);
                }
            }

            private void unbindElement() {
                if (element != null)
                    addStackElementToPool(element);
                element = null;
            }
        }

        private void setImageBitmap(Context context, final StackElement element, Drawable bmp, Animation animation) {
            // Posts onto the owner view's message queue so the ImageView is touched only on the UI
            // thread.
            m_owner.post(getRunnable(element, bmp, animation));
        }

        /**
         * Pooled elements are overwritten in place; synchronized with addStackElementToPool, which
         * UI-thread runnables call.
         */
        private synchronized StackElement getStackElement(final GalleryAlbum album, ImageView imv, int index) {
            if (m_elements_pool.isEmpty()) {
                return new StackElement(album, imv, index);
            } else {
                StackElement res;
                res = m_elements_pool.pop();
                res.album = album;
                res.image_view = imv;
                res.item_index = index;
                return  res;
            }
        }

        private synchronized void addStackElementToPool(StackElement obj) {
            m_elements_pool.push(obj);
        }


        /**
         * push and pop share the decoder's lock because the UI thread pushes while the worker
         * pops.
         */
        private synchronized void push(GalleryAlbum album, ImageView imageView, int index) {
            StackElement elem = getStackElement(album, imageView, index);
            m_task_stack.push(elem);
        }

        private synchronized StackElement pop() {
            return m_task_stack.pop();
        }

        @Override
        public synchronized void start() {
            // Clears the stop flag before starting. A Thread can be started only once, so a
            // cancelled decoder is dropped by finishThreads and replaced.
            m_need_to_stop = false;
            super.start();
        }

        public synchronized void  cancel() {
            // Only sets the flag; the loop exits at its next check, after any task in progress or
            // within 100 ms when idle.
            m_need_to_stop = true;
        }
    }
}
