/*
 * STAND-IN for JMF's MP3 plug-in, which can't be had here. JMF 2.1.1e has no MP3 decoder of its
 * own. JMF's Manager tries a content handler's class name without a package prefix first, so this
 * class is the player for "audio.mpeg" content (.mp3 files) whenever it is on the classpath. It
 * puts Mp3Demultiplexer, which decodes through the served mp3spi, at the front of JMF's
 * demultiplexer list in memory; nothing is committed to jmf.properties.
 */
package media.content.audio.mpeg;

import java.util.Vector;

import javax.media.PlugInManager;
import javax.media.control.BufferControl;

public class Handler extends com.sun.media.content.unknown.Handler {

    static {
        String name = Mp3Demultiplexer.class.getName();
        PlugInManager.addPlugIn(name, new Mp3Demultiplexer().getSupportedInputContentDescriptors(),
                null, PlugInManager.DEMULTIPLEXER);
        Vector list = PlugInManager.getPlugInList(null, null, PlugInManager.DEMULTIPLEXER);
        list.remove(name);
        list.add(0, name);
        PlugInManager.setPlugInList(list, PlugInManager.DEMULTIPLEXER);
    }

    /**
     * The renderer's default 2 s buffer makes the media time jump after each stop or seek, so it is
     * shortened to 200 ms.
     */
    @Override
    protected synchronized boolean doRealize() {
        boolean realized = super.doRealize();
        BufferControl buffer = (BufferControl) getControl(BufferControl.class.getName());
        if (buffer != null) {
            buffer.setBufferLength(200);
        }
        return realized;
    }
}
