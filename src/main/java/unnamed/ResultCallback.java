package unnamed;

/** The method channel's reply to one call from the Flutter UI. */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);
}
