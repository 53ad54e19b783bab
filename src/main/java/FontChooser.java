/*
 * Lets the user choose a font family, style and size and a zoom percentage in a modal dialog. The
 * constructor preselects every control from the given font and zoom. OK sets result to OK_OPTION
 * and then hides the dialog, while Cancel only hides it. Because the dialog is modal, a caller's
 * setVisible(true) returns once either button hides it, and result then tells whether to read
 * getSelectedFont and getZoom.
 */
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Modal dialog in which the user picks font name, style and size and the zoom in percent.
 * result is JOptionPane.OK_OPTION only when the user confirmed with OK.
 */
public class FontChooser extends JDialog {

	int result = JOptionPane.CANCEL_OPTION;
	/**
	 * Font.PLAIN, BOLD, ITALIC and BOLD|ITALIC are 0 to 3, so a list index is the style value
	 * itself.
	 */
	String style_name[] = {"Plain", "Bold", "Italic", "Bold italic"}; //index is the Font style
	JComboBox<String> fontname = new JComboBox<String>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
	JComboBox<String> fontstyle = new JComboBox<String>(style_name);
	JSpinner fontsize, zoom;

	public FontChooser(Frame owner, Font font, int zoomvalue) {
		super(owner, "Set application size", true);
		fontname.setSelectedItem(font.getFamily());
		fontstyle.setSelectedIndex(font.getStyle());
		fontsize = new JSpinner(new SpinnerNumberModel(font.getSize(), 1, Integer.MAX_VALUE, 1));
		// SpinnerNumberModel throws IllegalArgumentException for a zoom below 1, and likewise for
		// a font size below 1 in the spinner above.
		zoom = new JSpinner(new SpinnerNumberModel(zoomvalue, 1, Integer.MAX_VALUE, 10));

		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			result = JOptionPane.OK_OPTION;
			setVisible(false);
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(e -> setVisible(false));

		getContentPane().setLayout(new GridLayout(0, 2, 5, 5));
		getContentPane().add(new JLabel("Font:"));
		getContentPane().add(fontname);
		getContentPane().add(new JLabel("Style:"));
		getContentPane().add(fontstyle);
		getContentPane().add(new JLabel("Size:"));
		getContentPane().add(fontsize);
		getContentPane().add(new JLabel("Zoom (%):"));
		getContentPane().add(zoom);
		getContentPane().add(ok);
		getContentPane().add(cancel);
		pack();
	}

	public Font getSelectedFont() {
		return new Font((String)fontname.getSelectedItem(), fontstyle.getSelectedIndex(), (Integer)fontsize.getValue());
	}

	/**
	 * Zoom in percent.
	 */
	public int getZoom() {
		return (Integer)zoom.getValue();
	}
}
