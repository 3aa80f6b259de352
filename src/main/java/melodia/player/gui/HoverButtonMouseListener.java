/*
 * Shared mouse listener that fills a button's content area only while the pointer is over it,
 * giving flat buttons a hover effect; a single instance, created lazily by the holder class, can
 * serve any number of buttons.
 */
package melodia.player.gui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

public class HoverButtonMouseListener implements MouseListener{
	private static class SingletonHolder{
		private static final HoverButtonMouseListener instance = new HoverButtonMouseListener();
	}
	public static HoverButtonMouseListener getInstance(){
		return SingletonHolder.instance;
	}
	
	@Override public void mouseClicked(MouseEvent me){
		
	}
	@Override public void mousePressed(MouseEvent me){
		
	}
	@Override public void mouseReleased(MouseEvent me){
		
	}
	@Override public void mouseEntered(MouseEvent me){
		// The event source is cast to JButton, so attach this listener only to buttons.
		JButton btn = (JButton) me.getSource();
		btn.setContentAreaFilled(true);
		btn.setOpaque(false);
	}
	@Override public void mouseExited(MouseEvent me){
		JButton btn = (JButton) me.getSource();
		btn.setContentAreaFilled(false);
	}
}
