package core;

public final class ActionCompat {
    public static final Object LOCK = new Object();
}
