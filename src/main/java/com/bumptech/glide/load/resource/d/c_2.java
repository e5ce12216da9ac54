/*
 * Decodes a source into a GifBitmapWrapper, choosing between a GIF path and a bitmap
 * path. When source.getStream() gives a stream, the nested a_2 factory wraps it with a borrowed byte
 * buffer, and the stream is marked, sniffed by the b_2 header parser and then reset. GIF headers
 * go to the GIF decoder d. Other data, or a GIF that d returns null for, goes to the bitmap
 * decoder c. Sources without a stream go straight to c, and the id from getId() joins both decoders'
 * ids.
 */
package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.model.ImageVideoWrapper;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapper;
import com.bumptech.glide.load.resource.gifbitmap.GifBitmapWrapperResource;
import com.bumptech.glide.util.ByteArrayPool;

import java.io.IOException;
import java.io.InputStream;

public class c_2 implements ResourceDecoder<ImageVideoWrapper, GifBitmapWrapper> {
    private static final b_2 a = new b_2();
    private static final a_2 b = new a_2();
    private final ResourceDecoder<ImageVideoWrapper, Bitmap> c;
    private final BitmapPool e;
    private String h;
    private final ResourceDecoder<InputStream, GifDrawable> d;
    private final b_2 f;
    private final a_2 g;

    static class b_2 {
        b_2() {
        }

        public ImageHeaderParser.ImageType a(InputStream is) throws IOException {
            return new ImageHeaderParser(is).getType();
        }
    }

    static class a_2 {
        a_2() {
        }

        public InputStream a(InputStream is, byte[] markToResetStreamBuffer) {
            return new RecyclableBufferedInputStream(is, markToResetStreamBuffer);
        }
    }

    public c_2(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool) {
        this(bitmapDecoder, gifDecoder, bitmapPool, a, b);
    }

    /**
     * Lets callers swap in the header parser and the stream factory; the public constructor passes
     * the shared statics a and b instead.
     */
    c_2(ResourceDecoder<ImageVideoWrapper, Bitmap> bitmapDecoder, ResourceDecoder<InputStream, GifDrawable> gifDecoder, BitmapPool bitmapPool, b_2 parser, a_2 streamFactory) {
        this.c = bitmapDecoder;
        this.d = gifDecoder;
        this.e = bitmapPool;
        this.f = parser;
        this.g = streamFactory;
    }

    @Override
    public Resource<GifBitmapWrapper> decode(ImageVideoWrapper source, int width, int height) throws IOException {
        // The buffer is borrowed before decoding and handed back in finally, so it returns even
        // when decoding throws or yields null.
        ByteArrayPool process = ByteArrayPool.get();
        byte[] tempBytes = process.getBytes();
        try {
            GifBitmapWrapper result = a(source, width, height, tempBytes);
            // A null inner result becomes a null return rather than a wrapper around nothing.
            if (result != null) {
                return new GifBitmapWrapperResource(result);
            }
            return null;
        } finally {
            process.releaseBytes(tempBytes);
        }
    }

    private GifBitmapWrapper a(ImageVideoWrapper source, int width, int height, byte[] tempBytes) throws IOException {
        // Only a source that exposes a stream gets header sniffing; otherwise the bitmap decoder
        // receives the original source unchanged.
        if (source.getStream() != null) {
            return b(source, width, height, tempBytes);
        }
        return b(source, width, height);
    }

    private GifBitmapWrapper b(ImageVideoWrapper source, int width, int height, byte[] tempBytes) throws IOException {
        InputStream is = this.g.a(source.getStream(), tempBytes);
        // mark so the header sniff can be undone before decoding
        is.mark(2048);
        ImageHeaderParser.ImageType type = this.f.a(is);
        // The reset only succeeds if the parser read no more than the 2048 bytes allowed by the
        // mark, and it leaves both decoders starting at the first byte.
        is.reset();
        GifBitmapWrapper result = null;
        if (type == ImageHeaderParser.ImageType.GIF) {
            result = a(is, width, height);
        }
        if (result == null) {
            // Non-GIF data and GIFs the GIF decoder rejects are rewrapped together with source.getFileDescriptor()
            // and decoded as bitmaps from the same stream.
            return b(new ImageVideoWrapper(is, source.getFileDescriptor()), width, height);
        }
        return result;
    }

    private GifBitmapWrapper a(InputStream is, int width, int height) throws IOException {
        Resource<GifDrawable> gifResource = this.d.decode(is, width, height);
        if (gifResource == null) {
            return null;
        }
        GifDrawable gifDrawable = gifResource.get();
        // A getFrameCount() above 1 keeps the GIF resource; 1 or less turns gifDrawable.getFirstFrame() into a
        // bitmap-only result tied to the constructor's pool, e.g. getFrameCount() of 1 gives (bitmap, null)
        // and 2 gives (null, gif).
        if (gifDrawable.getFrameCount() > 1) {
            return new GifBitmapWrapper(null, gifResource);
        }
        BitmapResource bitmapResource = new BitmapResource(gifDrawable.getFirstFrame(), this.e);
        return new GifBitmapWrapper(bitmapResource, null);
    }

    private GifBitmapWrapper b(ImageVideoWrapper source, int width, int height) throws IOException {
        Resource<Bitmap> bitmapResource = this.c.decode(source, width, height);
        if (bitmapResource != null) {
            return new GifBitmapWrapper(bitmapResource, null);
        }
        return null;
    }

    @Override
    public String getId() {
        if (this.h == null) {
            // Built on the first call and cached in h; for example, decoder ids "G" and "B" give
            // "GB".
            this.h = this.d.getId() + this.c.getId();
        }
        return this.h;
    }
}
