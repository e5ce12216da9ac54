/*
 * Decodes a source into the package's a_2 result type, choosing between a GIF path and a bitmap
 * path. When source.a() gives a stream, the nested a_2 factory wraps it with a borrowed byte
 * buffer, and the stream is marked, sniffed by the b_2 header parser and then reset. GIF headers
 * go to the GIF decoder d. Other data, or a GIF that d returns null for, goes to the bitmap
 * decoder c. Sources without a stream go straight to c, and the id from a() joins both decoders'
 * ids.
 */
package com.bumptech.glide.load.resource.d;

import android.graphics.Bitmap;

import com.bumptech.glide.load.b.k;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.n;

import java.io.IOException;
import java.io.InputStream;

public class c_2 implements com.bumptech.glide.load.e<com.bumptech.glide.load.c.g, com.bumptech.glide.load.resource.d.a_2> {
    private static final b_2 a = new b_2();
    private static final a_2 b = new a_2();
    private final com.bumptech.glide.load.e<com.bumptech.glide.load.c.g, Bitmap> c;
    private final com.bumptech.glide.load.b.a.c_2 e;
    private String h;
    private final com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b_2> d;
    private final b_2 f;
    private final a_2 g;

    static class b_2 {
        b_2() {
        }

        public ImageHeaderParser.ImageType a(InputStream is) throws IOException {
            return new ImageHeaderParser(is).b();
        }
    }

    static class a_2 {
        a_2() {
        }

        public InputStream a(InputStream is, byte[] markToResetStreamBuffer) {
            return new n(is, markToResetStreamBuffer);
        }
    }

    public c_2(com.bumptech.glide.load.e<com.bumptech.glide.load.c.g, Bitmap> bitmapDecoder, com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b_2> gifDecoder, com.bumptech.glide.load.b.a.c_2 bitmapPool) {
        this(bitmapDecoder, gifDecoder, bitmapPool, a, b);
    }

    /**
     * Lets callers swap in the header parser and the stream factory; the public constructor passes
     * the shared statics a and b instead.
     */
    c_2(com.bumptech.glide.load.e<com.bumptech.glide.load.c.g, Bitmap> bitmapDecoder, com.bumptech.glide.load.e<InputStream, com.bumptech.glide.load.resource.c.b_2> gifDecoder, com.bumptech.glide.load.b.a.c_2 bitmapPool, b_2 parser, a_2 streamFactory) {
        this.c = bitmapDecoder;
        this.d = gifDecoder;
        this.e = bitmapPool;
        this.f = parser;
        this.g = streamFactory;
    }

    @Override
    public k<com.bumptech.glide.load.resource.d.a_2> a(com.bumptech.glide.load.c.g source, int width, int height) throws IOException {
        // The buffer is borrowed before decoding and handed back in finally, so it returns even
        // when decoding throws or yields null.
        com.bumptech.glide.i.a_2 process = com.bumptech.glide.i.a_2.a();
        byte[] tempBytes = process.b();
        try {
            com.bumptech.glide.load.resource.d.a_2 result = a(source, width, height, tempBytes);
            // A null inner result becomes a null return rather than a wrapper around nothing.
            if (result != null) {
                return new com.bumptech.glide.load.resource.d.b_2(result);
            }
            return null;
        } finally {
            process.a(tempBytes);
        }
    }

    private com.bumptech.glide.load.resource.d.a_2 a(com.bumptech.glide.load.c.g source, int width, int height, byte[] tempBytes) throws IOException {
        // Only a source that exposes a stream gets header sniffing; otherwise the bitmap decoder
        // receives the original source unchanged.
        if (source.a() != null) {
            return b(source, width, height, tempBytes);
        }
        return b(source, width, height);
    }

    private com.bumptech.glide.load.resource.d.a_2 b(com.bumptech.glide.load.c.g source, int width, int height, byte[] tempBytes) throws IOException {
        InputStream is = this.g.a(source.a(), tempBytes);
        // mark so the header sniff can be undone before decoding
        is.mark(2048);
        ImageHeaderParser.ImageType type = this.f.a(is);
        // The reset only succeeds if the parser read no more than the 2048 bytes allowed by the
        // mark, and it leaves both decoders starting at the first byte.
        is.reset();
        com.bumptech.glide.load.resource.d.a_2 result = null;
        if (type == ImageHeaderParser.ImageType.GIF) {
            result = a(is, width, height);
        }
        if (result == null) {
            // Non-GIF data and GIFs the GIF decoder rejects are rewrapped together with source.b()
            // and decoded as bitmaps from the same stream.
            return b(new com.bumptech.glide.load.c.g(is, source.b()), width, height);
        }
        return result;
    }

    private com.bumptech.glide.load.resource.d.a_2 a(InputStream is, int width, int height) throws IOException {
        k<com.bumptech.glide.load.resource.c.b_2> gifResource = this.d.a(is, width, height);
        if (gifResource == null) {
            return null;
        }
        com.bumptech.glide.load.resource.c.b_2 gifDrawable = gifResource.b();
        // An e() above 1 keeps the GIF resource; 1 or less turns gifDrawable.b() into a
        // bitmap-only result tied to the constructor's pool, e.g. e() of 1 gives (bitmap, null)
        // and 2 gives (null, gif).
        if (gifDrawable.e() > 1) {
            return new com.bumptech.glide.load.resource.d.a_2(null, gifResource);
        }
        com.bumptech.glide.load.resource.bitmap.c_2 bitmapResource = new com.bumptech.glide.load.resource.bitmap.c_2(gifDrawable.b(), this.e);
        return new com.bumptech.glide.load.resource.d.a_2(bitmapResource, null);
    }

    private com.bumptech.glide.load.resource.d.a_2 b(com.bumptech.glide.load.c.g source, int width, int height) throws IOException {
        k<Bitmap> bitmapResource = this.c.a(source, width, height);
        if (bitmapResource != null) {
            return new com.bumptech.glide.load.resource.d.a_2(bitmapResource, null);
        }
        return null;
    }

    @Override
    public String a() {
        if (this.h == null) {
            // Built on the first call and cached in h; for example, decoder ids "G" and "B" give
            // "GB".
            this.h = this.d.a() + this.c.a();
        }
        return this.h;
    }
}
