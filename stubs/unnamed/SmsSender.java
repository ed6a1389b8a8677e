/*
 * Stand-in for the pay-SMS billing service the game sells its extras through. The service is not
 * rebuilt here: this stand-in answers every purchase as unpaid. Only a test's own call to
 * answerPaid may make it answer paid.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class SmsSender {

    private static boolean paid;

    private SmsSender() {
    }

    /** For tests only: makes the following purchases answer paid (true) or unpaid (false). */
    static void answerPaid(boolean value) {
        paid = value;
    }

    /**
     * Asks the billing service to charge an offer. Answers whether it was paid: always false
     * unless a test has called answerPaid(true).
     */
    public static boolean send(MIDlet midlet, Game game, String option, String channel, String service, String noteId, String kind, int price) {
        return paid;
    }

    /** Records that a paid offer was delivered; the billing service keeps that record, so nothing is kept here. */
    public static void recordNote(String noteId, int state) {
    }
}
