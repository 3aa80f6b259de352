/*
 * Keeps a named list of song files together with the PlaylistButton that displays it. Renaming and
 * the list-taking constructors call the button's updateView so the display follows. A playlist can
 * be built empty, from a copy of a file list, or from a JSON array of paths, and it is written
 * back as a JSON array of absolute paths.
 */
package melodia.player;

import java.io.File;
import java.util.ArrayList;

import melodia.player.gui.PlaylistButton;

import org.json.JSONArray;
import org.json.JSONException;

public class Playlist {

    private String name;
    protected ArrayList<File> files;
    private PlaylistButton button;

    public Playlist(String name) {
        this.name = name;
        files = new ArrayList<File>();
        button = new PlaylistButton(this);
    }

    public Playlist(String name, ArrayList<File> arr) {
        this(name);

        //overwrite
        files = (ArrayList<File>) arr.clone();

        // The refresh is needed because this(name) built the button while files was still empty.
        button.updateView();
    }

    public Playlist(String name, JSONArray arr) {
        this(name);

        for (int i = 0; i < arr.length(); i++) {
            try {
                // An entry that getString rejects is reported and skipped, so the other paths
                // still load.
                files.add(new File(arr.getString(i)));
            } catch (JSONException ex) {
                System.err.println("JSONException: " + ex.getMessage());
            }
        }

        button.updateView();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        button.updateView();
    }

    public PlaylistButton getButton() {
        return button;
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    public boolean isEmpty() {
        return files.isEmpty();
    }

    public int size() {
        return files.size();
    }

    public File[] getFileArray() {
        File[] arr = new File[files.size()];
        return files.toArray(arr);
    }

    public JSONArray getJSONArray() {
        JSONArray arr = new JSONArray();

        for (File file : files) {
            arr.put(file.getAbsolutePath()); //don't store relative path
        }

        return arr;
    }
}
