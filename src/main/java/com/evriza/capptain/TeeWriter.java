package com.evriza.capptain;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writer that forwards everything to another Writer and passes the written text to registered listeners
 * 
 */
public final class TeeWriter extends Writer {
    /** The Writer */
    private Writer writer = null;

    /** The list of listeners */
    private List listeners = new ArrayList();

    public TeeWriter(Writer writer) {
        this.writer = writer;
    }

    @Override
    public void write(char[] buff, int off, int len) throws IOException {
        writer.write(buff, off, len);
        // Listeners hear of text only after the wrapped write succeeds. If that write throws, they
        // get nothing.
        notifyListeners(new String(buff, off, len));
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }

    @Override
    public void write(int c) throws IOException {
        writer.write(c);
        notifyListeners(String.valueOf((char) c));
    }

    @Override
    public void write(char[] chars) throws IOException {
        writer.write(chars);
        notifyListeners(new String(chars));
    }

    @Override
    public void write(String str) throws IOException {
        writer.write(str);
        notifyListeners(str);
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        writer.write(str, off, len);
        // Listeners get only the written range, e.g. off 2 and len 3 of "abcdef" gives "cde".
        notifyListeners(str.substring(off, off + len));
    }

    /**
     * Notifies all listeners that the String has been written
     * 
     * @param str the String
     */
    private void notifyListeners(String str) {
        WriterListener[] writerListeners = null;
        // Copy the listeners so they are called outside the lock
        synchronized (listeners) {
            // A listener added or removed while listeners are being notified takes effect from the
            // next write.
            writerListeners = new WriterListener[listeners.size()];
            listeners.toArray(writerListeners);
        }
        for (int i = 0; i < writerListeners.length; i++) {
            writerListeners[i].onWrite(str);
        }
    }

    /**
     * Add a WriterListener to this writer
     * 
     * @param wl the writerListener
     */
    public void addListener(WriterListener wl) {
        // Null is ignored and each listener is kept once, so adding it twice still gives one call
        // per write.
        if (wl != null) {
            synchronized (listeners) {
                if (!listeners.contains(wl)) {
                    listeners.add(wl);
                }
            }
        }
    }

    /**
     * Remove a WriterListener from the Tee
     * 
     * @param listener the writerListener
     */
    public void removeListener(WriterListener listener) {
        synchronized (listeners) {
            // Removing a listener that was never added does nothing.
            listeners.remove(listener);
        }
    }
}
