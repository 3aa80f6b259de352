/*
 * Draws a 270x135 list entry for one playlist: a cover-art collage on the left and, on the right,
 * the name, the song count and four small action buttons whose actions are attached by the owner
 * through the getters. updateView refreshes the text and starts a background CoverArtPainter,
 * cancelling any painter still running, and that painter's done step sets the collage icon on the
 * Swing event thread. Renaming swaps the name label for a text field; losing focus or pressing
 * Enter writes the field's text back to the playlist.
 */
package melodia.player.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import melodia.player.Playlist;
import melodia.player.SongMetadata;
import melodia.util.ResourcePreloader;

public class PlaylistButton extends ListButton{
	private Playlist playlist;
	private JLabel lblName;
	private JLabel lblNumSongs;
	private JLabel lblCoverArts;
	
	private JTextField txtName;
	
	private JPanel pnlInfo;
	
	private SubButton btnRemove;
	private SubButton btnRename;
	private SubButton btnAdd;
	private SubButton btnPlay;
	
	/**
	 * The painter most recently started, kept so the next updateView can cancel it.
	 */
	private CoverArtPainter worker;

	public PlaylistButton(final Playlist playlist){
		super();
		this.playlist = playlist;
		
		
		setAlignmentY(CENTER_ALIGNMENT);
		setActualSize(new Dimension(270, 135));
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		
		//Instantiate a label that will display this Playlist's name
		lblName = new JLabel();
		lblName.setAlignmentX(LEFT_ALIGNMENT);
		
		// Hidden until performRename; pinned to 120x28 so the vertical BoxLayout does not stretch
		// the field to fill the info column.
		txtName = new JTextField(12);
		txtName.setAlignmentX(LEFT_ALIGNMENT);
		txtName.setVisible(false);
		txtName.setPreferredSize(new Dimension(120, 28));
		txtName.setSize(new Dimension(120, 28));
		txtName.setMinimumSize(new Dimension(120, 28));
		txtName.setMaximumSize(new Dimension(120, 28));
		
		//Instantiate a label that will display the number of songs in this Playlist
		lblNumSongs = new JLabel();
		lblNumSongs.setAlignmentX(LEFT_ALIGNMENT);
		
		//Instantiate a label that will display an overlay of this Playlist's cover art(s)
		lblCoverArts = new JLabel();
		lblCoverArts.setAlignmentX(LEFT_ALIGNMENT);
		lblCoverArts.setAlignmentY(TOP_ALIGNMENT);
		// Pinned to 120x120, the size every painted collage or cover is scaled to.
		lblCoverArts.setPreferredSize(new Dimension(120, 120));
		lblCoverArts.setSize(new Dimension(120, 120));
		lblCoverArts.setMinimumSize(new Dimension(120, 120));
		lblCoverArts.setMaximumSize(new Dimension(120, 120));
		
		JPanel pnlButtons = new JPanel();
		pnlButtons.setLayout(new BoxLayout(pnlButtons, BoxLayout.LINE_AXIS));
		pnlButtons.setAlignmentX(LEFT_ALIGNMENT);
		pnlButtons.setOpaque(false);
		// This class adds no listeners to these buttons; the owner wires them up through the
		// getters below.
		btnRemove = new SubButton(this, "Remove this playlist", new ImageIcon(getClass().getResource("/melodia/player/gui/resources/cross-script.png")));
		btnRename = new SubButton(this, "Rename this playlist", new ImageIcon(getClass().getResource("/melodia/player/gui/resources/document-rename.png")));
		btnAdd = new SubButton(this, "Add to current playlist", new ImageIcon(getClass().getResource("/melodia/player/gui/resources/plus.png")));
		btnPlay = new SubButton(this, "Play this playlist", new ImageIcon(getClass().getResource("/melodia/player/gui/resources/control.png")));
		
		pnlInfo = new JPanel();
		pnlInfo.setLayout(new BoxLayout(pnlInfo, BoxLayout.PAGE_AXIS));
		pnlInfo.setOpaque(false);
		// Caps the info column at the button's height and the same width as the cover label.
		pnlInfo.setMaximumSize(new Dimension(120, 135));
		pnlInfo.setPreferredSize(new Dimension(120, 135));
		pnlInfo.setAlignmentY(TOP_ALIGNMENT);
		pnlInfo.add(lblName);
		pnlInfo.add(txtName);
		pnlInfo.add(lblNumSongs);
		// Vertical glue pushes the row of action buttons to the bottom of the column.
		pnlInfo.add(Box.createVerticalGlue());
		// Horizontal glue right-aligns the four action buttons.
		pnlButtons.add(Box.createHorizontalGlue());
		pnlButtons.add(btnRemove);pnlButtons.add(btnRename);pnlButtons.add(btnAdd);pnlButtons.add(btnPlay);
		pnlInfo.add(pnlButtons);
		
		add(lblCoverArts);
		add(Box.createRigidArea(new Dimension(10, 0)));
		add(pnlInfo);
		
		// Must run after all labels exist; setHighlight(false) then gives the name its initial
		// plain font.
		updateView();
		setHighlight(false);
		
		//When we click outside of the text field we end our renaming
		txtName.addFocusListener(new FocusAdapter(){
			// Pressing Enter hides the field, which can also cost it focus, so renameComplete may
			// run twice with the same text and give the same result.
			@Override public void focusLost(FocusEvent fe){
				renameComplete();
			}
		});
		
		//Or when we hit "Enter"
		txtName.addActionListener(new ActionListener(){
			@Override public void actionPerformed(ActionEvent ae){
				renameComplete();
			}
		});
	}
	
	public SubButton getRemoveButton(){
		return btnRemove;
	}
	public SubButton getRenameButton(){
		return btnRename;
	}
	public SubButton getAddButton(){
		return btnAdd;
	}
	public SubButton getPlayButton(){
		return btnPlay;
	}
	
	/**
	 * Text updates happen at once; the collage is rebuilt asynchronously and appears only when the
	 * painter finishes.
	 */
	public void updateView(){
		lblName.setText(playlist.getName());
		lblNumSongs.setText(playlist.size()+" songs");
		if (worker != null){
			// cancel(false) does not interrupt the running painter; it notices through isCancelled
			// between files and between picks, and its done step swallows the
			// CancellationException, leaving the icon to the newer painter.
			worker.cancel(false);
		}
		// The painter works on the file array as it is now, so later playlist changes need another
		// updateView.
		worker = new CoverArtPainter(playlist.getFileArray());
		worker.execute();
	}
	@Override public void setHighlight(boolean highlight){
		super.setHighlight(highlight);
		// Bold marks the highlighted playlist; the font is rebuilt on each call.
		lblName.setFont(new Font("Microsoft YaHei", highlight ? Font.BOLD : Font.PLAIN, 15));
	}
	public Playlist getPlaylist(){
		return playlist;
	}
	/**
	 * Seeds the field with the current name and gives it focus, so clicking elsewhere or pressing
	 * Enter ends the edit through renameComplete.
	 */
	public void performRename(){
		lblName.setVisible(false);
		txtName.setText(playlist.getName());
		txtName.setVisible(true);
		txtName.requestFocusInWindow();
	}
	private void renameComplete(){
		lblName.setVisible(true);
		txtName.setVisible(false);
		// The text is stored as typed, including an empty string; lblName's text is not changed
		// here and only changes when updateView runs.
		playlist.setName(txtName.getText());
	}
	
	
	
	/**
	 * Builds the cover image off the Swing thread: the default art for an empty playlist, the sole
	 * song's art for one file, otherwise the covers of up to three most frequent albums fanned out
	 * on a transparent 120x120 image.
	 */
	class CoverArtPainter extends SwingWorker<Image, Void>{
		File[] files;
		
		private CoverArtPainter(File[] files){
			this.files = files;
		}
		
		@Override protected Image doInBackground(){
			if (files.length == 0){
				// An empty playlist falls back to the preloaded default cover.
				return ResourcePreloader.getDefaultCoverArt().getScaledInstance(120, 120, Image.SCALE_AREA_AVERAGING);
			}else if (files.length ==  1){
				return (new SongMetadata(files[0])).getCoverArt().getScaledInstance(120, 120, Image.SCALE_AREA_AVERAGING);
			}else{
				//Count which album occurs most frequently in the playlist
				HashMap<String, AlbumCounterInfo> albumFrequency = new HashMap<String, AlbumCounterInfo>();
				
				for (File file : files){
					// Checked once per file so a superseded painter stops early; the null it
					// returns is never shown because get() on a cancelled worker throws instead.
					if (isCancelled()){
						return null;
					}
					SongMetadata metadata = new SongMetadata(file);
					// Songs with identical album strings share one counter.
					if (!albumFrequency.containsKey(metadata.getAlbum())){
						albumFrequency.put(metadata.getAlbum(), new AlbumCounterInfo(metadata.getAlbum()));
					}
					AlbumCounterInfo ac = albumFrequency.get(metadata.getAlbum());
					ac.frequency++;
					// The first real cover found for an album is kept; a missing or default cover
					// is replaced by a later song's art from the same album.
					if (ac.hasNoArt()){
						ac.coverArt = metadata.getCoverArt();
					}
				}
				//Find three most frequent covers
				Collection<AlbumCounterInfo> contestants = albumFrequency.values();
				Image[] winners = new Image[3];
				AlbumCounterInfo winner;
				// Example: albums A x5, B x3, C x3, D x1 pick A, then whichever of B or C comes
				// first in the map's iteration order (max keeps the first of equal elements), then
				// the other.
				for (int i = 0; i < 3; i++){
					if (isCancelled()){
						return null;
					}
					winner = Collections.max(contestants);
					contestants.remove(winner);
					winners[i] = winner.coverArt;
					// With fewer than three albums the loop stops early and the unused slots stay
					// null, which selects the layout below.
					if (contestants.isEmpty()){
						break;
					}
				}
				
				if (winners[1] == null){//there is only one cover to show
					// Only one album was found, so its cover is shown alone as in the single-file
					// case.
					return winners[0].getScaledInstance(120, 120, Image.SCALE_AREA_AVERAGING);
				}else{//at least two covers to show
					// ARGB keeps the corners left uncovered by the tilted covers transparent.
					BufferedImage bi = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2d = bi.createGraphics();
					g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				
					
					AffineTransform at = new AffineTransform();
					if (winners[2] == null){	//2 covers; send cover1 to the back, and put cover0 in the front
						// Each cover is first scaled into its own square image so the
						// TexturePaint, anchored at the same square, tiles exactly one copy over
						// the filled rectangle.
						BufferedImage tmp1 = new BufferedImage(85,85,BufferedImage.TYPE_INT_ARGB);
						Graphics g1 = tmp1.getGraphics();
						g1.drawImage(winners[1].getScaledInstance(85, 85, Image.SCALE_AREA_AVERAGING), 0, 0, null);
						g1.dispose();
						//We will draw this image onto g2d to deflect it ever-so-slightly (if we don't deflect, we'll be seeing through the other image)
						at.translate(0, 20);
						at.rotate(-0.1);
						g2d.setPaint(new TexturePaint(tmp1, new Rectangle2D.Float(0,0,85,85)));
						g2d.transform(at);g2d.fillRect(0, 0, 85, 85);
						// Undoing the transform returns g2d to image coordinates for the next
						// cover; a translation plus rotation is always invertible, so the catch
						// never runs.
						try{g2d.transform(at.createInverse());}catch (NoninvertibleTransformException ex){}
						
						//Front image
						BufferedImage tmp2 = new BufferedImage(93, 93, BufferedImage.TYPE_INT_ARGB);
						Graphics g2 = tmp2.getGraphics();
						g2.drawImage(winners[0].getScaledInstance(93, 93, Image.SCALE_AREA_AVERAGING), 0, 0, null);
						g2.dispose();
						
						at.setToIdentity();
						// Front cover, larger at 93 px, shifted right to (27,5) and tilted 0.1 rad
						// the other way; drawn last so it overlaps the back one.
						at.translate(27, 5);
						at.rotate(0.1);
						g2d.setPaint(new TexturePaint(tmp2,new Rectangle2D.Float(0,0,93,93)));
						g2d.transform(at);g2d.fillRect(0,0,93,93);
						g2d.dispose();
						return bi;
					}else{// 3 covers; image0 in front, image1 in the back, etc.
						//back image
						BufferedImage tmp1 = new BufferedImage(80, 80, BufferedImage.TYPE_INT_ARGB);
						Graphics g1 = tmp1.getGraphics();
						g1.drawImage(winners[2].getScaledInstance(80, 80, Image.SCALE_AREA_AVERAGING), 0, 0, null);
						g1.dispose();
						
						// Back-most is the third album at 80 px, then the second at 85 px, then
						// the most frequent at 90 px on top, each shifted and tilted differently
						// so all three stay partly visible.
						at.translate(0,30);
						at.rotate(-0.1);
						g2d.setPaint(new TexturePaint(tmp1,new Rectangle2D.Float(0,0,80,80)));
						g2d.transform(at);
						g2d.fillRect(0,0,80,80);
						try{g2d.transform(at.createInverse());}catch (NoninvertibleTransformException ex){}
						
						at.setToIdentity();
						
						//middle image
						BufferedImage tmp2 = new BufferedImage(85, 85, BufferedImage.TYPE_INT_ARGB);
						Graphics g2 = tmp2.getGraphics();
						g2.drawImage(winners[1].getScaledInstance(85, 85, Image.SCALE_AREA_AVERAGING), 0, 0, null);
						g2.dispose();
						
						at.translate(10,12);
						at.rotate(-0.03);
						g2d.setPaint(new TexturePaint(tmp2,new Rectangle2D.Float(0,0,85,85)));
						g2d.transform(at);
						g2d.fillRect(0,0,85,85);
						try{g2d.transform(at.createInverse());}catch (NoninvertibleTransformException ex){}
						
						//front image
						BufferedImage tmp3 = new BufferedImage(90, 90, BufferedImage.TYPE_INT_ARGB);
						Graphics g3 = tmp3.getGraphics();
						g3.drawImage(winners[0].getScaledInstance(90, 90, Image.SCALE_AREA_AVERAGING), 0, 0, null);
						g3.dispose();
						
						at.setToIdentity();
						at.translate(30,5);
						at.rotate(0.1);
						g2d.setPaint(new TexturePaint(tmp3, new Rectangle2D.Float(0,0,90,90)));
						g2d.transform(at);
						g2d.fillRect(0,0,90,90);
						
						g2d.dispose();
						return bi;
					}
				}
			}
		}
		/**
		 * Runs on the Swing event thread once the worker finishes or is cancelled; cancelled or
		 * interrupted runs leave the previous icon in place.
		 */
		@Override protected void done(){
			try{
				lblCoverArts.setIcon(new ImageIcon(get()));
			}catch (CancellationException ex){
				
			}catch (InterruptedException ex){
				
			}catch (ExecutionException ex){
				System.err.println("WTF CONCURRENT EXECUTION EXCEPTION?!");
				ex.getCause().printStackTrace();
			}
		}
		/**
		 * Per-album tally used only during one doInBackground run; ordering is by frequency alone,
		 * so albums with equal counts compare equal.
		 */
		private class AlbumCounterInfo implements Comparable<AlbumCounterInfo>{
			int frequency;
			String album;
			Image coverArt;
			
			AlbumCounterInfo(String album){
				frequency = 0;
				this.album = album;
			}
			boolean hasNoArt(){
				// Image does not override equals, so this matches only the very default-cover
				// object the preloader hands out, which counts as having no art.
				return (coverArt == null || coverArt.equals(ResourcePreloader.getDefaultCoverArt()));
			}
			@Override public int compareTo(AlbumCounterInfo other){
				if (this.frequency > other.frequency){
					return 1;
				}else if (this.frequency < other.frequency){
					return -1;
				}else{
					return 0;
				}
			}
		}
	}
}
