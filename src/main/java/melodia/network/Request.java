package melodia.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.swing.table.DefaultTableModel;

import melodia.player.gui.MainFrame;

/**
 * Represents a request, sent to the server through a socket.
 *
 * Concrete implementations of this interface represent the different kinds of
 * requests the client may make with the server.
 */
public interface Request<T> {

    /**
     * Sends the request through the given stream. Gets called on a background
     * thread, don't make changes to GUI components here!
     * @param os The output stream to send the request through.
     * @throws IOException Implementations may throw IOExceptions
     */
    public void send(DataOutputStream os) throws IOException;

    /**
     * Parse the response from the server. Gets called on a background thread,
     * don't make changes to GUI componenets here!
     * @param is The input stream to read the response
     * @return As defined by implementation, may return null
     * @throws IOException
     */
    public T parseResponse(DataInputStream is) throws IOException;

    /**
     * Updates the view after the request has been processed (called on AWT
     * thread).
     * @param table The server table
     */
    public void updateView(MainFrame frame, DefaultTableModel table, T result);
}
