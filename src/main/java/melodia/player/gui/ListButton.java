/*
 * Base button for list entries: a highlight flag that turns the background white, and a helper
 * that pins all four size hints to one value.
 */
package melodia.player.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JButton;

public class ListButton extends JButton{
	
	private boolean highlight;
	
	public ListButton(){
		super();
		setMargin(new Insets(2,2,2,2));
	}
	public void setHighlight(boolean highlight){
		// A null background makes the button take its colour from its parent again.
		setBackground(highlight ? Color.WHITE : null);
		this.highlight = highlight;
	}
	public boolean getHighlight(){
		return highlight;
	}
	protected void setActualSize(Dimension size){
		setMaximumSize(size);
		setPreferredSize(size);
		setMinimumSize(size);
		setSize(size);
	}
}
