package melodia.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableModel;

import melodia.player.gui.MainFrame;

/**
 * Gets a list of songs from the server, paged.
 *
 * protocol:
 * Request: "list", query, offset, count
 * Response: total count, from, to, then one '#'-separated line per song
 *
 */
public class ListRequest implements Request<ListResponse> {

    public static int DEFAULT_PAGE_SIZE = 10;
    private String query;
    private int offset, count;

    public ListRequest() {
        this("", 1, DEFAULT_PAGE_SIZE);
    }

    public ListRequest(String query) {
        this(query, 1, DEFAULT_PAGE_SIZE);
    }

    public ListRequest(int offset, int count) {
        this("", offset, count);
    }

    public ListRequest(String query, int offset, int count) {
        this.query = query;
        this.offset = offset;
        this.count = count;
    }

    public void send(DataOutputStream os) throws IOException {
        os.writeUTF("list");
        os.writeUTF(query);
        os.writeInt(offset);
        os.writeInt(count);
    }

    public ListResponse parseResponse(DataInputStream is) throws IOException {
        int total = is.readInt(), from = is.readInt(), to = is.readInt();
        // The size is computed as a long so that to - from cannot overflow an int. The bounds are
        // inclusive: from 11 and to 20 give 10 rows, and to = from - 1 gives an empty page.
        long size = (long) to - (long) from + 1;
        // A response with to below from - 1 can't be a valid page, so it is rejected instead of
        // being read as zero rows.
        if (size < 0) {
            throw new IOException("Invalid range in list response: " + from + " - " + to);
        }
        List<String[]> rows = new ArrayList<String[]>();
        for (long i = 0; i < size; i++) {
            // The limit -1 keeps trailing empty fields, so every row has a cell for each column.
            rows.add(is.readUTF().split("#", -1));
        }
        String[][] list = rows.toArray(new String[rows.size()][]);

        return new ListResponse(list, total, from, to);
    }

    public void updateView(MainFrame frame, DefaultTableModel model, ListResponse result) {
        // Clearing first keeps a shorter page from leaving rows behind from the previous one.
        model.setRowCount(0); // clear table

        // add stuff to table
        for (String[] song : result.list) {
            model.addRow(song);
        }

        frame.serverInfo(String.format("Displaying %d - %d of %d results",
                result.from, result.to, result.total));
        frame.setListPages(result.from, result.total);
    }
}
