/*
 * Stand-in for the spectrometer maker's Java driver, which no registry serves and whose device
 * these machines don't have. It holds only the members that Spectrometer calls. Its one
 * spectrometer sees the light written in the text file named by the system property
 * spectrometer.light: one pixel a line, "wavelength intensity" separated by white space, as in
 * spectrum.dat. The file is read again at every spectrum, so its contents may change meanwhile.
 */
package com.oceanoptics.omnidriver.api.wrapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

public class Wrapper {

	double[] wavelengths = new double[0];
	boolean spectrumValid;
	int integrationTime; //[us]
	int scansToAverage = 1;
	int boxcarWidth;
	int correctForDetectorNonlinearity;
	int correctForElectricalDark;

	/**
	 * Returns 1 when the light file can be read, else 0. Its lines give the wavelengths and the
	 * number of pixels.
	 */
	public int openAllSpectrometers() {
		double[][] light = readLight();
		if (light == null) return 0;
		wavelengths = light[0];
		return 1;
	}

	public String getSerialNumber(int index) {
		return System.getProperty("spectrometer.light");
	}

	public void setIntegrationTime(int index, int time) {
		integrationTime = time;
	}

	public void setBoxcarWidth(int index, int width) {
		boxcarWidth = width;
	}

	public void setScansToAverage(int index, int scans) {
		scansToAverage = scans;
	}

	public void setCorrectForDetectorNonlinearity(int index, int correct) {
		correctForDetectorNonlinearity = correct;
	}

	public void setCorrectForElectricalDark(int index, int correct) {
		correctForElectricalDark = correct;
	}

	public double[] getWavelengths(int index) {
		return wavelengths;
	}

	public int getNumberOfPixels(int index) {
		return wavelengths.length;
	}

	/**
	 * Takes as long as a real exposure, the integration time times the scans to average, then
	 * reads the light file. A pixel that the file gives no value for reads NaN and makes the
	 * spectrum invalid.
	 */
	public double[] getSpectrum(int index) {
		try {
			TimeUnit.MICROSECONDS.sleep((long)integrationTime*scansToAverage);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		double[] spectrum = new double[wavelengths.length];
		double[][] light = readLight();
		spectrumValid = true;
		for (int i=0;i<spectrum.length;i++) {
			spectrum[i] = (light != null && i < light[1].length) ? light[1][i] : Double.NaN;
			if (Double.isNaN(spectrum[i])) spectrumValid = false;
		}
		return spectrum;
	}

	public boolean isSpectrumValid(int index) {
		return spectrumValid;
	}

	/**
	 * Returns the wavelengths and intensities of the light file's non-blank lines, NaN where a
	 * line lacks a number, or null when the file can't be read.
	 */
	static double[][] readLight() {
		String name = System.getProperty("spectrometer.light");
		if (name == null) return null;
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(name));
		} catch (IOException e) {
			return null;
		}
		lines.removeIf(line -> line.trim().isEmpty());
		double[][] light = new double[2][lines.size()];
		for (int i=0;i<lines.size();i++) {
			StringTokenizer st = new StringTokenizer(lines.get(i));
			for (int column=0;column<2;column++) {
				try {
					light[column][i] = Double.parseDouble(st.nextToken());
				} catch (RuntimeException e) { //no such token or not a number
					light[column][i] = Double.NaN;
				}
			}
		}
		return light;
	}
}
