package game;

/**
 * Stand-in for the operator's SMS billing service, which cannot be reached here. No message is
 * sent: every request answers FAILED, so nothing is ever bought. Only a test may set answer.
 */
public class SmsPay {
	public static final byte PAID = 0;
	public static final byte FAILED = 2;
	public static String moreInfoText = "本游戏的付费内容通过短信购买，每条资费1.5元，由运营商代收。发送失败时不会扣费，可稍后再试。";
	static byte answer = FAILED;

	public SmsPay() {
	}

	/** Asks to buy the item with the given code by SMS. */
	public byte sendSms(byte item) {
		return answer;
	}

	/** Asks to charge the item with the given code to the phone bill. */
	public byte charge(byte item) {
		return answer;
	}
}
