/*
 * Drives the Spectrometer window on a real display: each test builds or starts the program, works
 * its controls on the event dispatch thread, and checks its fields, layout, painted plot and the
 * files it writes in dir. Slow results are polled: waitFor retries a condition, await finds a
 * showing dialog by title, and click presses a button by its text. The driver reads its light from
 * the file named by the spectrometer.light property, so writing that file sets what the next
 * spectrum measures. cleanUp after every test clears that property, closes all windows and deletes
 * the settings and spectrum files, so no test sees another's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.SourceDataLine;
import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the program's jobs on a display. The program keeps its files beside its classes here, as
 * it keeps them beside its jar; each test removes them afterwards.
 */
public class SpectrometerTest {

	/**
	 * getPath yields a URL-encoded path, for instance a space as %20, so it is decoded before File
	 * uses it.
	 */
	static File dir = new File(URLDecoder.decode(Spectrometer.class.getProtectionDomain().getCodeSource().getLocation().getPath(), StandardCharsets.UTF_8));

	@After
	public void cleanUp() throws Exception {
		System.clearProperty("spectrometer.light");
		onEdt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		// Matches archived spectrum_*.dat files as well as spectrum.dat and spectrum_cal.dat.
		for (File f : dir.listFiles((d, name) -> name.endsWith(".cfg") || name.startsWith("spectrum"))) f.delete();
	}

	@Test
	public void startReadsSettingsBesideTheJarAndLogsToLogfile() throws Exception {
		// Font Serif, style index 0, size 14 and zoom 120 %; the bounds checked below are 1.2
		// times 450, 50, 220 and 25, which zoom 150 % turns into 675, 75, 330 and 37 in a later
		// test.
		write(new File(dir, "appsize.cfg"), "Serif", "0", "14", "120");
		write(new File(dir, "appmode.cfg"), "2", "7", "600.5");
		write(new File(dir, "offset.cfg"), "offset in nm", "1.5");
		// Restored in finally, whatever main does with System.out; the log is checked in
		// logfile.txt in the working directory.
		PrintStream out = System.out;
		try {
			Spectrometer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		Spectrometer s = Spectrometer.okno;
		assertTrue(s.isShowing());
		assertEquals(new Font("Serif", Font.PLAIN, 14), s.button1.getFont());
		assertEquals(new Rectangle(540, 60, 264, 30), s.button1.getBounds());
		assertTrue(s.radiobutton3.isSelected());
		assertEquals(500000L, s.expo_time);
		assertEquals("600.5", s.text1.getText());
		assertEquals(1.5, s.offset, 0);
		assertTrue(Files.readAllLines(new File("logfile.txt").toPath()).contains("Reading 'appsize.cfg' file:"));

		cleanUp(); //without settings files the defaults are used
		s = new Spectrometer();
		assertEquals(1.0, s.zoom, 0);
		assertEquals(11, s.button1.getFont().getSize());
		assertTrue(s.radiobutton1.isSelected());
		assertEquals(3000L, s.expo_time);
		assertEquals("550.0", s.text1.getText());
		assertEquals(0.0, s.offset, 0);
	}

	@Test
	public void measuresInEachModeAndArchivesOnStop() throws Exception {
		File light = File.createTempFile("light", ".dat");
		light.deleteOnExit();
		System.setProperty("spectrometer.light", light.getPath());
		write(new File(dir, "hotpixels.cfg"), "pixel", "2");
		write(new File(dir, "calibration.cfg"), "pixel factor", "1 2.0");
		write(new File(dir, "offset.cfg"), "offset in nm", "0.5");
		String[][] expected = { //spectrum.dat and spectrum_cal.dat, dark subtracted, then without
			{"500.0\t100.0", "501.0\t110.0", "502.0\t120.0", "503.0\t130.0", "504.0\t140.0"},
			{"500.5\t100.0", "501.5\t220.0", "502.5\t120.0", "503.5\t130.0", "504.5\t140.0"},
			{"500.0\t110.0", "501.0\t120.0", "502.0\t130.0", "503.0\t140.0", "504.0\t150.0"},
			{"500.5\t110.0", "501.5\t240.0", "502.5\t130.0", "503.5\t140.0", "504.5\t150.0"}};
		SourceDataLine[] lines = new SourceDataLine[3];
		for (int mode=0;mode<3;mode++) {
			// Mode 2 runs with exposure index 7 and is compared with the rows without dark
			// subtraction; m is a copy that the lambda below can capture.
			int index = (mode == 2) ? 7 : 0, dark = (mode == 2) ? 2 : 0, m = mode;
			Spectrometer s = new Spectrometer();
			s.setVisible(true);
			JRadioButton radio = new JRadioButton[] {s.radiobutton1, s.radiobutton2, s.radiobutton3}[mode];
			// The light while covered: 10 counts at every pixel, which becomes the dark spectrum
			// in modes 0 and 1.
			write(light, "500 10", "501 10", "502 10", "503 10", "504 10");
			onEdt(() -> {
				radio.setSelected(true);
				s.combobox1.setSelectedIndex(index);
				s.button1.doClick();
			});
			// Modes 0 and 1 ask first to cover the input and then to uncover it, while mode 2 asks
			// only to uncover it.
			if (mode < 2) click(await("User input needed"), "OK"); //cover
			Window uncover = await("User input needed");
			// Written before OK so the first frame sees it; the 9999 at hot pixel 2 becomes its
			// neighbours' mean, (110+130)/2 = 120 in mode 0, and pixel 1 is doubled in
			// spectrum_cal.dat, 110 × 2 = 220, with the wavelengths shifted by 0.5 nm.
			write(light, "500 110", "501 120", "502 9999", "503 140", "504 150");
			long start = System.currentTimeMillis();
			click(uncover, "OK");
			waitFor("spectrum.dat", () -> new File(dir, "spectrum.dat").exists());
			// Divides by 1000 because the driver's integration time is in microseconds, and the
			// time from OK to spectrum.dat can't be shorter than one exposure.
			assertTrue("exposure reaches the device", System.currentTimeMillis()-start >= s.expo_value[index]/1000);
			// Polled until equal because an earlier frame or a half-written file may be read
			// first.
			waitFor("spectrum.dat", () -> read("spectrum.dat").equals(Arrays.asList(expected[dark])));
			waitFor("spectrum_cal.dat", () -> read("spectrum_cal.dat").equals(Arrays.asList(expected[dark+1])));
			waitFor("plot", () -> s.plotter.numpoints == 5);
			// A frame position above 0 on the sound line means a beep was played, which is
			// expected in modes 0 and 2 but not in mode 1.
			assertEquals("beep in mode " + mode, mode != 1, Sound.sdl.getLongFramePosition() > 0);
			lines[mode] = Sound.sdl;

			if (mode < 2) { //a dimmer light replaces the current spectrum, not the most intense one
				write(light, "500 60", "501 70", "502 9999", "503 90", "504 100");
				Thread.sleep(2000); //several frames, each with its beep in mode 0
				// Traced at 500 nm: mode 0 keeps 110-10 = 100 from the brighter light, while mode
				// 1 shows 60-10 = 50.
				waitFor("mode " + mode + " after a dimmer light", () -> read("spectrum.dat").get(0).equals((m == 0) ? "500.0\t100.0" : "500.0\t50.0"));
			}

			onEdt(s.button1::doClick); //stop
			waitFor("stop", () -> s.button1.getText().equals("Start"));
			// Stopping saves the mode, the exposure index and the reference line, still at its
			// default of 550.0.
			assertEquals(Arrays.asList(mode + "", index + "", "550.0"), read("appmode.cfg"));
			// Archive names are spectrum_ followed by a four-digit group and five two-digit
			// groups, optionally with _cal; there must be one copy of each current file.
			File[] archived = dir.listFiles((d, name) -> name.matches("spectrum_\\d{4}(_\\d\\d){5}(_cal)?\\.dat"));
			assertEquals(2, archived.length);
			for (File f : archived) {
				assertEquals(read(f.getName().endsWith("_cal.dat") ? "spectrum_cal.dat" : "spectrum.dat"), read(f.getName()));
			}
			s.dispose();
			// Removed so that the next mode's waitFor can't pass on this mode's files.
			for (File f : dir.listFiles((d, name) -> name.startsWith("spectrum"))) f.delete();
		}
		assertFalse("earlier sound lines are closed", lines[0].isOpen() || lines[1].isOpen());
	}

	@Test
	public void withoutSpectrometerWarnsAndGoesBackToStart() throws Exception {
		// cleanUp cleared spectrometer.light, so the driver opens no spectrometer and the program
		// must warn and go back to Start.
		Spectrometer s = new Spectrometer();
		s.setVisible(true);
		onEdt(s.button1::doClick);
		click(await("Warning"), "OK");
		waitFor("Start", () -> s.button1.getText().equals("Start"));
	}

	@Test
	public void setApplicationSizeZoomsEverythingAndIsReadBackAtStart() throws Exception {
		Spectrometer s = new Spectrometer();
		s.setVisible(true);
		int iconWidth = s.radiobutton1.getIcon().getIconWidth();
		// invokeLater and not invokeAndWait: the click opens a modal dialog and would not return
		// until that dialog is closed, which this thread must do itself.
		SwingUtilities.invokeLater(s.button2::doClick);
		FontChooser chooser = (FontChooser)await("Set application size");
		onEdt(() -> {
			chooser.fontname.setSelectedItem("Serif");
			chooser.fontsize.setValue(16);
			chooser.zoom.setValue(150);
		});
		click(chooser, "OK");
		onEdt(() -> {}); //lets actionPerformed finish
		assertEquals(new Rectangle(s.getX(), s.getY(), 1070, 865), s.getBounds());
		// At zoom 150 %, 450, 50, 220 and 25 become 675, 75, 330 and 37, with the 37.5 cut to an
		// int.
		assertEquals(new Rectangle(675, 75, 330, 37), s.button1.getBounds());
		assertEquals(new Rectangle(15, 270, 1020, 540), s.plotter.getBounds());
		// Only the family and size were changed, so the bold style of the previous font is kept,
		// and appsize.cfg stores it as 1.
		assertEquals(new Font("Serif", Font.BOLD, 16), s.radiobutton2.getFont());
		assertTrue(s.radiobutton1.getIcon().getIconWidth() > iconWidth);
		assertTrue(s.radiobutton1.isSelected());
		assertEquals(Arrays.asList("Serif", "1", "16", "150"), read("appsize.cfg"));

		SwingUtilities.invokeLater(s.button2::doClick); //Cancel changes nothing
		FontChooser second = (FontChooser)await("Set application size");
		onEdt(() -> second.zoom.setValue(200));
		click(second, "Cancel");
		onEdt(() -> {});
		assertEquals(1070, s.getWidth());
		assertEquals(Arrays.asList("Serif", "1", "16", "150"), read("appsize.cfg"));

		// A new instance reads appsize.cfg back and starts at the saved size.
		Spectrometer next = new Spectrometer();
		assertEquals(1070, next.getWidth());
		assertEquals(new Font("Serif", Font.BOLD, 16), next.button1.getFont());
	}

	@Test
	public void plotDrawsHighIntensitiesAtTheTop() throws Exception {
		Spectrometer s = startWithPeak();
		BufferedImage plot = paintPlot(s);
		assertEquals("the blank line is no point", 1000, s.plotter.numpoints);
		// 550 nm lies at (550-400)/300 × 680 = 340 pixels, the middle of columns 335 to 345, while
		// columns 90 to 110 are about 440 to 449 nm, far from the peak.
		assertTrue("peak near the top", topmost(plot, 335, 345, true) < 20);
		assertTrue("baseline near the bottom", topmost(plot, 90, 110, true) > 340);
	}

	@Test
	public void enteredReferenceLineMovesTheRedLine() throws Exception {
		Spectrometer s = startWithPeak();
		onEdt(() -> {
			s.text1.setText("600");
			s.text1.postActionEvent();
		});
		BufferedImage plot = paintPlot(s);
		assertTrue(topmost(plot, 453, 453, false) >= 0); //600 nm of 400 to 700 nm over 680 pixels
		// Column 340, the line at the default of 550 nm, must no longer show red.
		assertEquals(-1, topmost(plot, 340, 340, false));
	}

	@Test
	public void closingTheWindowEndsTheProgram() throws Exception {
		// Runs this class's main in a separate JVM, because the program's exit would otherwise end
		// the test runner too.
		Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "SpectrometerTest")
			.directory(dir.getParentFile()).inheritIO().start();
		// The 60 s limit is half of main's sleep.
		assertTrue("the program ended", program.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
	}

	/**
	 * Starts the program and closes its window as a window manager would, then waits long enough
	 * that only closing the window can have ended the program.
	 */
	public static void main(String[] args) throws Exception {
		Spectrometer.main(args);
		onEdt(() -> Spectrometer.okno.dispatchEvent(new WindowEvent(Spectrometer.okno, WindowEvent.WINDOW_CLOSING)));
		Thread.sleep(120000);
	}

	/**
	 * spectrum.dat of 1000 points from 400 to 700 nm: a baseline of about 100 counts and a peak
	 * of 2100 counts at 550 nm, then a blank line.
	 */
	static Spectrometer startWithPeak() throws Exception {
		String[] lines = new String[1001];
		lines[1000] = "";
		for (int i=0;i<1000;i++) {
			// i from 0 to 999 gives 400 to 699.7 nm in steps of 0.3 nm.
			double w = 400+0.3*i;
			// A baseline of 100 ± 5 plus a Gaussian with a width of 3 nm; at i = 500, w = 550 and
			// the value is about 2100.
			lines[i] = w + "\t" + (100+5*Math.sin(i)+2000*Math.exp(-Math.pow((w-550)/3, 2)));
		}
		write(new File(dir, "spectrum.dat"), lines);
		return new Spectrometer();
	}

	static BufferedImage paintPlot(Spectrometer s) {
		// Painted off screen at the plotter's own size on white, so only the plot's colours pass
		// the test in topmost.
		BufferedImage image = new BufferedImage(s.plotter.sizeX, s.plotter.sizeY, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		s.plotter.paint(g);
		return image;
	}

	/**
	 * The first row in which a column from x0 to x1 is blue (or red), or -1.
	 */
	static int topmost(BufferedImage image, int x0, int x1, boolean blue) {
		for (int y=0;y<image.getHeight();y++) {
			for (int x=x0;x<=x1;x++) {
				Color c = new Color(image.getRGB(x, y));
				// A channel lead above 60 counts as that colour, whereas white, grey and black
				// have no lead.
				if ((blue ? c.getBlue()-c.getRed() : c.getRed()-c.getBlue()) > 60) return y;
			}
		}
		return -1;
	}

	static void write(File file, String... lines) throws Exception {
		Files.write(file.toPath(), Arrays.asList(lines));
	}

	static List<String> read(String name) throws Exception {
		return Files.readAllLines(new File(dir, name).toPath());
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end=System.currentTimeMillis()+15000;System.currentTimeMillis()<end;Thread.sleep(20)) {
			try {
				if (condition.call()) return;
			} catch (Exception e) {} //a file not yet there, or half written
		}
		fail("timed out waiting for " + what);
	}

	static Window await(String title) throws Exception {
		// A one-element array, because the lambda can't assign a local variable.
		Window[] found = new Window[1];
		waitFor(title, () -> {
			for (Window w : Window.getWindows()) {
				// Only showing dialogs count, so a hidden or disposed dialog with the same title
				// is skipped.
				if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog)w).getTitle())) found[0] = w;
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void click(Container c, String text) throws Exception {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton)child).getText())) {
				onEdt(((AbstractButton)child)::doClick);
				return;
			}
			if (child instanceof Container) click((Container)child, text);
		}
	}
}
