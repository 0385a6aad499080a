package reader.api.blue.demo;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
