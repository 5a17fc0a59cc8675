package unnamed;

public final class CastUtils {
    private CastUtils() {}

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object o) {
        return (T) o;
    }
}
