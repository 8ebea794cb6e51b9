/*
 * Talks to a smart card through the static connect, sendCommand and disconnect calls of
 * CardProcess, exchanging hex command strings. Each card operation connects, sends the same
 * selection command first, and goes on to further commands only while each reply ends in "9000". A
 * connection is opened and closed inside each call, so no card session carries over between
 * methods. Every path that returns after a successful connect disconnects first. Failures come
 * back as false or null, while exceptions thrown by CardProcess propagate to the caller.
 */
package com.brivitra.tle.smartcard;

public class SmartCard {

	public static final String OFFLINE = "02";
	public static final String ONLINE = "01";
	public static final String DES = "01";
	public static final String RSA = "02";

	// encMode: 01 for DES, 02 for RSA
	// verificationMode: 01 for Online, 02 for Offline (needs a PIN)
	public static boolean initializedCard(String serial, String encMode,
			String verificationMode, String pin, String DESKey)
			throws Exception {
		if ((serial == null) || (encMode == null) || (verificationMode == null)
				|| (DESKey == null)) {
			return false;
		}
		String dataString = "";
		if (verificationMode.equals(ONLINE)) {
			dataString = "17" + serial + encMode + verificationMode + DESKey;
			if (dataString.length() != 48) {
				return false;
			}
		} else {
			if (pin == null) {
				return false;
			}
			dataString = "1A" + serial + encMode + verificationMode + pin + DESKey;
			if (dataString.length() != 54) {
				return false;
			}
		}
		// A failed connect returns false without calling disconnect, since nothing was opened.
		if (CardProcess.connect()) {
			String response = CardProcess.sendCommand("00A404000B0102030405060708090001");
			if ((null != response) && response.endsWith("9000")) {
				response = CardProcess.sendCommand("0C090000" + dataString);
				if ((null != response) && response.endsWith("9000")) {
					CardProcess.disconnect();
					return true;
				} else {
					CardProcess.disconnect();
					return false;
				}
			} else {
				CardProcess.disconnect();
				return false;
			}
		} else {
			return false;
		}
	}

	public static String getPublicKeyeExponent() throws Exception {
		if (CardProcess.connect()) {
			String response = CardProcess.sendCommand("00A404000B0102030405060708090001");
			if ((null != response) && response.endsWith("9000")) {
				response = CardProcess.sendCommand("0C08000000");
				if ((null != response) && response.endsWith("9000")) {
					CardProcess.disconnect();
					// Drops the trailing four-character status, so a reply such as "0100019000"
					// yields "010001".
					return response.substring(0, response.length() - 4);
				} else {
					CardProcess.disconnect();
					return null;
				}
			} else {
				CardProcess.disconnect();
				return null;
			}
		} else {
			return null;
		}
	}

	public static String getPublicKeyeModules() throws Exception {
		if (CardProcess.connect()) {
			String response = CardProcess.sendCommand("00A404000B0102030405060708090001");
			if ((null != response) && response.endsWith("9000")) {
				response = CardProcess.sendCommand("0C07000000");
				if ((null != response) && response.endsWith("9000")) {
					CardProcess.disconnect();
					return response.substring(0, response.length() - 4);
				} else {
					CardProcess.disconnect();
					return null;
				}
			} else {
				CardProcess.disconnect();
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Runs a fixed chain of seven commands, each sent only after the previous reply ends in
	 * "9000". The pin is appended to the verification command and data to the last command. The
	 * first failing step disconnects and returns false.
	 */
	private static boolean testCard(String pin, String data) throws Exception {
		if (CardProcess.connect()) {
			System.out.println("SELECT CARD");
			String response = CardProcess.sendCommand("00A404000B0102030405060708090001");
			if ((null != response) && response.endsWith("9000")) {
				System.out.println("GET SERIAL");
				response = CardProcess.sendCommand("0C01000000");
				if ((null != response) && response.endsWith("9000")) {
					System.out.println("GET PIN VERIFICATION MODE");
					response = CardProcess.sendCommand("0C02000003123456");
					if ((null != response) && response.endsWith("9000")) {
						System.out.println("VERIFICATION");
						response = CardProcess.sendCommand("0C02010003" + pin);
						if ((null != response) && response.endsWith("9000")) {
							System.out.println("KVC");
							response = CardProcess.sendCommand("0C11000000");
							if ((null != response) && response.endsWith("9000")) {
								System.out.println("KEY");
								response = CardProcess.sendCommand("0C12000000");
								if ((null != response) && response.endsWith("9000")) {
									System.out.println(data.length());
									response = CardProcess.sendCommand("0C04000018" + data);
									if ((null != response) && response.endsWith("9000")) {
										CardProcess.disconnect();
										return true;
									} else {
										CardProcess.disconnect();
										return false;
									}
								} else {
									CardProcess.disconnect();
									return false;
								}
							} else {
								CardProcess.disconnect();
								return false;
							}
						} else {
							CardProcess.disconnect();
							return false;
						}
					} else {
						CardProcess.disconnect();
						return false;
					}
				} else {
					CardProcess.disconnect();
					return false;
				}
			} else {
				CardProcess.disconnect();
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * args[0] is the DES key and args[1] the pin, so two arguments are required. The same
	 * 48-character data string is first passed to threeDES and printed, then sent to the card by
	 * testCard, whose result is not used.
	 */
	public static void main(String[] args) throws Exception {
		String DESKey = args[0];
		String Data = "000000000000000000000000000000000000000000000000";
		System.out.println(CardProcess.threeDES(DESKey, Data));

		testCard(args[1], Data);

	}

}
