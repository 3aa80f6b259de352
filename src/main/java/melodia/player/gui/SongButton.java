/*
 * Renders one song as a playlist entry that switches between two layouts: a collapsed 95x135
 * column with an 80 px cover, title, artist and hidden action buttons, and a highlighted 270x135
 * row with a 120 px cover beside a detail panel of title, artist, album, genre, track and year.
 * The constructor builds every label and panel once, and setHighlight then removes and re-adds
 * children for the chosen layout. The component listens to its own mouse events so that, while
 * hovered, the artist line gives way to the buttons.
 */
package melodia.player.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import melodia.player.Song;
import melodia.player.SongMetadata;

public class SongButton extends ListButton implements MouseListener {

    private Song song;
    private JLabel lblTitle;
    private JLabel lblArtist;
    private JLabel lblCoverArt;
    private ImageIcon biggerIcon;
    private ImageIcon smallerIcon;
    private JPanel pnlInfo;
    private JPanel pnlSubInfo;
    private JPanel pnlButtons;
    private SubButton btnUpload;
    private SubButton btnRemove;
    /**
     * Outer sizes of the two states: the highlighted width fits the 120 px cover, a 10 px gap and
     * the 120 px info panel (250 px), and the collapsed width fits the 80 px cover.
     */
    private final static Dimension lowlightDimension = new Dimension(95, 135);
    private final static Dimension highlightDimension = new Dimension(270, 135);

    public SongButton(Song song) {
        this.song = song;

        setAlignmentY(JLabel.CENTER_ALIGNMENT);

        SongMetadata data = song.getMetadata();
        Image coverArt = data.getCoverArt();
        // Both cover sizes are scaled once here, so toggling the highlight only swaps icons and
        // never rescales the image.
        biggerIcon = new ImageIcon(coverArt.getScaledInstance(120, 120, Image.SCALE_AREA_AVERAGING));
        smallerIcon = new ImageIcon(coverArt.getScaledInstance(80, 80, Image.SCALE_AREA_AVERAGING));
        lblCoverArt = new JLabel(smallerIcon);
        lblCoverArt.setAlignmentX(LEFT_ALIGNMENT);
        lblCoverArt.setAlignmentY(TOP_ALIGNMENT);

        lblTitle = new JLabel(data.getTitle());
        lblTitle.setAlignmentX(LEFT_ALIGNMENT);
        lblTitle.setFont(new Font("Microsoft YaHei", Font.PLAIN, 15));
        // Temporary songs get a blue title with a tooltip, repeated below for the detail panel's
        // own title label.
        if (song.isTemporary()) {
            lblTitle.setForeground(Color.BLUE);
            lblTitle.setToolTipText("This song is played directly from the server.");
        }

        lblArtist = new JLabel(data.getArtist());
        lblArtist.setAlignmentX(LEFT_ALIGNMENT);
        lblArtist.setFont(new Font("Microsoft YaHei", Font.PLAIN, 12));
        lblArtist.setForeground(Color.GRAY);

        pnlButtons = new JPanel();
        pnlButtons.setLayout(new BoxLayout(pnlButtons, BoxLayout.LINE_AXIS));
        pnlButtons.setOpaque(false);
        pnlButtons.setAlignmentX(LEFT_ALIGNMENT);
        pnlButtons.setAlignmentY(BOTTOM_ALIGNMENT);

        pnlButtons.add(Box.createHorizontalGlue());

        btnUpload = new SubButton(this, "Upload this song",
                new ImageIcon(getClass().getResource(
                "/melodia/player/gui/resources/upload-cloud.png")));

        btnRemove = new SubButton(this, "Remove this song from the playlist",
                new ImageIcon(getClass().getResource(
                "/melodia/player/gui/resources/cross-script.png")));

        // The upload button is always created but only shown for non-temporary songs, so
        // getUploadButton still returns a button that may not be on screen.
        if (!song.isTemporary()) {
            pnlButtons.add(btnUpload);
        }
        pnlButtons.add(btnRemove);

        pnlInfo = new JPanel();
        pnlInfo.setLayout(new BoxLayout(pnlInfo, BoxLayout.PAGE_AXIS));
        pnlInfo.setOpaque(false);
        // Fixing the info panel at 120x135 makes it fill the full row height beside the cover.
        pnlInfo.setMaximumSize(new Dimension(120, 135));
        pnlInfo.setPreferredSize(new Dimension(120, 135));
        pnlInfo.setAlignmentY(TOP_ALIGNMENT);

        pnlSubInfo = new JPanel();
        pnlSubInfo.setLayout(new BoxLayout(pnlSubInfo, BoxLayout.LINE_AXIS));
        pnlSubInfo.setOpaque(false);
        pnlSubInfo.setAlignmentX(LEFT_ALIGNMENT);

        JPanel pnlSubInfoLeft = new JPanel();
        pnlSubInfoLeft.setLayout(new BoxLayout(pnlSubInfoLeft, BoxLayout.PAGE_AXIS));
        pnlSubInfoLeft.setOpaque(false);
        pnlSubInfoLeft.setAlignmentY(BOTTOM_ALIGNMENT);

        JLabel lblInfoTitle = new JLabel(data.getTitle());
        lblInfoTitle.setAlignmentX(LEFT_ALIGNMENT);
        lblInfoTitle.setFont(new Font("Microsoft YaHei", Font.BOLD, 15));
        if (song.isTemporary()) {
            lblInfoTitle.setForeground(Color.BLUE);
            lblInfoTitle.setToolTipText("This song is played directly from the server.");
        }

        JLabel lblInfoArtist = new JLabel(data.getArtist());
        lblInfoArtist.setAlignmentX(LEFT_ALIGNMENT);
        lblInfoArtist.setFont(new Font("Microsoft YaHei", Font.PLAIN, 12));

        JLabel lblInfoAlbum = new JLabel(data.getAlbum());
        lblInfoAlbum.setFont(new Font("Microsoft YaHei", Font.PLAIN, 12));
        lblInfoAlbum.setAlignmentX(LEFT_ALIGNMENT);

        Font smallFont = new Font("Microsoft YaHei", Font.PLAIN, 10);

        JLabel lblYear = new JLabel("Year: " + data.getYear());
        lblYear.setAlignmentX(LEFT_ALIGNMENT);
        lblYear.setFont(smallFont);
        lblYear.setForeground(Color.GRAY);

        JLabel lblTrack = new JLabel("Track no.: " + data.getTrackNumber());
        lblTrack.setAlignmentX(LEFT_ALIGNMENT);
        lblTrack.setFont(smallFont);
        lblTrack.setForeground(Color.GRAY);

        JLabel lblGenre = new JLabel("Genre: " + data.getGenre());
        lblGenre.setAlignmentX(LEFT_ALIGNMENT);
        lblGenre.setFont(smallFont);
        lblGenre.setForeground(Color.GRAY);

        pnlInfo.add(lblInfoTitle);
        pnlInfo.add(Box.createRigidArea(new Dimension(0, 5)));
        pnlInfo.add(lblInfoArtist);
        pnlInfo.add(lblInfoAlbum);
        // The glue pushes genre, track and year to the bottom edge, below title, artist and album.
        pnlInfo.add(Box.createVerticalGlue());
        pnlInfo.add(lblGenre);
        pnlSubInfoLeft.add(lblTrack);
        pnlSubInfoLeft.add(lblYear);
        // The track and year column sits at the left of this row; setHighlight appends pnlButtons
        // to its right when highlighted.
        pnlSubInfo.add(pnlSubInfoLeft);
        pnlInfo.add(pnlSubInfo);

        // Builds the initial collapsed layout; a SongButton is never shown without one of the two
        // layouts applied.
        setHighlight(false);
        addMouseListener(this);
    }

    @Override
    public void setHighlight(boolean highlight) {
        super.setHighlight(highlight);
        if (highlight) {
            setActualSize(highlightDimension);
            // Clearing all children first lets each layout be rebuilt from scratch; pnlButtons
            // moves between this component and pnlSubInfo, and Swing's add takes a component from
            // its old parent automatically.
            removeAll();
            // A fresh BoxLayout is needed because each BoxLayout is bound to one axis, which
            // differs between the two states.
            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
            lblCoverArt.setIcon(biggerIcon);
            pnlSubInfo.add(pnlButtons);
            pnlButtons.setVisible(true);
            add(lblCoverArt);
            add(Box.createRigidArea(new Dimension(10, 0)));
            add(pnlInfo);
        } else {
            setActualSize(lowlightDimension);
            removeAll();
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            lblCoverArt.setIcon(smallerIcon);
            add(lblCoverArt);
            add(lblTitle);
            add(lblArtist);
            add(pnlButtons);
            // In the collapsed state the buttons stay in the layout but hidden, so hovering can
            // reveal them without another rebuild.
            pnlButtons.setVisible(false);
        }
    }

    public Song getSong() {
        return song;
    }

    public SubButton getRemoveButton() {
        return btnRemove;
    }

    public SubButton getUploadButton() {
        return btnUpload;
    }

    @Override
    public void mouseClicked(MouseEvent me) {
    }

    @Override
    public void mousePressed(MouseEvent me) {
    }

    @Override
    public void mouseReleased(MouseEvent me) {
    }

    @Override
    public void mouseEntered(MouseEvent me) {
        // When collapsed this hides the artist line to make room for the buttons; when highlighted
        // the artist label is not laid out, so hiding or showing it changes nothing on screen.
        lblArtist.setVisible(getHighlight());
        pnlButtons.setVisible(true);
    }

    @Override
    public void mouseExited(MouseEvent me) {
        Point p = me.getPoint();
        Dimension d = getSize();
        // Exit events also fire when the pointer moves onto a child such as a SubButton, so only a
        // point outside this component's own bounds restores the labels; with size 95x135, (40,
        // 120) is ignored and (96, 50) restores.
        if (p.x >= d.width || p.y >= d.height || p.x < 0 || p.y < 0) {
            lblArtist.setVisible(true);
            pnlButtons.setVisible(getHighlight());
        }
    }
}
