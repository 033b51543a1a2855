/*
 * Builds adapter command strings made of a prefix, a space and the frame number as zero-padded
 * uppercase hex: three digits for frames, two for addresses.
 */
package com.sybedor.core.scan;

class CommandFrame {

	private final int frame;
	private final int width;
	private final String prefix;

	private CommandFrame(int frame, int width, String prefix) {
		this.frame = frame;
		this.width = width;
		this.prefix = prefix;
	}

	public static CommandFrame forFrame(int frame) {
		return new CommandFrame(frame, 3, "LMCF");
	}

	public static CommandFrame forAddress(int frame) {
		return new CommandFrame(frame, 2, "LMUAT");
	}


	public String hexAddress() {
		// The width is a minimum, so forFrame(2024) gives "7E8" and forAddress(10) gives "0A".
		return String.format("%0" + this.width + "X", frame);
	}

	public String command() {
		return this.prefix + " " + hexAddress();
	}

	public int getFrame() {
		return this.frame;
	}

}
