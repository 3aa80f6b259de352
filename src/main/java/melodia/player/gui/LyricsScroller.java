/*
 * Shows timed lyrics as a column of centered labels and moves the panel so the current line sits
 * at the middle of the viewport; the constructor builds the column once between two tall blank
 * areas, and update, given the playback time, repositions it and colours only the current line
 * black.
 */
package melodia.player.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import melodia.player.Lyrics;

public class LyricsScroller {
	private ArrayList<Lyrics.Line> lines;
	private Lyrics lyrics;
	private JScrollPane scroll;
	private JPanel panel;
	private JLabel[] labels;
	final private int RIGID_AREA_HEIGHT = 500;
	private int LABEL_HEIGHT;
	
	public LyricsScroller(JScrollPane scrollPane, JPanel pnlLyrics, Lyrics lyrics){
		this.lyrics = lyrics;
		lines = lyrics.getLines();
		scroll = scrollPane;
		panel = pnlLyrics;
		labels = new JLabel[lines.size()];
		Font lyricsFont = new Font("Microsoft YaHei", Font.PLAIN, 12);
		
		panel.add(Box.createRigidArea(new Dimension(0, RIGID_AREA_HEIGHT)));
		for (int i = 0; i < lines.size(); i++){
			labels[i] = new JLabel(lines.get(i).lyrics);
			// A space keeps a blank lyric line as tall as the others, which the per-line offset
			// math in update assumes.
			if (labels[i].getText().isEmpty()){
				labels[i].setText(" ");
			}
			labels[i].setAlignmentX(JLabel.CENTER_ALIGNMENT);
			labels[i].setHorizontalAlignment(JLabel.CENTER);
			labels[i].setForeground(Color.GRAY);
			labels[i].setFont(lyricsFont);
			panel.add(labels[i]);
		}
		panel.add(Box.createRigidArea(new Dimension(0, RIGID_AREA_HEIGHT)));
		panel.validate();
		LABEL_HEIGHT = labels[0].getHeight();//height of a lyric line
		
		
	}
	public void update(double currentTime){
		int index = lyrics.getLineIndexFromTime(currentTime);
		if (index < 0){
			// Before the first timed line the panel is placed so the top padding ends at
			// mid-viewport.
			panel.setLocation(0, scroll.getHeight()/2 - RIGID_AREA_HEIGHT);
			return;
		}
		// Example: a line starting at 10 s and lasting 4 s, at time 11 s with 20 px labels,
		// scrolls (1/4)*20 = 5 px into that line; the offset counts the top padding plus all
		// earlier lines, and subtracting it from half the viewport height centres that point.
		int curLineOffset = (int) ((currentTime - lines.get(index).time)/lines.get(index).length*LABEL_HEIGHT);//offset within the current line, in pixels
		int totalOffset = RIGID_AREA_HEIGHT + LABEL_HEIGHT*index + curLineOffset;
		panel.setLocation(0, scroll.getHeight()/2 - totalOffset);
		for (int i = 0; i < lines.size(); i++){
			labels[i].setForeground(i == index ? Color.BLACK : Color.GRAY);
		}
		
		
	}
}
