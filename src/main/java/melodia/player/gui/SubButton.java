package melodia.player.gui;

import java.awt.Insets;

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
        // A narrow margin, as ListButton has, keeps the four playlist buttons inside its 120 px panel.
        setMargin(new Insets(2, 2, 2, 2));
        setContentAreaFilled(false);
        addMouseListener(HoverButtonMouseListener.getInstance());
    }

    public ListButton getParentButton() {
        return parent;
    }
}
