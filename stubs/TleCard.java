// Stand-in for the TLE smart card: a Java Card applet run by jCardSim behind pcscd's virtual reader.
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;
import javacard.security.DESKey;
import javacard.security.KeyBuilder;
import javacard.security.KeyPair;
import javacard.security.RSAPublicKey;
import javacardx.crypto.Cipher;

public class TleCard extends Applet {

	// serial (5), encMode, verificationMode, PIN (3)
	private final byte[] kept = new byte[10];
	private final DESKey key = (DESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_DES,
			KeyBuilder.LENGTH_DES3_2KEY, false);
	private final Cipher cipher = Cipher.getInstance(Cipher.ALG_DES_ECB_NOPAD, false);
	private final RSAPublicKey pub;

	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new TleCard().register();
	}

	private TleCard() {
		KeyPair rsa = new KeyPair(KeyPair.ALG_RSA, KeyBuilder.LENGTH_RSA_1024);
		rsa.genKeyPair();
		pub = (RSAPublicKey) rsa.getPublic();
	}

	public void process(APDU apdu) {
		if (selectingApplet()) {
			return;
		}
		byte[] buf = apdu.getBuffer();
		short data = ISO7816.OFFSET_CDATA;
		short length = 0;
		switch (buf[ISO7816.OFFSET_INS]) {
		case 0x09:
			apdu.setIncomingAndReceive();
			short pinLength = (short) (buf[data + 6] == 0x01 ? 0 : 3);
			Util.arrayCopy(buf, data, kept, (short) 0, (short) (7 + pinLength));
			key.setKey(buf, (short) (data + 7 + pinLength));
			break;
		case 0x07:
			length = pub.getModulus(buf, data);
			break;
		case 0x08:
			length = pub.getExponent(buf, data);
			break;
		case 0x01:
			Util.arrayCopy(kept, (short) 0, buf, data, (short) 5);
			length = 5;
			break;
		case 0x02:
			apdu.setIncomingAndReceive();
			if (buf[ISO7816.OFFSET_P1] == 0x00) {
				buf[data] = kept[6];
				length = 1;
			} else if (Util.arrayCompare(buf, data, kept, (short) 7, (short) 3) != 0) {
				ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
			}
			break;
		case 0x11:
			Util.arrayFillNonAtomic(buf, data, (short) 8, (byte) 0);
			encrypt(buf, data, (short) 8);
			length = 3;
			break;
		case 0x12:
			length = key.getKey(buf, data);
			break;
		case 0x04:
			length = encrypt(buf, data, apdu.setIncomingAndReceive());
			break;
		default:
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
		apdu.setOutgoingAndSend(data, length);
	}

	private short encrypt(byte[] buf, short offset, short length) {
		cipher.init(key, Cipher.MODE_ENCRYPT);
		return cipher.doFinal(buf, offset, length, buf, offset);
	}

}
