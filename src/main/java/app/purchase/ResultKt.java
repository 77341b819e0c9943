package app.purchase;

/** The standard library's Result helper that Kotlin source can't reach. */
public final class ResultKt {
    private ResultKt() {
    }

    /** Throws the failure that a resumed value holds. */
    public static void throwOnFailure(Object value) {
        kotlin.ResultKt.throwOnFailure(value);
    }
}
