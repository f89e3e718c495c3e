package nl.ixvovel.toonti.me;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="nl.ixvovel.toonti.me.permission.C2D_MESSAGE";
    }
}
