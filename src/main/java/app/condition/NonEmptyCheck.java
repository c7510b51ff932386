package app.condition;

public class NonEmptyCheck {

    /**
     * True only for a non-null message with at least one data entry.
     */
    public static boolean eval(f.c.b.i.b_2 message) {
        if (message != null) {
            return !message.b().isEmpty();
        }
        return false;
    }
}
