package melodia.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import melodia.player.gui.MainFrame;

/**
 * Takes care of running requests on a background thread
 */
public class RequestHandler<T> extends SwingWorker<T, Void> {

    private Socket socket;
    private MainFrame frame;
    private DefaultTableModel table;
    private Request<T> request;

    public RequestHandler(MainFrame frame, TableModel table,
            Request<T> req, String host, int port) throws UnknownHostException, IOException {
        super();

        // The connection opens here on the calling thread, so connect failures are thrown to the
        // caller before any background work starts.
        this.socket = new Socket(host, port);
        this.frame = frame;
        this.table = (DefaultTableModel) table;
        this.request = req;
    }

    @Override
    protected T doInBackground() throws IOException {
        try {
            DataOutputStream os = new DataOutputStream(socket.getOutputStream());
            DataInputStream is = new DataInputStream(socket.getInputStream());

            request.send(os);
            // Flush so the whole request reaches the server before the response read blocks.
            os.flush();
            T response = request.parseResponse(is);

            os.close();
            is.close();

            return response;
        } finally {
            // The socket is closed on every path. An IOException is thrown on, so done() prints it
            // and reports it through serverError instead of passing a null result to updateView.
            socket.close();
        }
    }

    @Override
    public void done() {
        try {
            // done() runs on the event dispatch thread. get() does not block here because the
            // background work has already finished.
            request.updateView(frame, table, get());
        } catch (InterruptedException ex) {
            // ignored
        } catch (ExecutionException ex) {
            frame.serverError("Request error.");
            ex.getCause().printStackTrace();
        }
    }
}
