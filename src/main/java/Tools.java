import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

public class Tools {

	/**
	 * Sets the look and feel's radio icon on the button, unselected and selected, scaled by the
	 * button's font size against the look and feel's radio button font size, so that the icon
	 * follows the zoom. The icon is drawn for a new button in the wanted state, so the button's
	 * own selection is left as it is.
	 */
	public static void scaleRadioButtonIcon(JRadioButton button) {
		Icon icon = UIManager.getIcon("RadioButton.icon");
		double scale = button.getFont().getSize2D()/UIManager.getFont("RadioButton.font").getSize2D();
		button.setIcon(drawIcon(icon, new JRadioButton("", false), scale));
		button.setSelectedIcon(drawIcon(icon, new JRadioButton("", true), scale));
	}

	static ImageIcon drawIcon(Icon icon, JRadioButton button, double scale) {
		BufferedImage image = new BufferedImage((int)Math.ceil(icon.getIconWidth()*scale), (int)Math.ceil(icon.getIconHeight()*scale), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.scale(scale, scale);
		icon.paintIcon(button, g, 0, 0);
		g.dispose();
		return new ImageIcon(image);
	}
}
