package com.brivitra.tle.smartcard;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

/**
 * Talks to the card in the first PC/SC reader that holds one. Commands and replies are hex strings.
 */
public class CardProcess {

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private static Card card;

	public static boolean connect() throws Exception {
		for (CardTerminal terminal : TerminalFactory.getDefault().terminals()
				.list(CardTerminals.State.CARD_PRESENT)) {
			card = terminal.connect("*");
			return true;
		}
		return false;
	}

	public static String sendCommand(String command) throws Exception {
		return HEX.formatHex(card.getBasicChannel()
				.transmit(new CommandAPDU(HEX.parseHex(command))).getBytes());
	}

	public static void disconnect() throws Exception {
		card.disconnect(false);
	}

	// A 16-byte key K1 K2 is used as K1 K2 K1.
	public static String threeDES(String key, String data) throws Exception {
		byte[] k = HEX.parseHex(key + key.substring(0, 16));
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return HEX.formatHex(cipher.doFinal(HEX.parseHex(data)));
	}

}
