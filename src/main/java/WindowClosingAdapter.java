import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Hides and disposes the window that is being closed; with exitSystem true it also ends the
 * program.
 */
public class WindowClosingAdapter extends WindowAdapter {

	boolean exitSystem;

	public WindowClosingAdapter(boolean exitSystem) {
		this.exitSystem = exitSystem;
	}

	public void windowClosing(WindowEvent event) {
		event.getWindow().setVisible(false);
		event.getWindow().dispose();
		if (exitSystem) System.exit(0);
	}
}
