package melodia.player.gui;

import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * An icon-only button that remembers the row it belongs to.
 */
public class SubButton extends JButton {

    private ListButton parent;

    public SubButton(ListButton parent, String tooltip, ImageIcon imageIcon) {
        super(imageIcon);
        // getParent would return the button panel, not the owning row.
        this.parent = parent;
        setToolTipText(tooltip);
        setContentAreaFilled(false);
        addMouseListener(HoverButtonMouseListener.getInstance());
    }

    public ListButton getParentButton() {
        return parent;
    }
}
